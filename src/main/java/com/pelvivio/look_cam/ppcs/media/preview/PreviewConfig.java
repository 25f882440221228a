package com.pelvivio.look_cam.ppcs.media.preview;

/**
 * Preview page configuration.
 */
public final class PreviewConfig {
    /**
     * Never instantiated; the mutable static flag is shared process-wide.
     */
    private PreviewConfig() {
    }

    /**
     * White background mode.
     */
    public static boolean isWhiteBackground = false;
}
