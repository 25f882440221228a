/* Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served by Maven Central): called members only. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
