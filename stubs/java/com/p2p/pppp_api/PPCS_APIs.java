// Stand-in for the PPCS P2P SDK (com.p2p.pppp_api.PPCS_APIs: native, not served). It reaches no
// network: each "connect" opens a session to an in-process camera (StandInCamera) configured by
// system properties, see StandInCamera. Channel 1 carries commands, 2 live/playback media, 3 downloads.
package com.p2p.pppp_api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out session handles from a counter starting at 1 and maps each one to a StandInCamera
 * session until PPCS_Close removes it. PPCS_NetworkDetect fills in fixed results without probing
 * anything: all reachability flags set, NAT type 1, loopback addresses and the given port. The
 * real SDK tests the actual network instead.
 */
public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    public static int ms_verAPI = 0x04020000;

    private static volatile boolean initialized;
    private static final AtomicInteger nextSession = new AtomicInteger(1);
    private static final Map<Integer, StandInCamera.Session> sessions = new ConcurrentHashMap<>();

    public static int PPCS_Initialize(byte[] parameter) {
        if (initialized) return -2; // already initialized
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static String PPCS_GetAPIInformation() {
        return "stand-in PPCS API (in-process camera)";
    }

    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        if (!initialized) return ERROR_PPCS_NOT_INITIALIZED;
        info.bFlagInternet = 1;
        info.bFlagHostResolved = 1;
        info.bFlagServerHello = 1;
        info.NAT_Type = 1;
        info.myLanIP = "127.0.0.1";
        info.myWanIP = "127.0.0.1";
        info.lanPort = udpPort;
        info.wanPort = udpPort;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        return connect(did);
    }

    public static int PPCS_ConnectByServer(String did, byte enableLanSearch, int udpPort, String serverString) {
        return connect(did);
    }

    private static int connect(String did) {
        if (!initialized) return ERROR_PPCS_NOT_INITIALIZED;
        // an id no configured camera answers to counts as unknown to the P2P servers
        StandInCamera camera = did == null ? null : StandInCamera.find(did.trim());
        if (camera == null) return ERROR_PPCS_INVALID_ID;
        StandInCamera.Session link = camera.open();
        if (link == null) return ERROR_PPCS_DEVICE_NOT_ONLINE; // it is joining another network
        int handle = nextSession.getAndIncrement();
        sessions.put(handle, link);
        return handle;
    }

    public static int PPCS_Check(int session, st_PPCS_Session info) {
        if (!sessions.containsKey(session)) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        info.mode = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int session) {
        StandInCamera.Session s = sessions.remove(session);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        s.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        StandInCamera.Session s = sessions.get(session);
        if (s == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        s.write(channel, data, size);
        return size;
    }

    /** Reads up to size[0] bytes; size[0] gets the count read. -3 when nothing came in time. */
    public static int PPCS_Read(int session, byte channel, byte[] buffer, int[] size, int timeoutMs) {
        StandInCamera.Session s = sessions.get(session);
        if (s == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return s.read(channel, buffer, size, timeoutMs);
    }
}
