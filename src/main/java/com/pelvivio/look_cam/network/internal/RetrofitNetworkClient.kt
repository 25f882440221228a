/*
 * Turns each ApiService interface into a Retrofit proxy; every service shares one Retrofit, with
 * its base URL and client.
 */
package com.pelvivio.look_cam.network.internal

import com.pelvivio.look_cam.network.api.ApiService
import com.pelvivio.look_cam.network.api.NetworkClient
import retrofit2.Retrofit

/** [NetworkClient] backed by one Retrofit instance. */
internal class RetrofitNetworkClient(private val retrofit: Retrofit) : NetworkClient {
    override fun <T : ApiService> create(service: Class<T>): T = retrofit.create(service)
}
