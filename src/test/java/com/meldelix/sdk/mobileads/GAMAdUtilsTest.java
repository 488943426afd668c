/*
 * Checks how markDeviceAsTestDeviceInGAM turns the secure ANDROID_ID into a test device id. A set
 * id yields one request configuration, logged under MobileAds. A null id logs an error under
 * GAMAdUtils and configures nothing.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GAMAdUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void androidIdHashedAndUppercasedBecomesTestDevice() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");

        GAMAdUtils.markDeviceAsTestDeviceInGAM(context);

        // MD5("abc") holds the byte 0x01, which must keep its leading zero.
        assertEquals("setRequestConfiguration: testDeviceIds=[900150983CD24FB0D6963F7D28E17F72]",
                ShadowLog.getLogsForTag("MobileAds").get(0).msg);
    }

    @Test
    public void noAndroidIdSetsNoTestDevice() {
        // The expected message covers both an empty and a null id; only null is exercised here.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);

        GAMAdUtils.markDeviceAsTestDeviceInGAM(context);

        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty());
        assertEquals("Device ID is empty or null", ShadowLog.getLogsForTag("GAMAdUtils").get(0).msg);
    }
}
