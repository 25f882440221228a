// Stand-in for the native library libLuPPCSParseTool (cannot load on the JVM): a Robolectric shadow
// (registered in src/test/resources/robolectric.properties) that supplies the native methods of the
// in-tree mykj.ppcstool.com.LuPPCSParseTool. It frames command JSON the way the stand-in PPCS camera
// (com.p2p.pppp_api.StandInCamera) reads it, unframes what the camera sends and hands it to the
// registered callbacks, and runs LAN search against the configured stand-in cameras.
package mykj.ppcstool.com;

import com.p2p.pppp_api.StandInCamera;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LuPPCSParseTool.class)
public class ShadowLuPPCSParseTool {
    private static final Map<String, LuPPCSParseTool.LuPPCSParseToolCallback> callbacks = new ConcurrentHashMap<>();
    private static final Map<String, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();
    private static volatile LuPPCSParseTool.LuLanSearchCallback lanCallback;
    private static volatile CountDownLatch lanStopped = new CountDownLatch(0);

    @Implementation
    protected static void __staticInitializer__() {
        // nothing to load
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected static void registCallback(String identity, LuPPCSParseTool.LuPPCSParseToolCallback callback) {
        callbacks.put(identity, callback);
    }

    @Implementation
    protected static void unregistCallback(String identity) {
        callbacks.remove(identity);
        clearMediaCache(identity);
    }

    @Implementation
    protected static byte[] encodeJson(String jsonData, int size, int type) {
        return StandInCamera.frame(jsonData.getBytes(StandardCharsets.UTF_8));
    }

    private static Iterable<byte[]> frames(String identity, String stream, byte[] data, int size) {
        ByteArrayOutputStream buf = pending.computeIfAbsent(identity + "/" + stream, k -> new ByteArrayOutputStream());
        synchronized (buf) {
            return StandInCamera.unframe(buf, data, Math.min(size, data.length));
        }
    }

    @Implementation
    protected static void decodeCmdData(String identity, byte[] data, int size) {
        for (byte[] json : frames(identity, "cmd", data, size)) {
            LuPPCSParseTool.LuPPCSParseToolCallback cb = callbacks.get(identity);
            if (cb != null) cb.handleCmdData(identity, json);
        }
    }

    @Implementation
    protected static void decodeMediaData(String identity, byte[] data, int size) {
        decodeMedia(identity, "media", data, size);
    }

    @Implementation
    protected static void decodeCSStreamData(String identity, byte[] data, int size) {
        decodeMedia(identity, "cs", data, size);
    }

    private static void decodeMedia(String identity, String stream, byte[] data, int size) {
        int index = 0;
        for (byte[] f : frames(identity, stream, data, size)) {
            LuPPCSParseTool.LuPPCSParseToolCallback cb = callbacks.get(identity);
            if (cb == null || f.length < 17) continue;
            ByteBuffer b = ByteBuffer.wrap(f);
            int kind = b.get();
            int w = b.getInt(), h = b.getInt();
            long ms = b.getLong();
            byte[] payload = Arrays.copyOfRange(f, 17, f.length);
            if (kind == 0) {
                cb.handleVideoData(identity, LuMediaDecoder.LuMediaType_H264, payload, payload.length, w, h,
                        index, index, ms, ms, new int[] {0});
                index++;
            } else {
                cb.handleAudioData(identity, payload, payload.length, 1, ms);
            }
        }
    }

    @Implementation
    protected static void decodeDownloadData(String identity, byte[] data, int size) {
        for (byte[] f : frames(identity, "download", data, size)) {
            LuPPCSParseTool.LuPPCSParseToolCallback cb = callbacks.get(identity);
            if (cb == null || f.length < 8) continue;
            ByteBuffer b = ByteBuffer.wrap(f);
            int userId = b.getInt(), packet = b.getInt();
            cb.handleDownloadData(identity, Arrays.copyOfRange(f, 8, f.length), f.length - 8, packet, userId);
        }
    }

    @Implementation
    protected static void clearMediaCache(String identity) {
        pending.remove(identity + "/media");
        pending.remove(identity + "/download");
    }

    @Implementation
    protected static void clearCSStreamCache(String identity) {
        pending.remove(identity + "/cs");
    }

    /** PCM passes through unencoded. */
    @Implementation
    protected static byte[] encodeAudioData(byte[] data, int size, int sampleRate, int channels, int bitsPerSample) {
        return Arrays.copyOf(data, Math.min(size, data.length));
    }

    /** Blocks the registering thread until stopLanSearch, like the native call. */
    @Implementation
    protected static void registLanSearch(LuPPCSParseTool.LuLanSearchCallback callback) {
        CountDownLatch stopped = new CountDownLatch(1);
        lanStopped = stopped;
        lanCallback = callback;
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static void doLanSearch(String lanPrefix) {
        LuPPCSParseTool.LuLanSearchCallback cb = lanCallback;
        if (cb == null) return;
        for (String id : StandInCamera.configuredIds()) cb.didFindLanDevice(id);
    }

    @Implementation
    protected static void stopLanSearch() {
        lanCallback = null;
        lanStopped.countDown();
    }
}
