package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixMoPubILRDBucket;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Base creative adapter for MoPub ads.
 */
public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter implements ConcurrentBiddingControllerDelegate {
    private static final String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();

    /**
     * Loaded by name with Class.forName in the banner adapter, so this class is not needed at
     * compile time. If it cannot be loaded or cast, the banner logs the error and no ad request is
     * made.
     */
    protected final String mNimbusDynamicPriceClass;
    private static final String AD_NETWORK_TYPE_MOPUB = "MoPub";

    /**
     * Creates a new instance of the BaseMoPubCreativeAdapter
     * @param ad
     * @param delegate
     * @param reportingService
     * @param targetingParameters
     */
    /* package */ BaseMoPubCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate,
                                           AdReportService reportingService, AdTargetingParameters targetingParameters) {
        super(ad, delegate, reportingService, null);
        mNimbusDynamicPriceClass = "com.mopub.MeldelixNimbusAdLoader";
    }

    BaseMoPubCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate,
                             AdReportService reportingService, AdTargetingParameters targetingParameters,
                             AdConfiguration adConfiguration) {
        super(ad, delegate, reportingService, null, adConfiguration);
        mNimbusDynamicPriceClass = "com.mopub.MeldelixNimbusAdLoader";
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
    public void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback cancellable) {
        // This method will be overriden by banner creative adapter
    }

    @Override
    public boolean loadBidsForRadx() {
        // This method will be overriden by banner creative adapter
        return false;
    }

    public void loadAdForRadx(boolean didFailToLoad) {
        // This method will be overriden by banner creative adapter
    }

    @Override
    public void loadAdForConcurrentBidding(String keywords) {
        // This method will be overriden by banner creative adapter
    }

    @Override
    public int getClientId() {
        // Without an ad configuration, the numeric ids below fall back to 0 and the string ids to
        // null.
        return (mAdConfgiuration == null) ? 0 : mAdConfgiuration.getClientId();
    }

    public String getZid() {
        return (mAdConfgiuration == null) ? null : mAdConfgiuration.getZid();
    }

    public String getPlayerId() {
        return (mAdConfgiuration == null) ? null : mAdConfgiuration.getPlayerId();
    }

    public int getSnid() {
        return (mAdConfgiuration == null) ? 0 : mAdConfgiuration.getSnid();
    }

    public String getAppId() {
        return (mAdConfgiuration == null) ? null : mAdConfgiuration.getAppId();
    }

    /**
     * Returns the [optional] ad group id for this creative adapter
     * @return the ad group id for this creative adapter, or an empty string if not available.
     */
    @Override
    public String getAdGroupId() {
        return "";
    }

    /**
     * Returns a reference to the native ad object, or null if there is none.
     */
    public Object getAdObject() {
        return null;
    }

    /**
     * Validates the ad, requiring the VIC id, which for MoPub is the ad unit id.
     */
    @Override
    public AdValidation validateAd() {
        // The base checks run first. A failed base result is returned unchanged, so its error
        // message is kept.
        AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }

        // get a handle to the content
        String vic = mContent.getVic();
        if (validation.isValid() && (TextUtils.isEmpty(vic))) {
            validation.errorMessage = "mopub ad unit id is missing";
        }

        return validation;
    }

    /**
     * Built from getKeywords(), which returns null here and is overridden by the banner adapter to
     * return the view's keywords.
     */
    public Map getKeywordsMap(boolean isLive) {
        return MoPubUtils.convertMoPubKeywordsToMap(getKeywords());
    }

    @Override
    public String getKeywords() {
        return null;
    }

    /**
     * Perform an explicit click on this creative adapter. MoPub have disabled this functionality,
     * hence making this call a no op.
     */
    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
        }
    }

    /**
     * Returns the creative id, or null if not available.
     * @return
     */
    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public void initializeAd() {

    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdVisible() {

    }

    /**
     * Gets the network type.
     */
    @Override
    public String getNetworkType() {
        return AD_NETWORK_TYPE_MOPUB;
    }

    /**
     * Gets the slot type as string.
     */
    @Override
    public String getAdSlotTypeString() {
        return mAd.getAdSlotType().getKey();
    }

    /**
     * Gets the impression id that came from the Zade creative for this line item
     *
     * @return
     */
    @Override
    public String getZadeImpressionId() {
        return mAd.getImpressionId();
    }

    /**
     * Returns the targeting keywords string from the ZADE backend response.
     * @return The ZADE targeting keywords string.
     */
    protected String getZadeTargetingKeywords() {
        // Null means the view gets no ZADE keywords: either no third-party targeting came back, or
        // it has no MoPub entry.
        ThirdPartyTargeting targeting = mAd.getThirdPartyTargeting();
        if (targeting == null) return null;

        MoPubTargetingItem moPubTargeting = targeting.get(MediatorType.MOPUB.toString(), MoPubTargetingItem.class);
        if (moPubTargeting == null) return null;

        // The ILRD bucket keywords are only appended when a MoPub targeting entry exists.
        // Otherwise the early returns above skip them.
        return MoPubUtils.joinKeywords(moPubTargeting.getKeywords(), getMeldelixILRDBucketKeywords());
    }

    /**
     * Returns MoPub Meldelix ILRD keywords, if feature is enabled in current mode
     * @return
     */
    protected String getMeldelixILRDBucketKeywords() {
        // Returns null when bucketing is off or the slot type is not banner, interstitial or
        // rewarded.
        if (MeldelixAdsManager.isILRDBucketingEnabled()) {
            MeldelixMoPubILRDBucket moPubBucket = MeldelixAdsManager.getMeldelixMoPubILRDBucket();
            switch (getAdSlotType()) {
                case Banner:
                    return moPubBucket.getBannerKeywords();
                case Interstitial:
                    return moPubBucket.getInterstitialKeywords();
                case Rewarded:
                    return moPubBucket.getRewardedKeywords();
                default:
                    return null;
            }
        }
        return null;
    }
}
