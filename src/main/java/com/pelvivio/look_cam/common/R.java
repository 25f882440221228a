package com.pelvivio.look_cam.common;

public final class R {
private R() {}

public static final class string {
    public static int common_error_connect_failed = 2131886491;
    public static int common_error_host_unreachable = 2131886492;
    public static int common_error_http = 2131886493;
    public static int common_error_network = 2131886494;
    public static int common_error_request_timeout = 2131886495;
    public static int common_error_secure_connection_failed = 2131886496;
    public static int common_error_server_unavailable = 2131886497;
    public static int common_error_unexpected = 2131886498;

    private string() {}
}
}
