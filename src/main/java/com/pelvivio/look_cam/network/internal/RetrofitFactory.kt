/*
 * Builds the one Retrofit configuration the network layer uses. Moshi tries LenientStringAdapter
 * before the reflective Kotlin adapter. OkHttp gets 30-second connect, read and write timeouts.
 * Only when the build is debuggable and a logger is given, an interceptor logs each request's
 * method, URL and status code once the response arrives.
 */
package com.pelvivio.look_cam.network.internal

import com.pelvivio.look_cam.common.log.Logger
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/** Builds the Retrofit instance behind [RetrofitNetworkClient]: OkHttp plus Moshi JSON. */
internal object RetrofitFactory {
    private const val TAG = "RetrofitFactory"
    private const val TIMEOUT_SECONDS = 30L

    fun create(baseUrl: String, debuggable: Boolean, logger: Logger?): Retrofit {
        // addLast keeps KotlinJsonAdapterFactory behind every adapter added before it, so fields
        // marked @LenientString reach LenientStringAdapter first.
        val moshi = Moshi.Builder()
            .add(LenientStringAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply {
                if (debuggable && logger != null) {
                    addInterceptor { chain ->
                        val request = chain.request()
                        // The log line is written only after proceed returns a response, so a
                        // request that throws is never logged here.
                        val response = chain.proceed(request)
                        logger.d(TAG, "${request.method} ${request.url} -> ${response.code}")
                        response
                    }
                }
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
}
