package com.pelvivio.look_cam.network;

public final class R {
private R() {}
}
