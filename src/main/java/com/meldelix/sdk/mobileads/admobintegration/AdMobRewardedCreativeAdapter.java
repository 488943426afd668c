/*
 * Loads and shows an AdMob rewarded ad for one line item, attaches server-side verification data
 * at show time and reports the earned reward to the delegate. loadAd requires a delegate, stores
 * the context and starts an asynchronous load. Its callback stores mRewardedAd, reports the load
 * and then attaches the paid-event and full-screen listeners. showDirectAd builds verification
 * options from the targeting string, reports their lengths, attaches them and shows the stored ad,
 * and the earned-reward listener grants credit. A dismissal, a failed show, a failed load with a
 * delegate present, or destroyAd clears mRewardedAd, and after that the getters return null and a
 * show only logs.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

public class AdMobRewardedCreativeAdapter extends BaseAdMobCreativeAdapter {

    private static final String LOG_TAG = AdMobRewardedCreativeAdapter.class.getSimpleName();

    /**
     * Non-null from a successful load until dismissal, a failed show or destroyAd; the getters,
     * showDirectAd and the callbacks all read it.
     */
    private RewardedAd mRewardedAd;
    private AdRequest mAdMobRequest;
    /**
     * Set only when loadAd passes its delegate check; showDirectAd casts it to Activity, so it
     * must be one.
     */
    private Context mContext;

    AdMobRewardedCreativeAdapter(LineItem line, CreativeAdapterDelegate callback, AdReportService adReportsService, AdConfiguration config) {
        // Unlike the interstitial, this passes the AdConfiguration on to the base class.
        super(line, callback, adReportsService, config);
    }

    @Override
    public String getNetworkType() {
        // With the mediation class name a.b.AdMobAdapter this gives AdMobAdapter:RWD; a null name
        // gives just :RWD.
        return mRewardedAd != null ? (super.getNetworkType(mRewardedAd.getResponseInfo().getMediationAdapterClassName()) + ":RWD") : null;
    }

    @Override
    public String getNetworkRequestID() {
        // The same response id serves as the request id when showDirectAd reports the lengths of
        // the verification options.
        return mRewardedAd != null ? mRewardedAd.getResponseInfo().getResponseId() : null;
    }

    /**
     * Saves the given context, which is later used to show the ad, and loads the rewarded ad.
     * Does nothing when there is no delegate.
     *
     * @param context The activity used to load and show the ad.
     */
    @Override
    public void loadAd(Context context) {
        if (mDelegate == null) {
            return;
        }

        AdLog.d(LOG_TAG, "loadAd");

        mContext = context;
        // Null publisher parameters give a plain request, or one with the non-personalized extras
        // when consent is No.
        mAdMobRequest = createAdMobRequest(null);
        RewardedAd.load(mContext,
                mContent.getVic(),
                mAdMobRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        AdLog.d(LOG_TAG, "onAdLoaded");
                        mRewardedAd = rewardedAd;

                        if (mDelegate != null) {
                            // The RewardedAd overload always returns null, so the load is reported
                            // without details; the delegate hears of the load before the listeners
                            // below are attached.
                            mDelegate.onLoadedAd(AdMobRewardedCreativeAdapter.this,
                                    createAdLifeCycleCallbackDetailsFromAdMobObjects(rewardedAd));
                        }

                        try {
                            // The lambda parameter shadows the base field that getRevenue reads,
                            // so the qualified this is needed to store it; for example, 1,200,000
                            // value micros gives a revenue of 1.2.
                            mRewardedAd.setOnPaidEventListener(mRevenueData -> {
                                AdMobRewardedCreativeAdapter.this.mRevenueData = mRevenueData;
                                AdLog.i(LOG_TAG, String.format(
                                        Locale.getDefault(),
                                        "Paid event of value %d microcents in currency %s of precision %s%n"
                                                + " occurred for ad unit %s from ad network %s.",
                                        mRevenueData.getValueMicros(),
                                        mRevenueData.getCurrencyCode(),
                                        mRevenueData.getPrecisionType(),
                                        mRewardedAd.getAdUnitId(),
                                        mRewardedAd.getResponseInfo().getMediationAdapterClassName()));

                                // The impression id comes from mAd, so both mAd and the delegate
                                // must be present.
                                if (mDelegate != null && mAd != null) {
                                    mDelegate.onReceivedIlrd(mAd.getImpressionId());
                                }
                            });
                        } catch (Throwable t) {
                            // Only logged, so the full-screen callback is still attached after a
                            // failure here.
                            AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + t.getMessage());
                        }

                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                AdMobRewardedCreativeAdapter.this.onAdClicked();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");

                                if (mDelegate != null) {
                                    mDelegate.onDisplayedDirectAd(AdMobRewardedCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent");
                                mRewardedAd = null;

                                if (mDelegate != null) {
                                    // The details carry the error code as text together with its
                                    // message; for example, code 1 becomes "1".
                                    mDelegate.onFailedToDisplayDirectAd(AdMobRewardedCreativeAdapter.this,
                                            createAdLifeCycleCallbackDetailsFromAdMobObjects(adError));
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                AdLog.d(LOG_TAG, "onAdImpression");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                                mRewardedAd = null;

                                if (mDelegate != null) {
                                    // The delegate is asked to close the adapter before it hears
                                    // that the ad closed; the ad is already cleared, so a new load
                                    // is needed before another show.
                                    mDelegate.onCreativeAdapterRequestClose(AdMobRewardedCreativeAdapter.this);
                                    mDelegate.onDirectAdClosed(AdMobRewardedCreativeAdapter.this);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String errorMessage = String.format(
                                Locale.getDefault(),
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorMessage);

                        // With no delegate the method returns here and leaves mRewardedAd as it
                        // was.
                        if (mDelegate == null) {
                            return;
                        }

                        mRewardedAd = null;
                        // LoadAdError is an AdError, so the AdError overload builds the details
                        // from its code and message.
                        mDelegate.onFailedToLoadAd(AdMobRewardedCreativeAdapter.this,
                                errorMessage,
                                createAdLifeCycleCallbackDetailsFromAdMobObjects(loadAdError));
                    }
                }
        );
    }

    @Override
    public void destroyAd() {
        if (mRewardedAd != null) {
            mRewardedAd = null;
            // Cleared only while an ad is held; after a dismissal the revenue data stays until
            // clearRevenueData.
            mRevenueData = null;
        }

        super.destroyAd();
    }

    @Override
    public void showDirectAd(String targetingParams) {
        String adUnitId = mContent.getVic();
        AdLog.d(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);

        if (mRewardedAd != null) {
            ServerSideVerificationOptions ssvOptions = createSSVOptions(targetingParams);
            // Only the lengths go to the report service; a null user id or custom data counts as
            // 0, and a user id of "abc" counts as 3.
            int userIdLength = ssvOptions.getUserId() == null ? 0 : ssvOptions.getUserId().length();
            int customDataLength = ssvOptions.getCustomData() == null ? 0 : ssvOptions.getCustomData().length();
            mReportService.reportSSVOptions(getNetworkRequestID(), userIdLength, customDataLength);

            // Attached before show, so these options go with this display.
            mRewardedAd.setServerSideVerificationOptions(ssvOptions);
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (mDelegate != null) {
                        // Credit is granted only in this listener; the dismissal callback itself
                        // calls no credit method.
                        mDelegate.onIncentivizedAdCredit();
                    }
                }
            });
        } else {
            AdLog.d(LOG_TAG, "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Creates the server-side verification options. The user id is the player id and the custom data
     * is built from the given string.
     *
     * @param initParamsAsString The string the custom data is created from.
     * @return A {@code ServerSideVerificationOptions} object based on the available parameters.
     */
    private ServerSideVerificationOptions createSSVOptions(String initParamsAsString) {
        String customData = createCustomData(initParamsAsString);
        String playerId = getPlayerId();
        AdLog.d(LOG_TAG, "createSSVOptions: customData=" + customData + " and playerId=" + playerId);

        return new ServerSideVerificationOptions.Builder()
                .setCustomData(customData)
                .setUserId(playerId)
                .build();
    }

    @Override
    public void showAd(AdContainer adContainer) {
        /// No-op
    }
}
