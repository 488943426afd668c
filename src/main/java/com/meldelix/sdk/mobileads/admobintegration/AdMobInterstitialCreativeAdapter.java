/*
 * Loads and shows an AdMob interstitial for one line item and passes its life-cycle events to the
 * delegate. loadAd stores the context, drops any earlier ad, builds a request with the base
 * class's consent handling and starts an asynchronous load. On success the callback stores the ad
 * in mInterstitialAd and attaches the paid-event and full-screen listeners before it reports the
 * load. showDirectAd shows that stored ad on the same context. A dismissal, a failed show, a
 * failed load or destroyAd clears mInterstitialAd, and while it is null the getters return null
 * and a show only logs.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

public class AdMobInterstitialCreativeAdapter extends BaseAdMobCreativeAdapter {

    private static final String LOG_TAG = AdMobInterstitialCreativeAdapter.class.getSimpleName();

    /**
     * Non-null only from a successful load until dismissal, a failed show, a failed load or
     * destroyAd; getNetworkType, getNetworkRequestID and showDirectAd all test it for null.
     */
    private InterstitialAd mInterstitialAd;
    private AdRequest mAdMobRequest;
    /**
     * Kept from loadAd for both the load and the later show; showDirectAd casts it to Activity, so
     * a context that is not an Activity makes the show throw ClassCastException.
     */
    private Context mContext;

    /**
     * Creates an AdMobInterstitialCreativeAdapter.
     *
     * @param line             The line item describing the ad.
     * @param callback         Delegate that receives the loading and display events.
     * @param adReportsService Instance that can be used to report ad events.
     */
    AdMobInterstitialCreativeAdapter(LineItem line, CreativeAdapterDelegate callback, AdReportService adReportsService) {
        super(line, callback, adReportsService);
    }

    @Override
    public String getNetworkType() {
        // The base helper keeps only the text after the last dot of the mediation adapter class
        // name, so a name a.b.AdMobAdapter gives AdMobAdapter:I12, and a null class name gives
        // just :I12.
        return mInterstitialAd != null ? (super.getNetworkType(mInterstitialAd.getResponseInfo().getMediationAdapterClassName()) + ":I12") : null;
    }

    @Override
    public String getNetworkRequestID() {
        return mInterstitialAd != null ? mInterstitialAd.getResponseInfo().getResponseId() : null;
    }

    /**
     * Saves the given context, which is later used to show the ad, and loads the interstitial.
     *
     * @param context The activity used to load and show the ad.
     */
    @Override
    public void loadAd(Context context) {
        AdLog.d(LOG_TAG, "loadAd");

        mContext = context;
        internalLoadAd();
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");

        // The earlier ad is dropped first, so the getters and showDirectAd see no ad while the new
        // load runs.
        initializeAdMobInterstitial();
        // Null means no publisher parameters; the base class returns a plain request, or one
        // carrying the non-personalized extras when the consent status is No.
        mAdMobRequest = createAdMobRequest(null);
        load();
    }

    private void load() {
        // Asynchronous: the line item's getVic() value is passed as the ad unit id, and one of the
        // two callbacks below later sets or clears mInterstitialAd.
        InterstitialAd.load(mContext,
                mContent.getVic(),
                mAdMobRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        try {
                            // The lambda parameter has the same name as the base field, so the
                            // qualified this is needed to store it where getRevenue and
                            // getPrecision read it; for example, 2,500,000 value micros gives a
                            // revenue of 2.5.
                            mInterstitialAd.setOnPaidEventListener(mRevenueData -> {
                                AdMobInterstitialCreativeAdapter.this.mRevenueData = mRevenueData;
                                AdLog.i(LOG_TAG, String.format(
                                        Locale.getDefault(),
                                        "Paid event of value %d microcents in currency %s of precision %s%n"
                                                + " occurred for ad unit %s from ad network %s.",
                                        mRevenueData.getValueMicros(),
                                        mRevenueData.getCurrencyCode(),
                                        mRevenueData.getPrecisionType(),
                                        mInterstitialAd.getAdUnitId(),
                                        mInterstitialAd.getResponseInfo().getMediationAdapterClassName()));

                                // Both must be present, because the impression id comes from mAd.
                                if (mDelegate != null && mAd != null) {
                                    mDelegate.onReceivedIlrd(mAd.getImpressionId());
                                }
                            });
                        } catch (Throwable t) {
                            // A failure to attach the paid listener is only logged, so the
                            // full-screen callback and the load report still go ahead.
                            AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + t.getMessage());
                        }

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                AdMobInterstitialCreativeAdapter.this.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                                // After this, showDirectAd only logs until loadAd runs again.
                                mInterstitialAd = null;

                                if (mDelegate != null) {
                                    mDelegate.onDirectAdClosed(AdMobInterstitialCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent, error code = " + adError.getCode());
                                mInterstitialAd = null;

                                if (mDelegate != null) {
                                    // No details object is passed here; the error code appears
                                    // only in the log line.
                                    mDelegate.onFailedToDisplayDirectAd(AdMobInterstitialCreativeAdapter.this, null);
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                AdLog.d(LOG_TAG, "onAdImpression");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");

                                if (mDelegate != null) {
                                    mDelegate.onDisplayedDirectAd(AdMobInterstitialCreativeAdapter.this);
                                }
                            }
                        });

                        AdLog.d(LOG_TAG, "onAdLoaded");

                        // Reported last, so every listener is already attached if the delegate
                        // reacts by showing the ad at once.
                        if (mDelegate != null) {
                            mDelegate.onLoadedAd(AdMobInterstitialCreativeAdapter.this, null);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String errorMessage = String.format(
                                Locale.getDefault(),
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorMessage);
                        mInterstitialAd = null;

                        if (mDelegate != null) {
                            // The formatted text, for example "domain: X, code: 3, message: Y", is
                            // the only error information the delegate receives.
                            mDelegate.onFailedToLoadAd(AdMobInterstitialCreativeAdapter.this, errorMessage, null);
                        }
                    }
                }
        );
    }

    /**
     * Drops any previously loaded interstitial before a new load.
     */
    private void initializeAdMobInterstitial() {
        AdLog.d(LOG_TAG, "initializeAdMobInterstitial");

        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
    }

    @Override
    public void destroyAd() {
        if (mInterstitialAd != null) {
            // Revenue is cleared here only when an ad is still held; after a dismissal the ad is
            // already null, so the revenue data stays until clearRevenueData.
            mInterstitialAd = null;

            mRevenueData = null;
        }

        super.destroyAd();
    }

    @Override
    public void showDirectAd(String version) {
        AdLog.d(LOG_TAG, "showDirectAd");

        if (mInterstitialAd != null) {
            mInterstitialAd.show((Activity) mContext);
        } else {
            AdLog.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * The interstitial is shown full screen through showDirectAd, and isDirect returns true, so
     * the container path does nothing.
     */
    @Override
    public void showAd(AdContainer adContainer) {
        /// No-op
    }
}
