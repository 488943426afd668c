/*
 * Checks each of the seven per-network copies of isBlockedByZade, one in each mediation package.
 * Each copy must return false and log one warning under its network name as the tag. The names
 * passed in are the same tags that the warnings are read back by.
 */
package com.google.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZadeAdNetworkDisableSwitchUtilsTest {

    /** The disable switch is not built, so each copy warns and answers false. */
    @Test
    public void eachCopyAnswersFalseWithWarningWhileSwitchIsAbsent() {
        assertFalse(com.google.ads.mediation.chartboost.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("Chartboost"));
        assertFalse(com.google.ads.mediation.facebook.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("Facebook"));
        assertFalse(com.google.ads.mediation.fyber.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("Fyber"));
        assertFalse(com.google.ads.mediation.inmobi.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("InMobi"));
        assertFalse(com.google.ads.mediation.ironsource.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("IronSource"));
        assertFalse(com.google.ads.mediation.unity.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("Unity"));
        assertFalse(com.google.ads.mediation.vungle.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("Vungle"));

        for (String tag : new String[] {"Chartboost", "Facebook", "Fyber", "InMobi", "IronSource", "Unity", "Vungle"}) {
            // The expected message ends with the switch class's full name, so it changes if that
            // class is renamed or moved.
            assertEquals("Failed to check whether ZADE blocked initialization - com.meldelix.sdk.mobileads.GAMAdNetworkDisableSwitch",
                    ShadowLog.getLogsForTag(tag).get(0).msg);
        }
    }
}
