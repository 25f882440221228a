package com.pelvivio.look_cam.ppcs.media.cloud

/**
 * Converts a legacy CS stream recording at `sourcePath` into a file at `outputPath`.
 */
interface CloudLegacyCsStreamConverter {
    /**
     * The default isCanceled always returns false, so omitting it means never canceled.
     */
    suspend fun convert(
        deviceId: String,
        sourcePath: String,
        outputPath: String,
        isCanceled: () -> Boolean = { false },
    ): CloudMediaOpResult<CloudLegacyCsStreamConversionResult>
}
