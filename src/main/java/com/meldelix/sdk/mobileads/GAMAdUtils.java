/*
 * Reads the device's Android ID, turns it into an uppercase MD5 hex string and registers that
 * string as the only test device ID in the Google Mobile Ads request configuration. The public
 * method calls the ID hasher, which hashes the result of the ID lookup. Each helper returns null
 * on failure, and the caller checks for that before touching the ads configuration.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class GAMAdUtils {
    private static final String LOG_TAG = GAMAdUtils.class.getSimpleName();

    /**
     * Marks the device as a test device in Google Ad Manager.
     * @param context Android application context
     */
    public static void markDeviceAsTestDeviceInGAM(Context context) {
        // Null when the ID cannot be read or hashed; the emptiness check below then leaves the ads
        // configuration untouched.
        String deviceId = useMD5OnDeviceIdToGenerateGAMSupportedDeviceID(context);

        // For logging purposes, this shows the GAM device ID.
        if (!TextUtils.isEmpty(deviceId)) {
            AdLog.d(LOG_TAG, String.format("Device ID: %s", deviceId.toUpperCase()));
            List<String> testDeviceIds = List.of(deviceId);
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        } else {
            AdLog.d(LOG_TAG, "Device ID is empty or null");
        }
    }

    private static String useMD5OnDeviceIdToGenerateGAMSupportedDeviceID(Context context){
        String hash = GenerateMD5Hash(getDeviceId(context));
        // A null hash passes straight through, so toUpperCase is never called on null.
        return hash == null ? null : hash.toUpperCase();
    }

    private static String GenerateMD5Hash(String input) {
        if (!TextUtils.isEmpty(input)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] messageDigest = md.digest(input.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder();
                // OR-ing in 0x100 forces three hex digits before the first is cut off: byte 0x0A
                // gives "10a" and then "0a", and byte -1 gives "1ff" and then "ff".
                for (byte b : messageDigest) {
                    // Two lowercase hex digits per byte, zero-padded.
                    hexString.append(Integer.toHexString((0x000000FF & b) | 0x00000100).substring(1, 3));
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                AdLog.e(LOG_TAG, "MD5 algorithm not found.");
                return null;
            }
        }

        // Reached for null or empty input, so no digest is computed.
        return null;
    }

    private static String getDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            AdLog.e(LOG_TAG, "Failed to retrieve device ID.", ex);
        }

        return null;
    }
}
