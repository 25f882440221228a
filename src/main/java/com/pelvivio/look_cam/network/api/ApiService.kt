package com.pelvivio.look_cam.network.api

/** 所有具体 API 接口的公共父接口，用于类型约束。 */
interface ApiService
