/*
 * Adapts AppLovin MAX ad callbacks to the SDK's creative adapter and reporting contract.
 * Subclasses pass MaxAd objects to onAdLoaded and onAdRevenuePaid, which fill shared fields (ad
 * unit id, network name, placement, revenue, precision). The reporting getters read those fields,
 * so they return null or 0.0 until one of those callbacks has run. Clicks go to the delegate and
 * then to the report service. An optional Amazon prebid fetcher is loaded by reflection, and its
 * outcome reaches overridable success and failure hooks; targeting keywords are normalised so the
 * bid floor is serialised first.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.AmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.AppLovinMediator;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.NetworkResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAppLovinCreativeAdapter extends BaseCreativeAdapter implements MaxAdRevenueListener {
    protected static final String APPLOVIN_PREFIX = "A";
    private static final String AD_NETWORK_TYPE_APPLOVIN = "AppLovin";
    protected static final String AMAZON_AD_RESPONSE = "amazon_ad_response";
    protected static final String AMAZON_AD_ERROR = "amazon_ad_error";
    protected static final String CUSTOM_TARGETING_KEY = "custom_targeting";
    protected static final String ADAPTIVE_BANNER_WIDTH = "adaptive_banner_width";
    private static final String LOG_TAG = BaseAppLovinCreativeAdapter.class.getSimpleName();
    protected static final int MAX_ERROR_CODE_NO_FILL = 204;
    /**
     * Loaded by name in loadBidsForAmazon; if the class is not on the classpath, the prebid step
     * reports failure with a null payload.
     */
    private static final String APPLOVIN_AMAZON_PREBID_FETCHER = "com.meldelix.sdk.mobileads.amazon.MeldelixAppLovinAmazonPrebidFetcher";
    protected static final String ENABLE_ADAPTIVE_BANNER_NAME = "adaptive_banner";
    private static final String BID_FLOOR_NAME = "BidFloor";


    /**
     * Flags for subclasses; AtomicBoolean allows a check and a set in one compareAndSet step.
     */
    protected final AtomicBoolean mPostbidLoaded = new AtomicBoolean(false);
    protected final AtomicBoolean mAdShown = new AtomicBoolean(false);

    private Double mPrice;
    protected String mPostbidAdUnitId;
    /**
     * Zero means no postbid attempt was recorded, which calculatePostbidLoadTime turns into -1.
     */
    protected long mPostbidAttemptStartTime;
    protected final Object mPostbidLock = new Object();

    // MaxAdRevenueListener information
    protected double mRevenue;
    /**
     * Not assigned in this class, so getLoadedAdRevenue returns 0.0 unless a subclass sets it.
     */
    protected double mLoadedAdRevenue;
    private String mRevenuePrecision;
    protected String mNetworkName;
    protected String mAdUnitId;
    private String mNetworkPlacement;
    /**
     * Not assigned here; it is handed to the reflected Amazon fetcher constructor, so subclasses
     * set it before calling loadBidsForAmazon.
     */
    protected Context mContext;


    private String mNetworkRequestId;
    protected final AppLovinBidFloorParameters mBidFloorParameters;
    private String mNetworkLineItemId;
    private String mNetworkLineItemName;
    private String mAuctionId;

    /**
     * BaseAppLovinCreativeAdapter constructor.
     *
     * @param lineItem      Line item from server.
     * @param delegate      Creative adapter delegate receiving callbacks.
     * @param reportService Ad report service.
     */
    BaseAppLovinCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration, AppLovinBidFloorParameters bidFloorParameters) {
        super(lineItem, delegate, reportService, null, adConfiguration);
        mBidFloorParameters = bidFloorParameters;

        // The adapter registers itself with the bid floor parameters only when the SDK-wide switch
        // is on; otherwise mBidFloorParameters is only stored.
        if (MeldelixAdsManager.isBidFloorParametersEnabled()) {
            mBidFloorParameters.setPrescribedBidFloor(this);
        }
    }

    /**
     * Explicit click trigger. Not supported for AppLovin adapters.
     */
    @Override
    public void doExplicitClick() {
        // Nothing is reported or forwarded to the delegate, so explicit clicks leave no trace
        // beyond this optional log.
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by AppLovin creative adapters");
        }
    }

    @Override
    public void onAdVisible() {
    }

    @Override
    public void onAdHidden() {

    }

    @Override
    public AdValidation validateAd() {
        // The base checks run first, and a failed result is returned unchanged, so the AppLovin
        // check below only adds to an otherwise passing result.
        AdValidation validation = super.validateAd();

        if (!validation.isValid()) {
            return validation;
        }

        // A null or empty ad unit id from getVic records this message on the result.
        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "AppLovin ad unit is missing";
            return validation;
        }

        return validation;
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    @Override
    public String getNetworkType() {
        // The network name is null until onAdLoaded or onAdRevenuePaid runs, so early calls give
        // just "AppLovin" plus the reporting type, e.g. "AppLovin" with the default empty type.
        if(getNetworkName() == null) {
            return AD_NETWORK_TYPE_APPLOVIN + getReportingAdType();
        } else {
            // With name "Ad Net" and type "Banner", the buffer holds "AAd NetBanner" before
            // StringUtils.removeSpaceInString is applied.
            StringBuffer sbNetworkType = new StringBuffer(APPLOVIN_PREFIX);
            sbNetworkType.append(getNetworkName())
                    .append(getReportingAdType());
            return StringUtils.removeSpaceInString((sbNetworkType.toString()));
        }
    }

    @Override
    public String getAdGroupId() {
        return mAdUnitId;
    }

    @Override
    public String getAdGroupName() {
        return mNetworkPlacement;
    }

    @Override
    public String getPrecision() {
        return mRevenuePrecision;
    }

    @Override
    public String getCountry() {
        // Read from AppLovinMediator statically, so it is the same for every adapter rather than
        // taken from the loaded ad.
        return AppLovinMediator.getCountryCode();
    }

    @Override
    public String getNetworkName() {
        return mNetworkName;
    }

    @Override
    public String getEosNetworkName() {
        return getNetworkName();
    }

    /**
     * Returns the same ad unit id as getAdGroupId; mNetworkLineItemId is not read here.
     */
    @Override
    public String getNetworkLineItemId() {
        return mAdUnitId;
    }

    /**
     * Returns the same placement as getAdGroupName.
     */
    @Override
    public String getNetworkLineItemName() {
        return mNetworkPlacement;
    }

    @Override
    public Double getRevenue() {
        // The primitive field is boxed, so this never returns null; it is 0.0 before any load or
        // revenue callback.
        return mRevenue;
    }

    @Override
    public Double getLoadedAdRevenue() {
        return mLoadedAdRevenue;
    }

    @Override
    public Double getPublisherRevenue() {
        return getRevenue();
    }

    /**
     * Intentionally does nothing here, so revenue fields keep their values until the next callback
     * overwrites them.
     */
    @Override
    public void clearRevenueData() {
    }

    /**
     * MaxAdRevenueListener AppLovin callback to record revenue data
     *
     * @param ad - MaxAd object includes revenue data
     */
    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Overwrites the values onAdLoaded stored; precision is only ever set here.
        this.mRevenue = ad.getRevenue();
        this.mRevenuePrecision = ad.getRevenuePrecision();
        this.mNetworkName = ad.getNetworkName();
        this.mAdUnitId = ad.getAdUnitId();
        this.mNetworkPlacement = ad.getNetworkPlacement();


        // The delegate is told that impression-level revenue data arrived, keyed by the SDK ad's
        // impression id, only when both a delegate and an ad exist.
        if(mDelegate != null && mAd != null) {
            mDelegate.onReceivedIlrd(mAd.getImpressionId());
        }
    }

    /**
     * Records the ad unit, network and revenue data of a loaded ad.
     *
     * @param ad - MaxAd object includes revenue data
     */
    protected void onAdLoaded(final MaxAd ad) {
        // Unlike onAdRevenuePaid this leaves mRevenuePrecision untouched, so getPrecision stays
        // null until revenue is paid.
        mAdUnitId = ad.getAdUnitId();
        mNetworkName = ad.getNetworkName();
        mNetworkPlacement = ad.getNetworkPlacement();
        mRevenue = ad.getRevenue();
    }

    protected void onAdClick(final String adUnitId) {
        // Inform Delegate
        logDebug(LOG_TAG, "Ad clicked for ad unit id: " + adUnitId);

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        // Reported even when there is no delegate; mAd is passed as is.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    /**
     * Specify the ad type for reporting.
     *
     * @return An AppLovin ad type.
     */
    protected String getReportingAdType() {
        // Empty by default, which makes getNetworkType produce "AppLovin" or the prefixed name
        // with no ad type suffix; subclasses override it.
        return "";
    }

    /**
     * Logs a debug message.
     */
    protected void logDebug(String tag, String message) {
        logDebug(tag, message, null);
    }

    protected void logDebug(String tag, String message, Object scope) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);

        // Only a non-null scope adds the ad unit id and the scope's hash code, which tells
        // separate ad instances apart in logs.
        if (scope != null) {
            sb.append(", adUnitId: ").append(getVic()).append(", ad hashCode: ").append(scope.hashCode());
        }

        AdLog.d(tag, sb.toString());
    }

    /**
     * log error
     */
    protected void logError(String tag, String message) {
        String errorString = getVic() + ", " + message;
        AdLog.e(tag, errorString);
    }

    protected void subscribeIlrd() {}

    protected void unsubscribeIlrd() {}

    protected void setLocalExtraParameters() {
        // First-party keywords for the APPLOVIN mediator type go in as one map under the
        // custom_targeting key.
        setLocalExtraParameter(CUSTOM_TARGETING_KEY, getFirstPartyTargetingKeywords(MediatorType.APPLOVIN.toString()));
    }

    protected abstract void setExtraParameters();

    protected abstract void setLocalExtraParameter(String key, Map<String, String> value);

    protected abstract void setExtraParameter(String key, String value);

    protected void loadBidsForAmazon() {
        // Each path that does not reach the fetcher reports failure with a null payload instead of
        // a response object.
        Class clazz = ReflectionClass.load(APPLOVIN_AMAZON_PREBID_FETCHER);
        if (clazz == null) {
            loadedBidsForAmazonFailed(null);
            return;
        }

        try {
            // The reflected class needs a constructor taking exactly (AdSlotType, String, String,
            // Context); arguments go in as slot type, ad unit id, request id, context.
            ReflectionConstructor reflectionConstructor = new ReflectionConstructor(clazz, LineItem.AdSlotType.class, String.class, String.class, Context.class);
            Object obj = reflectionConstructor.invoke(getAdSlotType(), getVic(), getRequestId(), mContext);
            // An object that does not implement AmazonPrebidFetcher is treated like a missing
            // class.
            if (!(obj instanceof AmazonPrebidFetcher)) {
                loadedBidsForAmazonFailed(null);
                return;
            }

            AmazonPrebidFetcher fetcher = (AmazonPrebidFetcher) obj;
            // The callbacks forward to this adapter's hooks; exceptions thrown later inside them
            // are not caught by the surrounding try.
            fetcher.performPrebidAdLoad(new AmazonPrebidFetcher.FetcherCallback() {
                @Override
                public void onSuccess(Object json) {
                    BaseAppLovinCreativeAdapter.this.loadedBidsForAmazonSuccess(json);
                }

                @Override
                public void onFailed(Object json) {
                    BaseAppLovinCreativeAdapter.this.loadedBidsForAmazonFailed(json);
                }
            });
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Exception " + e);
            loadedBidsForAmazonFailed(null);
            return;
        }
    }

    /**
     * No-op hooks; subclasses override them to consume the Amazon bid response or error.
     */
    protected void loadedBidsForAmazonSuccess(Object json) {}
    protected void loadedBidsForAmazonFailed(Object json) {}

    /**
     * Subclasses decide whether a postbid attempt follows the primary load.
     */
    protected abstract boolean shouldPostbid();

    /**
     * Helper to convert AppLovin's error response to detailed error response object
     * @param ad AppLovin return ad object
     * @param error AppLovin return error object
     * @return detailed error response object
     */
    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAppLovinObjects(MaxAd ad, MaxError error) {
        // An error takes precedence: its numeric code becomes a string and its waterfall is used.
        // With no error, the code and message are null and the ad's waterfall is used. With
        // neither, an empty details object is returned.
        AdLifeCycleCallbackDetails adLifeCycleCallbackDetails;
        MaxAdWaterfallInfo adWaterfallInfo = null;

        if (error != null) {
            adLifeCycleCallbackDetails =  new AdLifeCycleCallbackDetails(String.valueOf(error.getCode()), error.getMessage());
            adWaterfallInfo = error.getWaterfall();
        } else {
            adLifeCycleCallbackDetails = new AdLifeCycleCallbackDetails(null, null);
            if (ad != null) {
                adWaterfallInfo = ad.getWaterfall();
            }
        }

        // create/add NetworkResponse details
        if (adWaterfallInfo == null) {
            return adLifeCycleCallbackDetails;
        }


        // Null entries and entries without a mediated network name are skipped. Exceptions are
        // caught per entry, so one bad response does not drop the rest of the list.
        for (final MaxNetworkResponseInfo network : adWaterfallInfo.getNetworkResponses()) {
            if (network == null) {
                continue;
            }

            try {
                // get network name
                String networkName = null;
                if (network.getMediatedNetwork() != null) {
                    networkName = network.getMediatedNetwork().getName();
                }

                if (TextUtils.isEmpty(networkName)) {
                    AdLog.w(LOG_TAG, String.format("MaxNetworkResponseInfo has no network: %s", network.toString()));
                    continue;
                }

                // get adLoadState result
                String adLoadResult = null;
                if (network.getAdLoadState() != null) {
                    adLoadResult = network.getAdLoadState().toString();
                }

                // get credentials
                String credentials = null;
                if (network.getCredentials() != null) {
                    credentials = network.getCredentials().toString();
                }

                // get latency
                long latency = network.getLatencyMillis();

                // get network error
                String networkError = null;
                if (network.getError() !=null) {
                    networkError = network.getError().getMessage();
                }

                NetworkResponse networkResponse =
                        new NetworkResponse(networkName, adLoadResult, credentials, latency, networkError);

                adLifeCycleCallbackDetails.addNetworkResponse(networkResponse);
            } catch (Exception e) {
                AdLog.w(LOG_TAG, String.format("Failed to add MAX network response info to network response list: %s Exception %s", network.toString(), e));
            }
        }

        return adLifeCycleCallbackDetails;
    }

    /**
     * Returns the same instance given to the constructor, not a copy.
     */
    protected AppLovinBidFloorParameters getAppLovinBidFloorParameters() {
        return mBidFloorParameters;
    }

    @Override
    public String getTargetingKeywordsString() {
        // Make sure Bid Floor is at the first position.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        String bidFloor = mTargetingKeywords.get(BID_FLOOR_NAME);
        if (bidFloor != null) {
            map.put(BID_FLOOR_NAME, bidFloor);
        }

        Set<Map.Entry<String, String>> targetingKeywords = mTargetingKeywords.entrySet();
        for (Map.Entry<String,String> e: targetingKeywords) {
            // BidFloor is skipped here because it was already inserted first; re-adding it would
            // not move it but would be redundant.
            if (!(e.getKey().equals(BID_FLOOR_NAME))) {
                map.put(e.getKey(), e.getValue());
            }
        }

        return StringUtils.serializeMap(map);
    }

    /**
     * Only an exact, case-sensitive match is replaced; every other key passes through unchanged.
     */
    protected static String replaceKeyIfNecessary(String key) {
        // jC7Fp is an alias of the BidFloor targeting keyword.
        if (key.equals("jC7Fp")) {
            return BID_FLOOR_NAME;
        }

        return key;
    }

    @Override
    public void addTargetingKeyword(String key, String value) {
        // Normalising before storing lets a value added under the alias be found by
        // getTargetingKeywordsString's BidFloor lookup.
        super.addTargetingKeyword(replaceKeyIfNecessary(key), value);
    }

    protected long calculatePostbidLoadTime() {
        // Elapsed milliseconds since the postbid attempt began, e.g. start 1000 and now 1450 gives
        // 450; a zero start gives -1.
        return mPostbidAttemptStartTime == 0 ? -1 : System.currentTimeMillis() - mPostbidAttemptStartTime;
    }
}
