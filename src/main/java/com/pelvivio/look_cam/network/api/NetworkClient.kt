package com.pelvivio.look_cam.network.api

/**
 * 网络客户端抽象接口。
 *
 * 通过 [create] 方法创建符合 [ApiService] 约束的 API 接口代理实例。
 * 具体实现（如 Retrofit 实现）由 [NetworkClientFactory] 提供，上层不直接依赖网络库细节。
 *
 * 使用示例：
 * ```kotlin
 * val apiService = networkClient.create(YourApiService::class.java)
 * ```
 */
interface NetworkClient {
    /**
     * The ApiService bound limits create to interfaces that extend ApiService.
     */
    fun <T : ApiService> create(service: Class<T>): T
}
