/*
 * Declares native entry points for parsing device stream data and for LAN device discovery, plus
 * the two callback interfaces handed to the native side. The decode and clear methods and
 * registCallback and unregistCallback all take an identity string, so one callback is tied to each
 * identity. LAN search results are delivered as JSON strings to the callback passed to
 * registLanSearch.
 */
package mykj.ppcstool.com;

public class LuPPCSParseTool {

    public interface LuLanSearchCallback {
        void didFindLanDevice(String jsonString);
    }

    public interface LuPPCSParseToolCallback {
        void handleAudioData(String identity, byte[] data, int size, int channels, long timestamp);
        void handleCmdData(String identity, byte[] data);
        void handleDownloadData(String identity, byte[] data, int size, int progress, int total);
        void handleVideoData(String identity, int mediaType, byte[] data, int size, int width, int height, long readIndex, int frameIndex, long dataTime, long timestamp, int[] last);
    }

    public static native void clearCSStreamCache(String identity);
    public static native void clearMediaCache(String identity);
    public static native void decodeCSStreamData(String identity, byte[] data, int size);
    public static native void decodeCmdData(String identity, byte[] data, int size);
    public static native void decodeDownloadData(String identity, byte[] data, int size);
    public static native void decodeMediaData(String identity, byte[] data, int size);
    public static native void doLanSearch(String lanPrefix);
    public static native byte[] encodeAudioData(byte[] data, int size, int sampleRate, int channels, int bitsPerSample);
    public static native byte[] encodeJson(String jsonData, int size, int type);
    public static native String getVersion();
    /**
     * Pairs with unregistCallback, which takes the same identity string to drop the registration.
     */
    public static native void registCallback(String identity, LuPPCSParseToolCallback callback);
    public static native void registLanSearch(LuLanSearchCallback callback);
    public static native void stopLanSearch();
    public static native void unregistCallback(String identity);

    static {
        try {
            System.loadLibrary("LuPPCSParseTool");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
