/*
 * Starts the Fyber Inneractive SDK once for the current Unity activity and passes GDPR consent to
 * it, but only once MoPub holds a known consent status. init guards against repeat starts with a
 * static flag. setGdprConsent reads MoPub's PersonalInfoManager, its consent status and the
 * UNKNOWN constant through three wrapper methods. Each wrapper logs the access and, when DexBridge
 * reports the MoPub SDK enabled, times it with StartTimeStats.
 */
package com.miterix.api.ads.mediations;

import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class FyberUtil {
    /**
     * Log tag, used only for the missing-manager message in setGdprConsent.
     */
    private static final String TAG = "Fyber";

    /**
     * Shared by every caller of init; it becomes true only after initialize has returned without
     * throwing.
     */
    private static boolean isInited = false;

    static {
        Logger.d("Miterix|SafeDK: Execution> Lcom/miterix/api/ads/mediations/FyberUtil;-><clinit>()V");
        // The empty static hook runs, and is timed, only when the com.miterix SDK is enabled.
        if (DexBridge.isSDKEnabled("com.miterix")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.miterix", "Lcom/miterix/api/ads/mediations/FyberUtil;-><clinit>()V");
            safedk_FyberUtil_clinit_c059357d71fe2097998bd3def5dfe18c();
            instance.stopMeasure("Lcom/miterix/api/ads/mediations/FyberUtil;-><clinit>()V");
        }
    }

    /**
     * The appId is handed straight to initialize with UnityPlayer.currentActivity as context. Any
     * exception is printed and swallowed, so callers get no failure signal and isInited stays
     * false.
     */
    public static void init(String appId) {
        if (isInited) {
            return;
        }
        try {
            InneractiveAdManager.initialize(UnityPlayer.currentActivity, appId);
            // Set only when initialize returns, so a failed start is retried by a later call.
            isInited = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a manager exists and its status differs from UNKNOWN. For example,
     * status UNKNOWN with consent true leaves Fyber untold, while a status other than UNKNOWN
     * forwards true.
     */
    public static void setGdprConsent(boolean consent) {
        PersonalInfoManager manager = safedk_MoPub_getPersonalInformationManager_8e1ec155c872d802c9f4a3644d6ec5a0();
        // The manager is null when the wrapper finds the MoPub SDK disabled, or when MoPub itself
        // returns null.
        if (manager == null) {
            Log.d(TAG, "PersonalInfoManager is null. Please check the implementation.");
            return;
        }

        // This is a reference comparison of the two ConsentStatus values that the wrappers return.
        if (safedk_PersonalInfoManager_getPersonalInfoConsentStatus_a6346a10f0124d469c85f69ec16fcb82(manager)
                != safedk_getSField_ConsentStatus_UNKNOWN_3a54d88200ea549b204007262902d64c()) {
            InneractiveAdManager.setGdprConsent(consent);
        }
    }

    /**
     * The body is empty; the static block calls it only inside its measured window.
     */
    static void safedk_FyberUtil_clinit_c059357d71fe2097998bd3def5dfe18c() {}

    // Measured call wrapper; returns null when the MoPub SDK is disabled.
    public static PersonalInfoManager safedk_MoPub_getPersonalInformationManager_8e1ec155c872d802c9f4a3644d6ec5a0() {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
        instance.stopMeasure("Lcom/mopub/common/MoPub;->getPersonalInformationManager()Lcom/mopub/common/privacy/PersonalInfoManager;");
        return personalInformationManager;
    }

    /**
     * When MoPub is disabled, the method returns a DexBridge-generated placeholder and never calls
     * the manager.
     */
    public static ConsentStatus safedk_PersonalInfoManager_getPersonalInfoConsentStatus_a6346a10f0124d469c85f69ec16fcb82(PersonalInfoManager manager) {
        Logger.d("MoPub|SafeDK: Call> Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (ConsentStatus) DexBridge.generateEmptyObject("Lcom/mopub/common/privacy/ConsentStatus;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        ConsentStatus personalInfoConsentStatus = manager.getPersonalInfoConsentStatus();
        instance.stopMeasure("Lcom/mopub/common/privacy/PersonalInfoManager;->getPersonalInfoConsentStatus()Lcom/mopub/common/privacy/ConsentStatus;");
        return personalInfoConsentStatus;
    }

    /**
     * It has the same disabled-SDK fallback as the status wrapper, so both sides of the comparison
     * in setGdprConsent come from DexBridge in that case.
     */
    public static ConsentStatus safedk_getSField_ConsentStatus_UNKNOWN_3a54d88200ea549b204007262902d64c() {
        Logger.d("MoPub|SafeDK: SField> Lcom/mopub/common/privacy/ConsentStatus;->UNKNOWN:Lcom/mopub/common/privacy/ConsentStatus;");
        if (!DexBridge.isSDKEnabled("com.mopub")) {
            return (ConsentStatus) DexBridge.generateEmptyObject("Lcom/mopub/common/privacy/ConsentStatus;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.mopub",
                "Lcom/mopub/common/privacy/ConsentStatus;->UNKNOWN:Lcom/mopub/common/privacy/ConsentStatus;");
        // The enum constant is read between startMeasure and stopMeasure so that the access is
        // timed under the com.mopub key.
        ConsentStatus status = ConsentStatus.UNKNOWN;
        instance.stopMeasure("Lcom/mopub/common/privacy/ConsentStatus;->UNKNOWN:Lcom/mopub/common/privacy/ConsentStatus;");
        return status;
    }
}
