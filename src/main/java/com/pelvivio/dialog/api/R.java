package com.pelvivio.dialog.api;

public final class R {
    private R() {
    }
}
