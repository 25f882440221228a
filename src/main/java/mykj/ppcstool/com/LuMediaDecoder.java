/*
 * Exposes native media routines (audio and video decoding, YUV to RGB conversion, and
 * MP4/WAV-style recording) as static JNI methods, and loads their native libraries when the class
 * initializes. Most methods take a String id as their first argument, keying state on the native
 * side. Loading never throws out of class init, so callers should check isLibraryLoaded or
 * getLoadFailure before calling any native method.
 */
package mykj.ppcstool.com;

public class LuMediaDecoder {
    /**
     * Audio codec codes 0 to 5, for the audioType parameters of decodeAudio and initVideoRecord.
     */
    public static final int LuAudioType_AAC = 4;
    public static final int LuAudioType_G711A = 0;
    public static final int LuAudioType_G711U = 1;
    public static final int LuAudioType_G726 = 2;
    public static final int LuAudioType_G729 = 3;
    public static final int LuAudioType_PCM = 5;
    /**
     * Video codec codes run from 10 to 13, so they never overlap the audio codes 0 to 5.
     */
    public static final int LuMediaType_H264 = 10;
    public static final int LuMediaType_H265 = 13;
    public static final int LuMediaType_MJPEG = 11;
    public static final int LuMediaType_MPEG4 = 12;

    /**
     * Loaded in list order and all before LuMediaDecoder, so each library can link against the
     * ones loaded earlier.
     */
    private static final String[] NATIVE_DEPENDENCIES = {
        "avutil",
        "swresample",
        "swscale",
        "avcodec",
        "avformat",
        "avfilter",
        "avdevice"
    };

    /**
     * Set true only after every dependency and the main library have loaded; it stays false if any
     * load throws.
     */
    private static volatile boolean sLoaded = false;
    /**
     * Holds the throwable that stopped the loading loop; it stays null when every library loaded.
     */
    private static volatile Throwable sLoadFailure = null;

    public static Throwable getLoadFailure() {
        return sLoadFailure;
    }

    public static boolean isLibraryLoaded() {
        return sLoaded;
    }

    public static native int closeVideoRecorder(String id);

    public static native int convertYUV2RGB(byte[] yuv, int width, int height, byte[] rgb);

    public static native int decodeAudio(String id, byte[] in, int audioType, int sampleRate, byte[] out, int outSize);

    public static native int decodeVideo(String id, byte[] data, int width, int height);

    public static native void deinitDecoder(String id);

    public static native int encodeAudio(String id, byte[] in, int size, byte[] out);

    public static native int finishWavRecording(String id);

    public static native int getRecordingSecond(String id);

    public static native String getVersion();

    public static native int getWavRecordingSecond(String id);

    public static native int getYUBBufferSize(String id);

    public static native int getYUVBuffer(String id, int[] width, int[] height, byte[] out);

    public static native int initDecoder(String id, int mediaType);

    public static native int initVideoRecord(String id, String path, int frameRate, int videoType, int width, int height, byte[] firstFrame, int firstFrameSize, int audioType, int sampleRate);

    public static native int initWavAudioRecorder(String id, int sampleRate, int channels, int bits, int i4, String path);

    public static native int writeAudioData(String id, byte[] data, int size, long timestamp);

    public static native int writeVideoData(String id, byte[] data, int size, long timestamp, int keyFrame);

    public static native int writeWavAudioData(String id, byte[] data, int size);

    static {
        try {
            for (String lib : NATIVE_DEPENDENCIES) {
                System.loadLibrary(lib);
            }
            System.loadLibrary("LuMediaDecoder");
            sLoaded = true;
        } catch (Throwable th) {
            sLoadFailure = th;
            th.printStackTrace();
        }
    }
}
