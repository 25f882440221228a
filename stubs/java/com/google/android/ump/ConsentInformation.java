/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served by Maven
 * Central): called members only. There is no consent server: an info update always succeeds and
 * treats the user as one whose consent is required (with a privacy options entry), and the consent
 * form counts as answered once it is dismissed. The state lives for the process.
 */
package com.google.android.ump;

import android.app.Activity;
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

    /** The process-wide consent state behind [UserMessagingPlatform]. */
    final class State implements ConsentInformation {
        static final State INSTANCE = new State();

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        volatile boolean infoUpdated;
        volatile boolean consentGiven;

        private State() {
        }

        @Override
        public boolean canRequestAds() {
            return consentGiven;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return infoUpdated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            mainHandler.post(() -> {
                infoUpdated = true;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        void dismissForm(ConsentForm.OnConsentFormDismissedListener listener) {
            mainHandler.post(() -> {
                if (!infoUpdated) {
                    listener.onConsentFormDismissed(new FormError(1, "Consent information has not been requested."));
                    return;
                }
                consentGiven = true;
                listener.onConsentFormDismissed(null);
            });
        }
    }
}
