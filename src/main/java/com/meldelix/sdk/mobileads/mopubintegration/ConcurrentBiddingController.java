package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.os.Handler;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;

import java.util.ArrayList;
import java.util.List;

/*
This class loads Amazon and RADX prebids concurrently instead of one network after the other.

The controller loads the bids of the enabled prebid networks in parallel. It keeps track of when
prebid requests complete, either successfully or not, and, when more than one network is enabled,
of when they time out.

When all of the prebid requests are complete (either with a valid bid or not) the computed keywords from
all the bids are handed to the delegate, which submits the request to MoPub.
 */
public class ConcurrentBiddingController {
    private static final String RADX = "radx";
    private static final String AMAZON = "amazon";

    private static final String AMAZON_SLOT_KEY  = "amznslots:";
    private static final String RADX_BID_PRICE_KEY = "hb_pb:";

    private static final long DEFAULT_TIMEOUT_MS = 1200;

    private static final String FAILURE_CAUSE_TIMEOUT = "timeout";
    private static final String FAILURE_CAUSE_NO_BIDS = "no_bids";

    private Context mContext;
    private long mTimeoutMs;
    private Runnable mLoadAdRunnable;
    private ConcurrentBiddingControllerDelegate mDelegate;

    /**
     * This counts the prebid networks still outstanding. initialize() sets it to one per enabled
     * network, and each finished request lowers it by one. When it reaches 0, the ad loads.
     */
    private volatile int mPrebidsCounter = 0;
    private volatile boolean isLoadingAd;
    private volatile boolean areMultiBiddingNetworksEnabled;
    private volatile List<String> mLoadedPrebidKeywords;

    private long mLoadBidsStartTimeMs;
    private String mActiveBiddingNetworks;

    public ConcurrentBiddingController(Context context, ConcurrentBiddingControllerDelegate delegate,
                                       long timeoutMs) {
        this(context, delegate);
        mTimeoutMs = timeoutMs;
    }

    public ConcurrentBiddingController(Context context, ConcurrentBiddingControllerDelegate delegate) {
        mLoadAdRunnable = null;
        mContext = context;
        mDelegate = delegate;

        isLoadingAd = false;
        mTimeoutMs = DEFAULT_TIMEOUT_MS;
    }

    /**
     * This must run before any bid request starts, because a network may report back at once. Its
     * callback would then find the counter and keyword list unset.
     */
    private void initialize() {
        // The delegate builds a fresh view here, so the prebid keywords are later joined onto
        // clean ZADE targeting.
        mDelegate.initializeAd();
        List<String> biddingNetworks = new ArrayList<>();
        mLoadedPrebidKeywords = new ArrayList<>();
        mLoadBidsStartTimeMs = System.currentTimeMillis();
        mPrebidsCounter = 0;
        if (RadxHelper.isRadxEnabled()) {
            biddingNetworks.add(RADX);
            mPrebidsCounter++;
        }
        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            biddingNetworks.add(AMAZON);
            mPrebidsCounter++;
        }

        mActiveBiddingNetworks = MoPubUtils.joinKeywords(biddingNetworks);

        // if there is just one network enabled we use its keywords without further combination,
        // while if we've got multiple ones, keywords will be a combination of theirs
        areMultiBiddingNetworksEnabled = mPrebidsCounter > 1;

