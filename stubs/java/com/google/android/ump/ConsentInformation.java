/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served by Maven
 * Central): called members only. There is no consent server: an info update always succeeds and
 * treats the user as one whose consent is required (with a privacy options entry), and the consent
 * form counts as answered once it is dismissed. The state is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public interface ConsentInformation {
    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** The consent state behind [UserMessagingPlatform], kept in the app's preferences as the SDK keeps it. */
    final class State implements ConsentInformation {
        private static final String KEY_INFO_UPDATED = "info_updated";
        private static final String KEY_CONSENT_GIVEN = "consent_given";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final SharedPreferences prefs;

        State(Context context) {
            this.prefs = context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
        }

        @Override
        public boolean canRequestAds() {
            return prefs.getBoolean(KEY_CONSENT_GIVEN, false);
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return prefs.getBoolean(KEY_INFO_UPDATED, false)
                    ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            mainHandler.post(() -> {
                prefs.edit().putBoolean(KEY_INFO_UPDATED, true).apply();
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        void dismissForm(ConsentForm.OnConsentFormDismissedListener listener) {
            mainHandler.post(() -> {
                if (!prefs.getBoolean(KEY_INFO_UPDATED, false)) {
                    listener.onConsentFormDismissed(new FormError(1, "Consent information has not been requested."));
                    return;
                }
                prefs.edit().putBoolean(KEY_CONSENT_GIVEN, true).apply();
                listener.onConsentFormDismissed(null);
            });
        }
    }
}
