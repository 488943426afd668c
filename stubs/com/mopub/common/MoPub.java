// Stand-in for the MoPub SDK's entry point (com.mopub.common.MoPub), an ad service that is not
// rebuilt: it hands out the one consent manager of the process.
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