        // A timeout is only scheduled when both networks are enabled. With a single network, the
        // ad waits for that network's own result.
        if (areMultiBiddingNetworksEnabled) {
            scheduleAdLoad();
            // Example: RADX and Amazon both enabled gives counter 2 and a 1200 ms default timeout.
            MeldelixAdsTracker.trackCCBLoadBids(mDelegate.getAdSlotTypeString(), mDelegate.getZadeImpressionId(), mActiveBiddingNetworks);
        }
    }

    public void loadBids() {
        if (!RadxHelper.isRadxEnabled() && !MeldelixAdsManager.isAmazonPrebidEnabled()) {
            return;
        }

        // Calls on a controller whose networks are all disabled return before this point, so no ad
        // load is triggered.
        initialize();

        if (RadxHelper.isRadxEnabled()) {
            loadBidsForRadx();
        }

        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            loadBidsForAmazon();
        }
    }

    private void loadBidsForRadx() {
        boolean isRadxLoading = mDelegate.loadBidsForRadx();
        // If RADX did not start a request, it counts as finished with no keywords. This keeps the
        // counter able to reach 0.
        if (!isRadxLoading) {
            loadAdIfReady(null);
        }
    }

    private void loadBidsForAmazon() {
        mDelegate.loadBidsForAmazon(new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
            @Override
            public void onResult(String result) {
                loadAdIfReady(result);
            }
        });
    }

    // returns keywords entirely for RADX and Amazon, this is important for taxonomy reporting
    private String keywordsForTaxonomy(String keywords) {
        List<String> amazonAndRadxKeywords = new ArrayList<String>();

        // for Amazon only the slots pair is taken
        String amazonSlots = MoPubUtils.extractKeywordPairFromString(keywords, AMAZON_SLOT_KEY);
        if (!MoPubUtils.isEmpty(amazonSlots)) {
            amazonAndRadxKeywords.add(amazonSlots);
        }

        // The Amazon slot pair comes from the combined prebid keywords, while the RADX bid price
        // is read from the delegate's current keywords.
        String bidPricePair = MoPubUtils.extractKeywordPairFromString(mDelegate.getKeywords(), RADX_BID_PRICE_KEY);
        if (!MoPubUtils.isEmpty(bidPricePair)) {
            amazonAndRadxKeywords.add(bidPricePair);
        }

        return MoPubUtils.joinKeywords(amazonAndRadxKeywords);
    }

    private String getFailureCause(boolean didTimeout) {
        return didTimeout ? FAILURE_CAUSE_TIMEOUT : FAILURE_CAUSE_NO_BIDS;
    }

    private void reportEventsBeforeLoadingAd(boolean didTimeout, String keywords) {
        // Tracking events are only sent for multi-network loads, matching the trackCCBLoadBids
        // call in initialize().
        if (!areMultiBiddingNetworksEnabled) return;

        long timeSpentMs = System.currentTimeMillis() - mLoadBidsStartTimeMs;

        String amazonAndRadxKeywords = keywordsForTaxonomy(keywords);

        // if there are any keywords we report them, otherwise we report the failure
        if (!MoPubUtils.isEmpty(amazonAndRadxKeywords)) {
            MeldelixAdsTracker.trackCCBLoadedBids(amazonAndRadxKeywords, mDelegate.getAdSlotTypeString(),
                    mDelegate.getZadeImpressionId(), timeSpentMs, mActiveBiddingNetworks);
            return;
        }

        MeldelixAdsTracker.trackCCBFailedLoadBids(mDelegate.getAdSlotTypeString(), mDelegate.getZadeImpressionId(), timeSpentMs, getFailureCause(didTimeout));
    }

    /**
     * Results arriving after the ad has started loading, for example after the timeout, are
     * dropped and do not touch the counter.
     */
    synchronized public void loadAdIfReady(String keywords) {
        if (isLoadingAd) return;

        if (!MoPubUtils.isEmpty(keywords)) {
            mLoadedPrebidKeywords.add(keywords);
        }

        // Example: with counter 2, an Amazon result of "amznslots:..." leaves 1. The RADX
        // completion then brings it to 0 and loads the ad with the Amazon keywords.
        mPrebidsCounter--;
        if (mPrebidsCounter == 0) {
            loadAd(false);
        }
    }

    // loads the ad only once, either when all bids are in or on timeout
    private void loadAd(boolean didTimeout) {
        // Check and set under the lock, because the timeout runs on the main looper while bid
        // results may arrive on other threads. isLoadingAd is never cleared, so each controller
        // loads at most one ad.
        synchronized (this) {
            // we cannot load an ad while one is already loading
            if (isLoadingAd) return;

            isLoadingAd = true;
        }

        // On timeout, only the keywords collected so far are used.
        String combinedKeywords = MoPubUtils.joinKeywords(mLoadedPrebidKeywords);
        reportEventsBeforeLoadingAd(didTimeout, combinedKeywords);

        mDelegate.loadAdForConcurrentBidding(combinedKeywords);
    }

    private void scheduleAdLoad() {
        Handler handler = new Handler(mContext.getMainLooper());
        if (mLoadAdRunnable != null) {
            handler.removeCallbacks(mLoadAdRunnable);
            mLoadAdRunnable = null;
        }
        mLoadAdRunnable = new Runnable() {
            @Override
            public void run() {
                loadAd(true);
            }
        };
        // The timeout is never cancelled when all bids arrive. If it fires late, loadAd(true)
        // returns at the isLoadingAd check.
        handler.postDelayed(mLoadAdRunnable, mTimeoutMs);
    }

    long getTimeoutMs() {
        return mTimeoutMs;
    }
}
