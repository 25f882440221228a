// Stand-in for the PPCS P2P SDK's session info struct (com.p2p.pppp_api, native, not served).
package com.p2p.pppp_api;

public class st_PPCS_Session {
    /** 0 = P2P, 1 = relay, 2 = LAN; the stand-in camera is always reached directly (P2P). */
    public int mode;
}
