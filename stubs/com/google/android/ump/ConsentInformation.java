// Plain stand-in for the Google User Messaging Platform (UMP) consent SDK (not the real SDK).
package com.google.android.ump;

import android.app.Activity;

/** Answers that consent is not required, unless a test says otherwise (consentStatus). */
public class ConsentInformation {
    ConsentInformation() {
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * What the service answers for this device's user: 1, the real API's ConsentStatus.NOT_REQUIRED, unless a test
     * sets 2 (REQUIRED) or 3 (OBTAINED) for a user whom the consent rules cover.
     */
    public static int consentStatus = 1;

    public int getConsentStatus() {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public boolean canRequestAds() {
        return true;
    }

    /** The update succeeds at once. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
            OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
        onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
    }
}
