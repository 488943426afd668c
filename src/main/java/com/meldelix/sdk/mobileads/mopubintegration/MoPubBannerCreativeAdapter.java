package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * A MoPub banner creative adapter implementation.
 * 
 */
public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {
    private static final String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();

    /**
     * Set only by loadAd(Context). initializeAd() and internalLoadAd() build the view with it, so
     * they depend on loadAd having run first.
     */
    private Context mContext;
    private MoPubView mMoPubBannerView; // contains the m-banner ad
    /**
     * Chosen from the constructor's height. Each new view and each reuse reload apply it.
     */
    private MoPubView.MoPubAdSize mMaxMoPubAdSize;
    /**
     * Taken from the loaded view's refresh interval, and 0 until the first banner loads.
     */
    private int mRotationInterval = 0;
    private ConcurrentBiddingController mConcurrentBiddingController;

    /**
     * Creates a new instance of the MoPubBannerCreativeAdapter.
     * @param ad
     * @param delegate
     * @param reportingService
     * @param targetingParameters
     * @param width
     * @param height
     */
    MoPubBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportingService,
                               AdTargetingParameters targetingParameters, int width, int height) {
        super(ad, delegate, reportingService, targetingParameters);

        // determine the max MoPub ad size to use.
        mMaxMoPubAdSize = MoPubView.MoPubAdSize.valueOf(height);
    }

    @Override
    public void initializeAd() {
        initializeMoPubBannerView();
    }

    private void initializeMoPubBannerView() {
        // Every initialization replaces the view. This drops keywords and state from an earlier
        // load, including appended prebid keywords.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }

        mMoPubBannerView = new MoPubView(mContext);
        // The delegate receives the view before the listener, ad unit and keywords are set on it.
        mDelegate.onCreatedView(mMoPubBannerView, this);
        mMoPubBannerView.setBannerAdListener(this);
        mMoPubBannerView.setAdUnitId(mContent.getVic());
        // With autorefresh off, the view only reloads through calls from this adapter.
        mMoPubBannerView.setAutorefreshEnabled(false);
        mMoPubBannerView.setAdSize(mMaxMoPubAdSize);
        mMoPubBannerView.setKeywords(getZadeTargetingKeywords());
    }

    @Override
    public void cancelLoadAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.cancelLoadAd();
        }
    }

    private void internalLoadAd() {
        initializeMoPubBannerView();
        mMoPubBannerView.loadAd();
    }

    /**
     * Loads the ad using the specified context.
     * @param context
     */
    @Override
    public void loadAd(Context context) {
        mContext = context;
        // Prebidding takes precedence over Nimbus. When either prebid network is enabled, the
        // Nimbus path is not used.
        if (RadxHelper.isRadxEnabled() || MeldelixAdsManager.isAmazonPrebidEnabled()) {
            // A new controller per load, so its one-time load latch starts clear. It uses the
            // default timeout and calls initializeAd() itself before requesting bids.
            mConcurrentBiddingController = new ConcurrentBiddingController(mContext, this);
            mConcurrentBiddingController.loadBids();
        } else if (MeldelixAdsManager.isNimbusEnabled) {
            initializeMoPubBannerView();
            try {
                // The Nimbus loader receives the already configured view and makes the request
                // itself. This adapter does not call loadAd on the view in this branch.
                Class<?> clazz = Class.forName(mNimbusDynamicPriceClass);
                NimbusAdLoader loader = (NimbusAdLoader) clazz.newInstance();
                loader.loadBannerAd(context, mMoPubBannerView);
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Nimbus banner dynamic price loadAd error message = " + e.getMessage());
                // The request never reached the view, so the delegate is told here as on a failed load.
                if (mDelegate != null) {
                    mDelegate.onFailedToLoadAd(this, e.getMessage());
                }
            }
        } else {
            internalLoadAd();
        }
    }

    @Override
    public void showAd(AdContainer container) {
        mContainer = container;

        // show the ad
        if (mMoPubBannerView != null) {
            mContainer.showAd(mMoPubBannerView);

            // report that the ad is now visible
            onAdVisible();
        }
    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.resetCancelFlag();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // report that ad loaded
        AdLog.i(LOG_TAG, "onBannerLoaded");

        // Stored for getRotationInterval().
        mRotationInterval = banner.getRefreshInterval();

        // report that the ad has loaded
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // log it
        AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);

        // report it
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        // report that the ad was clicked
        AdLog.i(LOG_TAG, "onBannerClicked");

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerExpanded");
        mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerCollapsed");
        mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    /**
     * Called when the ad is being reused; reloads the banner view.
     */
    @Override
    public void onReusedAd(LineItem ad) {
        AdLog.i(LOG_TAG, "onReusedAd");

        if (mMoPubBannerView != null) {
            // Reloads the existing view with its current keywords instead of building a new one.
            mMoPubBannerView.loadAd(mMaxMoPubAdSize);
        }
    }

    @Override
    public void loadAdForConcurrentBidding(String keywords) {
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        if (mMoPubBannerView == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mMoPubBannerView is null");
            return;
        }

        // keywords is dereferenced here, so it must not be null. An empty string leaves the view's
        // ZADE keywords as they are.
        if (!keywords.isEmpty()) {
            // Prebid keywords go after the failover and targeting keywords already set on the
            // view.
            String keywordsWithFailoverAndBid = MoPubUtils.joinKeywords(mMoPubBannerView.getKeywords(), keywords);
            mMoPubBannerView.setKeywords(keywordsWithFailoverAndBid);
        }

        mMoPubBannerView.loadAd();
    }

    @Override
    public void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback cancellable) {
        MeldelixMoPubAmazonPrebidFetcher fetcher = new MeldelixMoPubAmazonPrebidFetcher(getAdSlotType(),
                getVic(), getRequestId());
        fetcher.performPrebidAdLoad(cancellable);
    }

    @Override
    public boolean loadBidsForRadx() {
        return RadxHelper.fetchRadxBids(mContext, this);
    }

    @Override
    public void loadAdForRadx(boolean didFailToLoad) {
        // Success and failure both count as one finished RADX request. No keywords are passed,
        // because the controller reads the RADX bid price from getKeywords().
        if (mConcurrentBiddingController != null) {
            mConcurrentBiddingController.loadAdIfReady(null);
        }
    }

    /**
     * Destroys any stored references.
     */
    @Override
    public void destroyAd() {
        // destroy the banner view
        if (mMoPubBannerView != null) {
            // After destroy the listener is cleared, so no banner callbacks reach this adapter,
            // and later getters see a null view.
            mMoPubBannerView.destroy();

            // null out the banner
            mMoPubBannerView.setBannerAdListener(null);
            mMoPubBannerView = null;
        }

        // forward on
        super.destroyAd();
    }

    /**
     * Gets the loaded creative content.
     * @return
     */
    @Override
    public View getContent() {
        return mMoPubBannerView;
    }

    private String getAdGroupIdFromImpData() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getAdGroupId();
        }

        return null;
    }

    /**
     * Returns the [optional] ad group id for this creative adapter
     *
     * @return the ad group id for this creative adapter, or null if not available.
     */
    @Override
    public String getAdGroupId() {
        // check which value is not null
        String agid = getAdGroupIdFromImpData();
        // Prefers the impression data's ad group id and falls back to the view's own id when that
        // is null or empty. The view must exist here, since it is dereferenced.
        if (TextUtils.isEmpty(agid)) {
            agid = mMoPubBannerView.getAdGroupId();
        }

        // return
        return agid;
    }

    /**
     * Gets the ad group name.
     */
    @Override
    public String getAdGroupName() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getAdGroupName();
        }

        return null;
    }

    /**
     * Gets the ad unit format.
     */
    @Override
    public String getAdUnitFormat() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getAdUnitFormat();
        }

        return null;
    }

    @Override
    public String getCountry() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getCountry();
        }

        return null;
    }

    @Override
    public String getKeywords() {
        return mMoPubBannerView != null ? mMoPubBannerView.getKeywords() : null;
    }

    /**
     * Returns a reference to the native ad object.  In this case
     * this is the MoPub banner view.
     */
    public Object getAdObject() {
        return mMoPubBannerView;
    }

    /**
     * Returns the network name.
     */
    public String getNetworkName() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getNetworkName();
        }

        return null;
    }

    /**
     * Returns the network request ID.
     */
    @Override
    public String getNetworkRequestID() {
        return mMoPubBannerView.getRequestID();
    }

    /**
     * Returns the precision.
     * @return
     */
    public String getPrecision() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getPrecision();
        }

        return null;
    }

    /**
     * Returns the revenue money amount.
     */
    public Double getRevenue() {
        ImpressionData impData = MoPubAdHelper.getImpressionData(mMoPubBannerView);
        if (impData != null) {
            return impData.getPublisherRevenue();
        }

        return null;
    }

    /**
     * Returns the rotation interval.
     * @return
     */
    public int getRotationInterval() {
        return mRotationInterval;
    }

    /**
     * Gets the network type.
     */
    @Override
    public String getNetworkType() {
        // Overrides the base "MoPub" value with the view's base ad class name. This requires a
        // live view.
        return mMoPubBannerView.getBaseAdClassName();
    }

}
