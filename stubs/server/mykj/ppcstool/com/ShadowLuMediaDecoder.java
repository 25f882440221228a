// Stand-in for the native library libLuMediaDecoder and its FFmpeg libraries (cannot load on the
// JVM): a Robolectric shadow (registered in src/test/resources/robolectric.properties) that supplies
// the native methods of the in-tree mykj.ppcstool.com.LuMediaDecoder. The stand-in camera sends raw
// I420 pictures and G.711 A-law audio: "decoding" passes pictures through and turns A-law into PCM
// (other audio passes through); recorders write what they are given.
package mykj.ppcstool.com;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LuMediaDecoder.class)
public class ShadowLuMediaDecoder {
    private static final class Picture {
        byte[] data = new byte[0];
        int width;
        int height;
    }

    private static final class Recorder {
        FileOutputStream out;
        String path;
        long firstMs = -1;
        long lastMs;
        long bytes;
        int bytesPerSecond;
    }

    private static final Map<String, Picture> pictures = new ConcurrentHashMap<>();
    private static final Map<String, Recorder> recorders = new ConcurrentHashMap<>();
    private static final Map<String, Recorder> wavs = new ConcurrentHashMap<>();

    /**
     * Robolectric calls this instead of LuMediaDecoder's static initializer, so that initializer
     * never runs while this shadow is registered.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // nothing to load
    }

    /**
     * Fixed answer: the library counts as loaded even though no native code is loaded here.
     */
    @Implementation
    protected static boolean isLibraryLoaded() {
        return true;
    }

    /**
     * Always null, to match isLibraryLoaded reporting success.
     */
    @Implementation
    protected static Throwable getLoadFailure() {
        return null;
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected static int initDecoder(String id, int mediaType) {
        pictures.put(id, new Picture());
        return 0;
    }

    @Implementation
    protected static void deinitDecoder(String id) {
        pictures.remove(id);
    }

    /** The frame is already an I420 picture of width x height: keep it. Returns its size. */
    @Implementation
    protected static int decodeVideo(String id, byte[] data, int width, int height) {
        Picture p = pictures.computeIfAbsent(id, k -> new Picture());
        synchronized (p) {
            p.data = Arrays.copyOf(data, Math.min(data.length, width * height * 3 / 2));
            p.width = width;
            p.height = height;
            return p.data.length;
        }
    }

    @Implementation
    protected static int getYUBBufferSize(String id) {
        Picture p = pictures.get(id);
        return p == null ? 0 : p.data.length;
    }

    @Implementation
    protected static int getYUVBuffer(String id, int[] width, int[] height, byte[] out) {
        Picture p = pictures.get(id);
        if (p == null) return -1;
        synchronized (p) {
            if (p.data.length == 0 || out.length < p.data.length) return -1;
            System.arraycopy(p.data, 0, out, 0, p.data.length);
            width[0] = p.width;
            height[0] = p.height;
            return p.data.length;
        }
    }

    /** I420 to RGBA (4 bytes a pixel), BT.601. */
    @Implementation
    protected static int convertYUV2RGB(byte[] yuv, int width, int height, byte[] rgb) {
        int ySize = width * height;
        if (yuv.length < ySize * 3 / 2 || rgb.length < ySize * 4) return -1;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = yuv[j * width + i] & 0xff;
                int c = (j / 2) * (width / 2) + i / 2;
                int u = (yuv[ySize + c] & 0xff) - 128;
                int v = (yuv[ySize + ySize / 4 + c] & 0xff) - 128;
                int o = (j * width + i) * 4;
                rgb[o] = (byte) clamp(y + 1.402 * v);
                rgb[o + 1] = (byte) clamp(y - 0.344 * u - 0.714 * v);
                rgb[o + 2] = (byte) clamp(y + 1.772 * u);
                rgb[o + 3] = (byte) 0xff;
            }
        }
        return ySize * 4;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    /** The whole of [in] to 16-bit little-endian PCM in [out]: G.711 A-law is decoded, other types pass through. */
    @Implementation
    protected static int decodeAudio(String id, byte[] in, int audioType, int sampleRate, byte[] out, int outSize) {
        int room = Math.min(outSize, out.length);
        if (audioType != LuMediaDecoder.LuAudioType_G711A) {
            int n = Math.min(in.length, room);
            System.arraycopy(in, 0, out, 0, n);
            return n;
        }
        if (in.length * 2 > room) return -1;
        for (int i = 0; i < in.length; i++) {
            int a = (in[i] & 0xff) ^ 0x55, seg = (a & 0x70) >> 4, t = (a & 0x0F) << 4;
            t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
            if ((a & 0x80) == 0) t = -t;
            out[2 * i] = (byte) t;
            out[2 * i + 1] = (byte) (t >> 8);
        }
        return in.length * 2;
    }

