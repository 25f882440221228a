/*
 * Contract for decoding the audio of a cloud video, from a URL or a downloaded local file, into a
 * WAV file at outputPath, with optional cancellation polling.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

interface CloudDownloadAudioExporter {
    /**
     * @param isCanceled 可选：返回 true 时表示取消导出，默认不取消。
     */
    suspend fun exportToWav(
        deviceId: String,
        sourceUrl: String,
        outputPath: String,
        isCanceled: () -> Boolean = { false },
    ): CloudMediaOpResult<CloudDownloadAudioExportResult>

    /**
     * 将本机已下载的云端视频（含音轨）解码为 WAV。
     */
    suspend fun exportLocalFileToWav(
        deviceId: String,
        sourcePath: String,
        outputPath: String,
        isCanceled: () -> Boolean = { false },
    ): CloudMediaOpResult<CloudDownloadAudioExportResult>
}
