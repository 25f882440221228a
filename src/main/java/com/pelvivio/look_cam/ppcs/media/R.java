package com.pelvivio.look_cam.ppcs.media;

public final class R {
    private R() {
    }

    public static final class string {
        public static int cloud_audio_export_canceled = 2131886273;
        public static int cloud_audio_export_failed = 2131886274;
        public static int cloud_audio_mux_failed = 2131886275;
        public static int cloud_video_remux_failed = 2131886443;
        public static int cloudsd_delete_failed_format = 2131886448;
        public static int cloudsd_download_canceled = 2131886454;
        public static int cloudsd_download_failed = 2131886455;
        public static int cloudsd_download_timeout = 2131886457;
        public static int dev_lock_fail = 2131886530;
        public static int device_status_connect_over = 2131886673;
        public static int device_status_denied = 2131886675;
        public static int device_status_offline = 2131886677;
        public static int global_operation_failed = 2131886787;
        public static int live_view_capture_failed = 2131886825;
        public static int live_view_capture_no_frame = 2131886826;
        public static int live_view_error_command_failed = 2131886828;
        public static int live_view_error_connect_failed_format = 2131886829;
        public static int live_view_error_decoder_unavailable = 2131886830;
        public static int live_view_error_disconnected_format = 2131886831;
        public static int live_view_error_invalid_device = 2131886832;
        public static int live_view_error_not_connected = 2131886833;
        public static int live_view_error_offline = 2131886834;
        public static int live_view_error_password = 2131886835;
        public static int live_view_error_ppcs_unavailable = 2131886836;
        public static int live_view_record_failed = 2131886843;
        public static int live_view_record_no_frame = 2131886844;
        public static int live_view_record_not_started = 2131886845;
        public static int playback_error_timeout = 2131887661;

        private string() {
        }
    }
}
