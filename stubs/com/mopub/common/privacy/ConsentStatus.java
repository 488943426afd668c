// Stand-in for MoPub's consent status (com.mopub.common.privacy), an ad service that is not
// rebuilt: unknown until consent is granted or revoked.
package com.mopub.common.privacy;

public enum ConsentStatus {
    UNKNOWN,
    GRANTED,
    REVOKED
}
