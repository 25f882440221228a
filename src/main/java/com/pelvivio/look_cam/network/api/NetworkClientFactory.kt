package com.pelvivio.look_cam.network.api

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.network.internal.RetrofitFactory
import com.pelvivio.look_cam.network.internal.RetrofitNetworkClient

/**
 * 网络客户端工厂，用于创建 [NetworkClient] 实例。
 *
 * 内部使用 Retrofit 实现，接口定义采用 Retrofit 注解方式。
 *
 * 使用示例：
 * ```kotlin
 * val client = NetworkClientFactory.create(BuildConfig.BASE_URL, BuildConfig.DEBUG, logger)
 * val apiService = client.create(YourApiService::class.java)
 * ```
 */
object NetworkClientFactory {

    /**
     * 创建 [NetworkClient] 实例。
     *
     * @param baseUrl  接口基础地址
     * @param debuggable  是否为 Debug 模式
     * @param logger   日志实现，可为 null
     * @return 配置好的 [NetworkClient]
     */
    fun create(
        baseUrl: String,
        debuggable: Boolean,
        logger: Logger? = null
    ): NetworkClient {
        // baseUrl, debuggable and logger are used only here to build Retrofit. The returned client
        // gets just that instance, so they cannot change afterwards.
        val retrofit = RetrofitFactory.create(baseUrl, debuggable, logger)
        // Callers see only the NetworkClient interface, so no Retrofit type reaches the layers
        // above.
        return RetrofitNetworkClient(retrofit)
    }
}