    @Implementation
    protected static int encodeAudio(String id, byte[] in, int size, byte[] out) {
        // No encoding happens: the input bytes are copied unchanged, cut to the smallest of size,
        // in.length and out.length.
        int n = Math.min(Math.min(size, in.length), out.length);
        System.arraycopy(in, 0, out, 0, n);
        return n;
    }

    /** Records the frames as they come, one after another, to path. */
    @Implementation
    protected static int initVideoRecord(String id, String path, int frameRate, int videoType, int width, int height, byte[] firstFrame, int firstFrameSize, int audioType, int sampleRate) {
        // firstFrame and every format argument are ignored, so the file holds only the bytes later
        // passed to writeVideoData and writeAudioData, with no container around them.
        try {
            Recorder r = new Recorder();
            r.out = new FileOutputStream(path);
            r.path = path;
            recorders.put(id, r);
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    @Implementation
    protected static int writeVideoData(String id, byte[] data, int size, long timestampMs, int keyFrame) {
        return write(recorders.get(id), data, size, timestampMs);
    }

    @Implementation
    protected static int writeAudioData(String id, byte[] data, int size, long timestampMs) {
        return write(recorders.get(id), data, size, timestampMs);
    }

    private static int write(Recorder r, byte[] data, int size, long ms) {
        if (r == null) return -1;
        synchronized (r) {
            try {
                r.out.write(data, 0, Math.min(size, data.length));
                r.bytes += size;
                if (r.firstMs < 0) r.firstMs = ms;
                r.lastMs = ms;
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    @Implementation
    protected static int getRecordingSecond(String id) {
        Recorder r = recorders.get(id);
        return r == null || r.firstMs < 0 ? 0 : (int) ((r.lastMs - r.firstMs) / 1000);
    }

    @Implementation
    protected static int closeVideoRecorder(String id) {
        Recorder r = recorders.remove(id);
        if (r == null) return -1;
        try {
            r.out.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** WAV file: header written now, sizes filled in at finishWavRecording. */
    @Implementation
    protected static int initWavAudioRecorder(String id, int sampleRate, int channels, int bits, int unused, String path) {
        try {
            Recorder r = new Recorder();
            r.out = new FileOutputStream(path);
            r.path = path;
            r.bytesPerSecond = sampleRate * channels * bits / 8;
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) channels).putInt(sampleRate).putInt(r.bytesPerSecond)
                    .putShort((short) (channels * bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(0);
            r.out.write(h.array());
            wavs.put(id, r);
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    @Implementation
    protected static int writeWavAudioData(String id, byte[] data, int size) {
        return write(wavs.get(id), data, size, 0);
    }

    @Implementation
    protected static int getWavRecordingSecond(String id) {
        Recorder r = wavs.get(id);
        return r == null || r.bytesPerSecond == 0 ? 0 : (int) (r.bytes / r.bytesPerSecond);
    }

    @Implementation
    protected static int finishWavRecording(String id) {
        Recorder r = wavs.remove(id);
        if (r == null) return -1;
        try {
            r.out.close();
            try (RandomAccessFile f = new RandomAccessFile(r.path, "rw")) {
                f.seek(4);
                f.write(le((int) (36 + r.bytes)));
                f.seek(40);
                f.write(le((int) r.bytes));
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
