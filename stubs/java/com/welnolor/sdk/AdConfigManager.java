/*
 * Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven
 * Central): called members only. The SDK fetches its ad configuration from its server; the stand-in
 * reads it from its own resource res/raw/adp_ad_config.json (same fields) and sets no show caps.
 */
package com.welnolor.sdk;

import android.content.Context;
import android.util.Log;

import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AdConfigManager {
    public static volatile AdInfo adInfo;

    private AdConfigManager() {
    }

    public static void init(Context context) {
        if (adInfo == null) {
            refreshConfig(context);
        }
    }

    public static void refreshConfig(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.adp_ad_config)) {
            adInfo = parse(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            Log.e("ADP_SDK", "ad config unreadable", e);
        }
    }

    /** The configuration holds no show caps, so a show changes nothing that a later check reads. */
    public static void recordShow(AdList adList, Context context) {
    }

    /** Returns why the unit may not load now, or null; without caps there is no such reason. */
    public static String checkAdList(AdList adList, Context context) {
        return null;
    }

    public static String checkAdUnit(AdList adList, Context context) {
        return checkAdList(adList, context);
    }

    private static AdInfo parse(JSONObject json) throws JSONException {
        List<AdList> units = new ArrayList<>();
        JSONArray unitArray = json.optJSONArray("adUnits");
        for (int i = 0; unitArray != null && i < unitArray.length(); i++) {
            JSONObject unit = unitArray.getJSONObject(i);
            List<SourceVO> sources = new ArrayList<>();
            JSONArray sourceArray = unit.optJSONArray("adSource");
            for (int j = 0; sourceArray != null && j < sourceArray.length(); j++) {
                JSONObject item = sourceArray.getJSONObject(j);
                SourceVO source = new SourceVO();
                source.setSource(item.optString("source"));
                source.setId(item.optString("id"));
                source.setRate(item.optInt("rate"));
                source.setShowAfterTimeOut(item.optBoolean("showAfterTimeOut"));
                sources.add(source);
            }
            units.add(new AdList(unit.optString("type"), unit.optString("adUnitId"), unit.optBoolean("enable"),
                    unit.optString("countrys"), sources, unit.optBoolean("openLogs"), unit.optString("style")));
        }
        return new AdInfo(json.optString("status"), json.optString("amazon"), units);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
