package com.pelvivio.dialog.dialogx;

public final class R {
    private R() {
    }

    public static final class id {
        public static int dialogx_wait_action = 2131296754;

        private id() {
        }
    }
}
