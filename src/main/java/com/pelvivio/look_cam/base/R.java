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
        public static int base_empty = 2131886187;
        public static int base_error_load_failed = 2131886188;
        public static int base_error_unknown = 2131886189;
        public static int base_loading = 2131886190;
        public static int base_retry = 2131886191;

        private string() {
        }
    }

    public static final class style {
        public static int Widget_LookCam_PrimaryButton = 2131952648;

        private style() {
        }
    }
}
