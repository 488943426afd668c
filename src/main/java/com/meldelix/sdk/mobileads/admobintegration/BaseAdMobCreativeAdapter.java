package com.meldelix.sdk.mobileads.admobintegration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared base for AdMob direct adapters. It covers request building with the consent flag, revenue
 * from paid events, network type naming and click reporting.
 */
public abstract class BaseAdMobCreativeAdapter extends BaseCreativeAdapter {

    private static final String LOG_TAG = BaseAdMobCreativeAdapter.class.getSimpleName();

    /**
     * The "npa" extra set to "1" asks AdMob for non-personalized ads.
     */
    private static final String NON_PERSONALIZED_ADS_KEY = "npa";
    private static final String NON_PERSONALIZED_ADS_ENABLED = "1";
    /**
     * Converts micros to currency units, e.g. 2_500_000 micros gives 2.5.
     */
    public static final int ONE_MILLION = 1_000_000;
    protected AdValue mRevenueData = null;

    private AdRequest mAdMobRequest;

    /**
     * Creates a BaseAdMobCreativeAdapter.
     *
     * @param line           The line item describing the ad.
     * @param callback       Delegate that receives the loading and display events.
     * @param reportsService Instance that can be used to report ad events.
     */
    BaseAdMobCreativeAdapter(LineItem line, CreativeAdapterDelegate callback, AdReportService reportsService) {
        super(line, callback, reportsService, null);
    }

    BaseAdMobCreativeAdapter(LineItem line, CreativeAdapterDelegate callback, AdReportService reportsService, AdConfiguration config) {
        super(line, callback, reportsService, null, config);
    }

    /**
     * Creates an AdRequest from AdMob's SDK, so that the final request to the SDK can be performed.
     * The publisher and ad targeting parameters are collected but not attached to the request.
     *
     * @param publisherParameters The parameters that are provided from the publisher.
     * @return A valid AdRequest object, carrying the non-personalized flag when consent was refused.
     */
    public AdRequest createAdMobRequest(Map<String, String> publisherParameters) {
        Map<String, String> parameters = new HashMap<>();
        if (!(publisherParameters == null || publisherParameters.isEmpty())) {
            parameters.putAll(publisherParameters);
        }

        if (mAd != null) {
            parameters.putAll(mAd.getTargetingParams(MediatorType.ADMOB.toString()));
        }

        // This order is required: forwardGDPRConsent may replace mAdMobRequest with a flagged
        // request, so it must run after the plain build and before the return.
        mAdMobRequest = new AdRequest.Builder().build();
        forwardGDPRConsent();
        return mAdMobRequest;
    }

    /**
     * Explicit clicks are not supported by the ADMOB adapters; this only logs.
     */
    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by ADMOB creative adapters");
        }
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    /**
     * Runs the validation of {@link com.meldelix.sdk.mobileads.BaseCreativeAdapter} first and, if that
     * passes, also requires an ad unit id.
     *
     * @return An AdValidation that represents the ad's validity.
     */
    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();

        if (!validation.isValid()) {
            return validation;
        }

        // The message is set on the validation object returned by the base check.
        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "ADMOB ad unit id is missing";
        }

        return validation;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    public String getNetworkType(String networkType) {
        // A null class name gives "", so the subclasses then return just the suffix, e.g. ":I12".
        if (networkType == null) {
            return "";
        }

        String[] classPathParts = networkType.split("\\.");
        // A name without dots comes back whole. A string made only of dots splits to an empty
        // array and is also returned unchanged.
        return classPathParts.length > 0 ? classPathParts[classPathParts.length - 1] : networkType;
    }

    @Override
    public Double getRevenue() {
        AdValue adValue = getRevenueData();
        // This is null until a paid event arrives, and again after clearRevenueData or destroyAd.
        return adValue != null ? adValue.getValueMicros() / (double) ONE_MILLION : null;
    }

    @Override
    public String getPrecision() {
        AdValue adValue = getRevenueData();
        if (adValue == null) {
            return null;
        }
        int precisionType = adValue.getPrecisionType();
        // Unmapped precision codes give "". null means only that no revenue data is held.
        switch (precisionType) {
            case AdValue.PrecisionType.ESTIMATED:
                return RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
            case AdValue.PrecisionType.PRECISE:
                return RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
            case AdValue.PrecisionType.UNKNOWN:
                return RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();
            default:
                return "";
        }
    }

    @Override
    public void clearRevenueData() {
        mRevenueData = null;
    }

    public AdValue getRevenueData() {
        return mRevenueData;
    }

    /**
     * Forward ADMOB of GDPR choice through AdRequests flags
     */
    private void forwardGDPRConsent() {
        // Only the status No adds the flag. Any other status leaves the plain request in place.
        if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No) {
            Bundle extras = new Bundle();
            extras.putString(NON_PERSONALIZED_ADS_KEY, NON_PERSONALIZED_ADS_ENABLED);
            mAdMobRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    @Override
    public void onAdHidden() {}

    @Override
    public void onAdVisible() {}

    /**
     * The following enum defines the different precision types that can be returned in the
     * callback for revenue data.
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        RevenuePrecisionType(String precisionType) {
            this.precisionType = precisionType;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }

    protected void onAdClicked() {
        AdLog.d(LOG_TAG, "onAdClicked");

        // The delegate is notified before the click reports. The reports read the current network
        // type and request id, which are null once the ad has been cleared.
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        if (mReportService != null) {
            mReportService.reportClick(mAd, null);
            mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
        }
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAdMobObjects(AdError adError) {
        // A null error gives null details.
        return adError == null ? null : new AdLifeCycleCallbackDetails(String.valueOf(adError.getCode()), adError.getMessage());
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAdMobObjects(RewardedAd rewardedAd) {
        /// No details are extracted for rewarded ads.
        return null;
    }
}
