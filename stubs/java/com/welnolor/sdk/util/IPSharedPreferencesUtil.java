/* Stand-in for the welnolor ads SDK parts not in the tree (com.welnolor.sdk, not served by Maven Central): called members only. */
package com.welnolor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own small string store (load positions and the like). a/b are short names for put/get. */
public class IPSharedPreferencesUtil {
    private final SharedPreferences prefs;

    public IPSharedPreferencesUtil(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("adp_sdk", Context.MODE_PRIVATE);
    }

    public void a(String key, String value) {
        putString(key, value);
    }

    public String b(String key, String defValue) {
        return getString(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
