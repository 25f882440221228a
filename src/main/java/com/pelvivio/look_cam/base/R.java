package com.pelvivio.look_cam.base;

public final class R {
    private R() {
    }

    public static final class id {
        public static int errorMessageTv = 2131296806;
        public static int message = 2131297431;
        public static int retry = 2131297703;

        private id() {
        }
    }

    public static final class string {
        public static int base_action_retry = 2131886186;
        public static int base_empty = 2131886187;
        public static int base_error_load_failed = 2131886188;
        public static int base_error_unknown = 2131886189;
        public static int base_loading = 2131886190;
        public static int base_retry = 2131886191;
        public static int module_device_settings_section_danger = 2131887104;
        public static int module_device_settings_section_device_control = 2131887105;
        public static int module_device_settings_section_device_info = 2131887106;
        public static int module_device_settings_unbind_summary = 2131887107;
        public static int module_device_settings_unbind_title = 2131887108;
        public static int module_device_settings_wifi_summary = 2131887109;
        public static int module_device_settings_wifi_title = 2131887110;

        private string() {
        }
    }

    public static final class style {
        public static int Widget_LookCam_PrimaryButton = 2131952648;

        private style() {
        }
    }
}
