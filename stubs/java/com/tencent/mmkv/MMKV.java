/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv), whose native library cannot load on the JVM.
 * A small key-value store with the members the app calls: one instance per id, kept in memory and
 * written through to <filesDir>/mmkv/<id>.json, so values survive a new instance of the process.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each id's values in an in-memory map and, after every change, rewrites that id's whole
 * JSON file under the root set by initialize, with a type tag per value; MMKV itself stores data
 * in memory-mapped files, not JSON. Calls to mmkvWithID share one instance per id until initialize
 * runs again. An unreadable or malformed file loads as an empty store, and a failed write makes
 * encode return false.
 */
public class MMKV {
    private static File rootDir;
    private static final Map<String, MMKV> INSTANCES = new HashMap<>();

    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    public static String initialize(Context context) {
        synchronized (INSTANCES) {
            rootDir = new File(context.getFilesDir(), "mmkv");
            rootDir.mkdirs();
            INSTANCES.clear();
            return rootDir.getAbsolutePath();
        }
    }

    public static MMKV mmkvWithID(String mmapID) {
        synchronized (INSTANCES) {
            if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
            MMKV kv = INSTANCES.get(mmapID);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, mmapID + ".json"));
                INSTANCES.put(mmapID, kv);
            }
            return kv;
        }
    }

    public static boolean removeStorage(String mmapID) {
        synchronized (INSTANCES) {
            if (rootDir == null) return false;
            INSTANCES.remove(mmapID);
            return new File(rootDir, mmapID + ".json").delete();
        }
    }

    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new LinkedHashSet<>(value));
    }

    public synchronized String decodeString(String key, String defaultValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public synchronized float decodeFloat(String key, float defaultValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public synchronized Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = values.get(key);
        return v instanceof Set ? new LinkedHashSet<>((Set<String>) v) : defaultValue;
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) save();
    }

    /** Copies every entry of the preferences; returns how many were taken. */
    @SuppressWarnings("unchecked")
    public synchronized int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            Object v = e.getValue();
            values.put(e.getKey(), v instanceof Set ? new LinkedHashSet<>((Set<String>) v) : v);
        }
        save();
        return all.size();
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        return save();
    }

    private void load() {
        if (!file.isFile()) return;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject entry = json.getJSONObject(key);
                String type = entry.getString("t");
                switch (type) {
                    case "s": values.put(key, entry.getString("v")); break;
                    case "i": values.put(key, entry.getInt("v")); break;
                    case "l": values.put(key, entry.getLong("v")); break;
                    case "b": values.put(key, entry.getBoolean("v")); break;
                    case "f": values.put(key, (float) entry.getDouble("v")); break;
                    case "set": {
                        JSONArray array = entry.getJSONArray("v");
                        Set<String> set = new LinkedHashSet<>();
                        for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                        values.put(key, set);
                        break;
                    }
                    default: break;
                }
            }
        } catch (IOException | JSONException ignored) {
            values.clear();
        }
    }

    private boolean save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                JSONObject entry = new JSONObject();
                if (v instanceof String) entry.put("t", "s").put("v", v);
                else if (v instanceof Integer) entry.put("t", "i").put("v", v);
                else if (v instanceof Long) entry.put("t", "l").put("v", v);
                else if (v instanceof Boolean) entry.put("t", "b").put("v", v);
                else if (v instanceof Float) entry.put("t", "f").put("v", ((Float) v).doubleValue());
                else if (v instanceof Set) entry.put("t", "set").put("v", new JSONArray((Set<?>) v));
                else continue;
                json.put(e.getKey(), entry);
            }
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
