/* Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served by Maven Central): called members only. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation.State(context);
    }

    /** The form is shown only while consent is still missing; the dismissal records the answer. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        new ConsentInformation.State(activity).dismissForm(listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        new ConsentInformation.State(activity).dismissForm(listener);
    }
}
