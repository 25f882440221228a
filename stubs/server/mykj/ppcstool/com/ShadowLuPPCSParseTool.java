// Stand-in for the native library libLuPPCSParseTool (cannot load on the JVM): a Robolectric shadow
// (registered in src/test/resources/robolectric.properties) that supplies the native methods of the
// in-tree mykj.ppcstool.com.LuPPCSParseTool. It frames command JSON the way the stand-in PPCS camera
// (com.p2p.pppp_api.StandInCamera) reads it, unframes what the camera sends and hands it to the
// registered callbacks (video and audio frames alike), frames talk audio as the camera reads it,
// and runs LAN search against the configured stand-in cameras. The cloud
// "CS stream" is what the server stand-in serves (raw H.264, or the app's MP4 copy of it): it is piped
// to Debian's ffmpeg (one process per identity), whose yuv420p pictures (320x240, 10 a second) go to
// handleVideoData as the camera's frames do; clearCSStreamCache ends the input and waits for the rest.
package mykj.ppcstool.com;

import com.p2p.pppp_api.StandInCamera;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
    private static final Map<String, Process> csDecoders = new ConcurrentHashMap<>();
    private static final Map<String, Thread> csReaders = new ConcurrentHashMap<>();
    private static final int CS_W = 320, CS_H = 240, CS_FRAME_MS = 100;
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
        endCsDecoder(identity, 0);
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
        Process p = csDecoders.computeIfAbsent(identity, ShadowLuPPCSParseTool::startCsDecoder);
        try {
            p.getOutputStream().write(data, 0, Math.min(size, data.length));
        } catch (IOException e) {
            // ffmpeg gave up on this input: nothing more comes of it
        }
    }

    private static Process startCsDecoder(String identity) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", "pipe:0", "-an", "-vf",
                    "fps=" + (1000 / CS_FRAME_MS) + ",scale=" + CS_W + ":" + CS_H, "-pix_fmt", "yuv420p",
                    "-f", "rawvideo", "pipe:1").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Thread reader = new Thread(() -> readPictures(identity, p.getInputStream()), "cs-decoder-" + identity);
            csReaders.put(identity, reader);
            reader.start();
            return p;
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg", e);
        }
    }

    private static void readPictures(String identity, InputStream in) {
        int size = CS_W * CS_H * 3 / 2;
        try (in) {
            for (int index = 0; ; index++) {
                byte[] picture = in.readNBytes(size);
                if (picture.length < size) return;
                LuPPCSParseTool.LuPPCSParseToolCallback cb = callbacks.get(identity);
                long ms = (long) index * CS_FRAME_MS;
                if (cb != null) cb.handleVideoData(identity, LuMediaDecoder.LuMediaType_H264, picture, size, CS_W, CS_H,
                        index, 1, ms, ms, new int[] {0});
            }
        } catch (IOException e) {
            // the process was ended
        }
    }

    /** Ends the input and waits up to waitMs for the pictures still to come, then ends ffmpeg. */
    private static void endCsDecoder(String identity, long waitMs) {
        Process p = csDecoders.remove(identity);
        Thread reader = csReaders.remove(identity);
        if (p == null) return;
        try {
            p.getOutputStream().close();
            if (reader != null && waitMs > 0) reader.join(waitMs);
        } catch (IOException | InterruptedException e) {
            // ended below
        }
        p.destroy();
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
        endCsDecoder(identity, 20_000);
    }

    /** The PCM, unencoded, in an audio media frame (kind 1) that carries sample rate and channels. */
    @Implementation
    protected static byte[] encodeAudioData(byte[] data, int size, int sampleRate, int channels, int bitsPerSample) {
        return StandInCamera.mediaFrame(1, sampleRate, channels, 0, Arrays.copyOf(data, Math.min(size, data.length)));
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
