// Part of the PPCS P2P SDK stand-in (not served, native): the camera that PPCS_APIs connects to, in
// this process. Configured by system properties, read at each connect / LAN search:
//   lookcam.camera.ids  = DID=password[:type[:lockpassword]][,...]   cameras that are "online"; type is
//                         what LoginDev reports (IPC unless given, e.g. lock, ipcaudio), a lock's lock password 1234 unless given
//   lookcam.camera.sd   = folder whose files are the SD card's recordings (optional)
//   lookcam.camera.wifi = ssid:signal[,ssid:signal...]  networks the camera sees (optional)
// It answers the JSON commands the app sends, from settings kept in memory per DID: a Set<X>
// command stores its fields, Get<X> returns them; LoginDev/ModifyPwd check and change the password.
// A lock opens on OpenLock with its lock password (kept under "OpenLock"). OpenWifi makes the camera
// join that network: a second later its links drop, and it is offline for JOIN_MS before it answers again.
// Frames: commands travel as [int length][UTF-8 JSON] (see LuPPCSParseTool's stand-in); media on
// channel 2 as [int length][byte kind 0=video 1=audio][int width][int height][long ms][payload],
// video payload = raw I420 picture; audio (while OpenAudio is on) = 100 ms of a tone in G.711 A-law,
// the audioType 0 announced at login, with sample rate and channels in the width/height fields.
// Talk from the app comes on channel 2 as [byte 1=data 0=close][an audio frame of 16-bit PCM];
// its audio is kept per camera (talkAudio, talking). Downloads on channel 3, see sendFile.
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInCamera {
    public static final String PROP_IDS = "lookcam.camera.ids";
    public static final String PROP_SD = "lookcam.camera.sd";
    public static final String PROP_WIFI = "lookcam.camera.wifi";
    public static final int FRAME_W = 320, FRAME_H = 240;
    /** The audio it sends: a TONE_HZ sine of amplitude TONE_LEVEL at 8000 Hz. */
    public static final int TONE_HZ = 400, TONE_LEVEL = 8000;
    private static final byte[] TONE = tone();
    static final long JOIN_MS = 6000;

    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<>();

    final String did;
    volatile String password;
    private final String type, lockPassword;
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream talk = new ByteArrayOutputStream();
    private volatile boolean talking;
    private final Set<Session> links = ConcurrentHashMap.newKeySet();
    private volatile long offlineUntil; // while it joins another Wi-Fi

    private StandInCamera(String did, String[] fields) {
        this.did = did;
        this.password = fields[0].trim();
        this.type = fields.length > 1 ? fields[1].trim() : "IPC";
        this.lockPassword = fields.length > 2 ? fields[2].trim() : "1234";
    }

    /** DIDs listed in lookcam.camera.ids, in order. */
    public static List<String> configuredIds() {
        List<String> ids = new ArrayList<>();
        for (String entry : System.getProperty(PROP_IDS, "").split(",")) {
            String id = entry.split("=", 2)[0].trim();
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /** The camera with this DID if it is configured; its state lives as long as the process. */
    static StandInCamera find(String did) {
        for (String entry : System.getProperty(PROP_IDS, "").split(",")) {
            String[] kv = entry.split("=", 2);
            if (kv[0].trim().equalsIgnoreCase(did)) {
                String[] fields = (kv.length > 1 ? kv[1] : "").split(":", 3);
                return cameras.computeIfAbsent(kv[0].trim().toUpperCase(), k -> new StandInCamera(k, fields));
            }
        }
        return null;
    }

    /** A new link, or null while the camera is offline. */
    Session open() {
        if (System.currentTimeMillis() < offlineUntil) return null;
        Session s = new Session();
        links.add(s);
        return s;
    }

    /** Joining another Wi-Fi: a second after the command every link drops, and the camera is offline for JOIN_MS. */
    private void joinNetwork() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            offlineUntil = System.currentTimeMillis() + JOIN_MS;
            for (Session s : links) s.close();
        }, "StandInCamera-wifi-" + did);
        t.setDaemon(true);
        t.start();
    }

    /** A copy of the fields last written to [group] of camera [did] (e.g. "AppointDev" holds its clock). */
    public static JSONObject stored(String did, String group) throws Exception {
        StandInCamera camera = find(did);
        JSONObject g = camera == null ? null : camera.settings.get(group);
        return g == null ? new JSONObject() : new JSONObject(g.toString());
    }

    /** The talk audio (16-bit PCM) camera [did] has received so far. */
    public static byte[] talkAudio(String did) {
        StandInCamera camera = find(did);
        synchronized (camera.talk) {
            return camera.talk.toByteArray();
        }
    }

    /** Whether the app is talking to camera [did]: data came and no close yet. */
    public static boolean talking(String did) {
        return find(did).talking;
    }

    private void store(String group, JSONObject req) throws Exception {
        JSONObject g = settings.computeIfAbsent(group, k -> new JSONObject());
        synchronized (g) {
            for (Iterator<String> it = req.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("cmd") && !k.equals("pwd")) g.put(k, req.get(k));
            }
        }
    }

    // ---- framing shared with the LuPPCSParseTool stand-in ----

    /** [int length][bytes]. */
    public static byte[] frame(byte[] body) {
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    /** Splits complete [int length][bytes] frames off the front of pending; keeps the rest there. */
    public static List<byte[]> unframe(ByteArrayOutputStream pending, byte[] data, int size) {
        pending.write(data, 0, size);
        byte[] all = pending.toByteArray();
        List<byte[]> out = new ArrayList<>();
        int pos = 0;
        while (all.length - pos >= 4) {
            int len = ByteBuffer.wrap(all, pos, 4).getInt();
            if (len < 0 || all.length - pos - 4 < len) break;
            out.add(Arrays.copyOfRange(all, pos + 4, pos + 4 + len));
            pos += 4 + len;
        }
        pending.reset();
        pending.write(all, pos, all.length - pos);
        return out;
    }

    public static byte[] mediaFrame(int kind, int w, int h, long ms, byte[] payload) {
        return frame(ByteBuffer.allocate(17 + payload.length)
                .put((byte) kind).putInt(w).putInt(h).putLong(ms).put(payload).array());
    }

    /** A solid I420 picture; luma and chroma vary with n so successive frames differ. */
    static byte[] picture(int n, int u, int v) {
        int ySize = FRAME_W * FRAME_H;
        byte[] p = new byte[ySize * 3 / 2];
        Arrays.fill(p, 0, ySize, (byte) (60 + (n * 7) % 120));
        Arrays.fill(p, ySize, ySize + ySize / 4, (byte) u);
        Arrays.fill(p, ySize + ySize / 4, p.length, (byte) v);
        return p;
    }

    /** 100 ms of the tone (a whole number of periods, so every piece is the same), A-law encoded. */
    private static byte[] tone() {
        byte[] a = new byte[800];
        for (int i = 0; i < a.length; i++) a[i] = alaw((int) Math.round(TONE_LEVEL * Math.sin(2 * Math.PI * TONE_HZ * i / 8000)));
        return a;
    }

    /** ITU-T G.711 A-law of a 16-bit sample. */
    private static byte alaw(int sample) {
        int pcm = sample >> 3, mask = 0xD5;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) seg++;
        if (seg == 8) return (byte) (0x7F ^ mask);
        return (byte) ((seg << 4 | (pcm >> (seg < 2 ? 1 : seg)) & 0x0F) ^ mask);
    }

    static File sdFolder() {
        String path = System.getProperty(PROP_SD, "");
        return path.isEmpty() ? null : new File(path);
    }

    static List<File> sdFiles() {
        File dir = sdFolder();
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    static File sdFile(String patch) {
        if (patch == null) return null;
        for (File f : sdFiles()) if (f.getName().equals(new File(patch).getName())) return f;
        return null;
    }

    /** One connected session: a byte queue per channel from camera to app. */
    final class Session {
        private final Map<Integer, LinkedBlockingQueue<byte[]>> out = new ConcurrentHashMap<>();
        private final Map<Integer, byte[]> partial = new ConcurrentHashMap<>();
        private final ByteArrayOutputStream cmdPending = new ByteArrayOutputStream();
        private final ByteArrayOutputStream talkPending = new ByteArrayOutputStream();
        private volatile boolean open = true;
        private volatile boolean loggedIn;
        private volatile boolean audioOn;
        private volatile Thread streamer;
        private volatile Thread sender;
        private volatile int streamFrame;

        private LinkedBlockingQueue<byte[]> queue(int channel) {
            return out.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
        }

        void close() {
            open = false;
            links.remove(this);
            stopStream();
        }

        synchronized void write(byte channel, byte[] data, int size) {
            if (channel == 2 && size > 0) {
                talking = data[0] == 1;
                for (byte[] f : unframe(talkPending, Arrays.copyOfRange(data, 1, size), size - 1)) {
                    synchronized (talk) {
                        talk.write(f, 17, f.length - 17);
                    }
                }
            }
            if (channel != 1) return;
            for (byte[] json : unframe(cmdPending, data, size)) {
                try {
                    JSONObject reply = handle(new JSONObject(new String(json, StandardCharsets.UTF_8)));
                    if (reply != null) queue(1).add(frame(reply.toString().getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // a malformed command gets no answer, like a camera that ignores it
                }
            }
        }

        int read(byte channel, byte[] buffer, int[] size, int timeoutMs) {
            int want = Math.min(size[0], buffer.length);
            size[0] = 0;
            if (!open) return PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE;
            byte[] chunk = partial.remove((int) channel);
            try {
                if (chunk == null) chunk = queue(channel).poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (chunk == null) return open ? PPCS_APIs.ERROR_PPCS_TIME_OUT : PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE;
            int n = Math.min(want, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            if (n < chunk.length) partial.put((int) channel, Arrays.copyOfRange(chunk, n, chunk.length));
            size[0] = n;
            return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
        }

        private JSONObject handle(JSONObject req) throws Exception {
            String cmd = req.optString("cmd");
            JSONObject reply = new JSONObject().put("cmd", cmd);
            if (cmd.equals("LoginDev")) {
                loggedIn = password.equals(req.optString("pwd"));
                return reply.put("result", loggedIn ? 0 : -1).put("connectNum", 1).put("devtype", type)
                        .put("audioType", 0).put("SampleRate", 8000).put("time", 1).put("timeStatus", 0)
                        .put("csType", 0);
            }
            if (!loggedIn) return reply.put("result", -1);
            switch (cmd) {
                case "ModifyPwd":
                    if (!password.equals(req.optString("pwd"))) return reply.put("result", -1);
                    password = req.optString("newpwd");
                    return reply.put("result", 0);
                case "GetTfVideoList":
                    return videoList(req.optInt("page", 1), req.optInt("count", 20), reply);
                case "DeleteTfFile": {
                    JSONArray items = req.optJSONArray("value");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        File f = sdFile(items.getJSONObject(i).optString("patch"));
                        if (f != null && !f.delete()) return reply.put("result", -1);
                    }
                    return reply.put("result", 0).put("state", 0);
                }
                case "FormatCard":
                    for (File f : sdFiles()) f.delete();
                    return reply.put("result", 0).put("state", 0);
                case "GetDevTfParam": {
                    JSONObject stored = merged("DevTfParam", reply);
                    File dir = sdFolder();
                    boolean card = dir != null && dir.isDirectory();
                    long free = card ? dir.getUsableSpace() >> 20 : 0;
                    return stored.put("state", card ? 1 : 0).put("totalSpace", card ? (int) Math.min(free * 2, Integer.MAX_VALUE) : 0)
                            .put("freeSpace", (int) Math.min(free, Integer.MAX_VALUE)).put("result", 0);
                }
                case "OpenVideo":
                    if (req.optInt("state") == 1) startStream(null, 0); else stopStream();
                    return reply.put("result", 0).put("state", req.optInt("state"));
                case "OpenAudio":
                    audioOn = req.optInt("state") == 1;
                    return reply.put("result", 0);
                case "PauseLiveview":
                    if (req.optInt("value") == 1) stopStream(); else startStream(null, 0);
                    return reply.put("result", 0);
                case "PlaybackFile": {
                    // state 1 play / 4 seek from pos (seconds), 2 pause, 3 resume, 5 stop
                    File f = sdFile(req.optString("patch"));
                    int state = req.optInt("state");
                    if ((state == 1 || state == 4) && f == null) return reply.put("result", -1).put("state", 0);
                    if (state == 1 || state == 4) startStream(f, (int) (req.optLong("pos", 0) * 10));
                    else if (state == 3 && f != null) startStream(f, streamFrame);
                    else stopStream();
                    return reply.put("result", 0).put("state", state);
                }
                case "DownloadFile": {
                    File f = sdFile(req.optString("patch"));
                    if (req.optInt("state") != 1) {
                        sender = null; // a pause or stop ends the running transfer
                        return reply.put("result", 0).put("state", req.optInt("state"));
                    }
                    if (f == null) return reply.put("result", -1).put("state", 2); // file not found
                    sendFile(f, req.optLong("pos", 0), req.optInt("userid"));
                    return reply.put("result", 0).put("state", 1);
                }
                case "searchWiFiList": {
                    JSONArray value = new JSONArray();
                    for (String entry : System.getProperty(PROP_WIFI, "").split(",")) {
                        String[] kv = entry.split(":", 2);
                        if (!kv[0].trim().isEmpty())
                            value.put(new JSONObject().put("ssid", kv[0].trim()).put("sig", kv.length > 1 ? Integer.parseInt(kv[1].trim()) : 0));
                    }
                    return reply.put("result", 0).put("value", value);
                }
                case "OpenWifi":
                    store("DevInfo", new JSONObject().put("wifissid", req.optString("sid")).put("wifipwd", req.optString("wifiPwd")));
                    joinNetwork();
                    return reply.put("result", 0);
                case "OpenLock":
                    if (!type.equalsIgnoreCase("lock") || !lockPassword.equals(req.optString("lockpwd")))
                        return reply.put("result", -1).put("state", -1);
                    store("OpenLock", new JSONObject().put("value", req.optInt("value")).put("time", System.currentTimeMillis() / 1000));
                    return reply.put("result", 0).put("state", 0);
                case "AppointDev": // state 1 reboot, 2 factory reset, 3 set clock (time = local wall seconds)
                    if (!password.equals(req.optString("pwd"))) return reply.put("result", -1);
                    store("AppointDev", req);
                    if (req.optInt("state") == 3) return reply.put("result", 0);
                    if (req.optInt("state") == 2) settings.clear();
                    open = false; // the camera restarts: the link drops
                    return null;
                case "selfDestruct":
                    if (!password.equals(req.optString("pwd"))) return reply.put("result", -1).put("state", -1);
                    settings.clear();
                    for (File f : sdFiles()) f.delete();
                    return reply.put("result", 0).put("state", 0);
                default:
                    if (cmd.startsWith("Get")) return merged(cmd.substring(3), reply).put("result", 0);
                    if (cmd.startsWith("Set")) {
                        store(cmd.substring(3), req);
                        reply.put("state", 0); // the write was applied
                    }
                    return reply.put("result", 0);
            }
        }

        private JSONObject merged(String group, JSONObject reply) throws Exception {
            JSONObject stored = settings.get(group);
            if (stored != null) {
                synchronized (stored) {
                    for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                        String k = it.next();
                        reply.put(k, stored.get(k));
                    }
                }
            }
            return reply;
        }

        private JSONObject videoList(int page, int count, JSONObject reply) throws Exception {
            List<File> files = sdFiles();
            int from = Math.max(page - 1, 0) * Math.max(count, 1);
            JSONArray value = new JSONArray();
            for (int i = from; i < files.size() && i < from + count; i++) {
                File f = files.get(i);
                value.put(new JSONObject().put("name", f.getName()).put("patch", "/sd/" + f.getName())
                        .put("size", f.length()).put("time", f.lastModified() / 1000));
            }
            return reply.put("page", page).put("count", value.length()).put("allCount", files.size())
                    .put("result", 0).put("value", value);
        }

        /**
         * Download packets: [int userid][int packet number][bytes]; packet -1000 (no bytes) ends the file.
         * Sent from a thread at about 1 MB/s (32 KiB every 30 ms), as over a P2P link; a newer transfer or a stop ends it.
         */
        private void sendFile(File f, long pos, int userId) {
            Thread t = new Thread(() -> {
                int packet = 0;
                try (FileInputStream in = new FileInputStream(f)) {
                    in.skip(pos);
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (!open || sender != Thread.currentThread()) return;
                        queue(3).add(frame(ByteBuffer.allocate(8 + n).putInt(userId).putInt(packet++).put(buf, 0, n).array()));
                        Thread.sleep(30);
                    }
                } catch (Exception e) {
                    // what was read so far stays sent; the end marker follows
                }
                queue(3).add(frame(ByteBuffer.allocate(8).putInt(userId).putInt(-1000).array()));
            }, "StandInCamera-download-" + did);
            t.setDaemon(true);
            sender = t;
            t.start();
        }

        /** Live view (file == null) or playback of an SD file from picture `from`: pictures at 10 fps, 100 ms apart. */
        private synchronized void startStream(File file, int from) {
            stopStream();
            Thread t = new Thread(() -> {
                int frames = file == null ? Integer.MAX_VALUE : (int) Math.max(10, Math.min(file.length() / 1024, 300));
                for (int n = from; n < frames && open && streamer == Thread.currentThread(); n++) {
                    streamFrame = n;
                    byte[] pic = file == null ? picture(n, 90, 160) : picture(n, 160, 90);
                    queue(2).add(mediaFrame(0, FRAME_W, FRAME_H, n * 100L, pic));
                    if (audioOn) queue(2).add(mediaFrame(1, 8000, 1, n * 100L, TONE));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (file != null && open && streamer == Thread.currentThread()) { // the file has played to its end
                    try {
                        queue(1).add(frame(new JSONObject().put("cmd", "PlaybackFile").put("state", 4).put("result", 0)
                                .toString().getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception ignored) {
                        // JSONObject.put does not fail for these values
                    }
                }
            }, "StandInCamera-stream-" + did);
            t.setDaemon(true);
            streamer = t;
            t.start();
        }

        private synchronized void stopStream() {
            Thread t = streamer;
            streamer = null;
            if (t != null) t.interrupt();
        }
    }
}
