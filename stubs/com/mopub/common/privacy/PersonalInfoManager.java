// Stand-in for MoPub's consent manager (com.mopub.common.privacy), an ad service that is not
// rebuilt: it keeps the consent status, UNKNOWN until grantConsent() or revokeConsent() is called,
// and logs each change.
package com.mopub.common.privacy;

import android.util.Log;

public class PersonalInfoManager {
    private static final String TAG = "PersonalInfoManager";

    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public ConsentStatus getPersonalInfoConsentStatus() {
        return status;
    }

    public void grantConsent() {
        status = ConsentStatus.GRANTED;
        Log.d(TAG, "grantConsent: " + status);
    }

    public void revokeConsent() {
        status = ConsentStatus.REVOKED;
        Log.d(TAG, "revokeConsent: " + status);
    }
}
