package com.pelvivio.look_cam.ppcs.media.devfile

interface TfVideoListRemoteDataSource {
    /**
     * Reads one page of the camera's TF-card recordings.
     */
    suspend fun getTfVideoList(
        virtualDeviceId: String,
        password: String,
        page: Int,
        count: Int
    ): DeviceFileOpResult<TfVideoListPageEntity>
}
