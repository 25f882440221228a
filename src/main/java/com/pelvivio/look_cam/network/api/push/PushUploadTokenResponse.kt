package com.pelvivio.look_cam.network.api.push

/** An absent retCode reads as -1. */
data class PushUploadTokenResponse(val retCode: Int = -1)
