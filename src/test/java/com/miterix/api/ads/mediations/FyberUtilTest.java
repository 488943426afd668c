/*
 * Checks FyberUtil's init and consent forwarding against the InneractiveAdManager log. init runs
 * once per process and passes the engine's current activity as context. Consent is passed on only
 * after the MoPub consent status leaves UNKNOWN.
 */
package com.miterix.api.ads.mediations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldevo.farmest.UnityPlayerNativeActivity;
import com.mopub.common.MoPub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FyberUtilTest {

    @Test
    public void initStartsFyberOnceWithEngineActivity() {
        // Setting up the game screen makes it the engine's current activity, which init is
        // expected to pass as context.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

        FyberUtil.init("app-1");
        // The second call must be ignored, so only app-1 is logged.
        FyberUtil.init("app-2");

        List<ShadowLog.LogItem> fyber = ShadowLog.getLogsForTag("InneractiveAdManager");
        assertEquals(1, fyber.size());
        assertEquals("initialize: appId=app-1, context=" + UnityPlayerNativeActivity.class.getName(), fyber.get(0).msg);
    }

    @Test
    public void gdprConsentIsPassedOnlyOnceMoPubStatusIsKnown() {
        FyberUtil.setGdprConsent(true);
        assertTrue(ShadowLog.getLogsForTag("InneractiveAdManager").isEmpty());

        MoPub.getPersonalInformationManager().grantConsent();
        FyberUtil.setGdprConsent(false);

        assertEquals("setGdprConsent: false", ShadowLog.getLogsForTag("InneractiveAdManager").get(0).msg);
    }
}
