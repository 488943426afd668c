/*
 * Reaches the Radx bidding classes only through reflection, by class name, so this code runs
 * whether or not they are present. isRadxEnabled loads the fetcher class into a static field, and
 * fetchRadxBids needs that field, so it must run first. fetchRadxBids looks up the config id for
 * the adapter's vic, records a shared start time, checks the ad type, and hands a client context
 * plus a dynamic-proxy callback to the fetcher's fetchDemand. When the callback reports back, the
 * adapter is told to load, and makeTrackCall reports the outcome with the time since that start
 * and the size, bidder and price read from the adapter's keywords.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.common.util.Reflection;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeObjectUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

/**
 * Helper to fetch Radx bids
 */
public class RadxHelper {

    private static final String LOG_TAG = RadxHelper.class.getSimpleName();

    // Number of arguments for RadxFetcherForMoPubCallback.onComplete
    private static final int NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE = 4;
    /**
     * Each name is resolved at runtime with ReflectionClass.load, and a null result is treated as
     * the class being absent.
     */
    private static final String RADX_CLIENT_CONTEXT_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxClientContext";
    private static final String RADX_FETCHER_FOR_MOPUB_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPub";
    private static final String RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME = "com.meldelix.sdk.mobileads.radx.RadxFetcherForMoPubCallback";
    private static final String RADX_CONFIG_DATA_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxConfigData";
    private static final String RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME = "isEnabled";
    private static final String RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME = "fetchDemand";
    private static final String RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME = "getRadxConfigId";

    // Keywords keys for the ad format size, winning bid price and bidder name
    protected static final String KW_AD_FORMAT_SIZE_KEY = "hb_size";
    /**
     * The value under this key is read as a number and divided by 1000 in getILRDWinningBidPrice
     * before it is tracked.
     */
    protected static final String KW_BID_PRICE_KEY = "price";
    protected static final String KW_BIDDER_NAME_KEY = "hb_bidder";

    /**
     * Start time of the most recent bid fetch, shared by all fetches.
     */
    private static long bidFetchingStartTime;

    /**
     * The {@link Class} for {@code RADX_FETCHER_FOR_MOPUB_CLASS_NAME}, loaded by
     * {@link #invokeIsRadxEnabled()} and used when fetching demand.
     *
     * @see #invokeIsRadxEnabled()
     * @see RadxHelper#isRadxEnabled()
     */
    private static Class radxFetcherForMoPubClass;

    /**
     * Returns null when there is no API token, and fetchDemand then receives a null context.
     * Reflection exceptions propagate, and fetchRadxBidsHelper catches them as a failed fetch.
     */
    static Object createRadxClientContext(Context context, String impressionId) throws Exception {
        Object radxClientCtx = null;
        ApiToken apiToken = ZapAnonymousAuthorization.getApiToken();
        if(apiToken != null)
        {
            String meldelixUserId = ZapAnonymousAuthorization.getPlayerId(context);
            Class<?> radxComposeClientCxtClass = ReflectionClass.load(RADX_CLIENT_CONTEXT_CLASS_NAME);
            radxClientCtx = radxComposeClientCxtClass.getConstructor(
                    Integer.class, String.class, String.class, String.class, String.class)
                    .newInstance(apiToken.getSnid(), apiToken.getAppId(), apiToken.getAuthToken(), meldelixUserId, impressionId);
        }
        return radxClientCtx;
    }

    /*
     * Checks whether the ad unit is a Radx configured ad unit and, if so, starts fetching Radx bids for it.
     */
    public static boolean fetchRadxBids(Context context, BaseMoPubCreativeAdapter adapter)
    {
        // A null or empty id, whether the config class or method is missing or the vic has no Radx
        // config, ends here without any tracking events.
        String radxConfigId = getRadxConfigId(adapter.getVic());
        if(TextUtils.isEmpty(radxConfigId))
        {
            AdLog.d(LOG_TAG, "Not a Radx ad unit.");
            return false;
        }
        // Set before the first tracking call so every later outcome measures from here. The field
        // is static, so a second fetch overwrites the start time of one still running.
        bidFetchingStartTime = System.currentTimeMillis();
        String impressionId = adapter.getZadeImpressionId();
        MeldelixAdsTracker.trackRadxLoadBidStarted(radxConfigId, impressionId);

        // Verify that the ad object is supported by the Radx fetcher.
        if (!isSupportedAdType(adapter.getAdObject())) {
            // The load-started event was already sent, so the failure event is tracked to pair
            // with it.
            makeFailedTrackCall(adapter, "Failed to fetch bids for unsupported ad type.", null);
            return false;
        }

        return fetchRadxBidsHelper(context, adapter, impressionId);
    }

    private static boolean fetchRadxBidsHelper(Context context, BaseMoPubCreativeAdapter adapter, String impressionId)
    {
        // Set only by invokeIsRadxEnabled. If isRadxEnabled never ran or failed to load the class,
        // this returns false after only a log, with no failure event.
        if (radxFetcherForMoPubClass == null) {
            AdLog.e(LOG_TAG, "radxFetcherForMoPubClass is null, failed to perform Radx fetch demand.");
            return false;
        }

        Class radxFetcherForMoPubCallbackClass = ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME);
        if (radxFetcherForMoPubCallbackClass == null) {
            makeFailedTrackCall(adapter, "Failed to load Radx class:" + RADX_FETCHER_FOR_MOPUB_CALLBACK_NAME + ".", null);
            return false;
        }

        try {
            Object radxClientContext = createRadxClientContext(context, impressionId);
            // Every call on the proxy goes to the handler, which is bound to this adapter. Using
            // the callback interface's own class loader lets the proxy implement that interface.
            Object radxFetcherCallback = Proxy.newProxyInstance(radxFetcherForMoPubCallbackClass.getClassLoader(), new Class[]{radxFetcherForMoPubCallbackClass}, new RadxFetcherForMoPubCallbackInvocationHandler(adapter));

            Object radxFetcher = radxFetcherForMoPubClass.getConstructor(Context.class, String.class).newInstance(context, adapter.getVic());
            // getMethod needs the exact parameter types, so fetchDemand must be declared as
            // (Object, Object, callback interface).
            radxFetcherForMoPubClass.getMethod(RADX_FETCHER_FOR_MOPUB_FETCH_DEMAND_METHOD_NAME, Object.class, Object.class, radxFetcherForMoPubCallbackClass).invoke(radxFetcher, adapter.getAdObject(), radxClientContext, radxFetcherCallback);

            // True means the fetch has started; its outcome arrives later through the proxy
            // callback.
            return true;
        } catch (Exception e) {
            makeFailedTrackCall(adapter, "Failed to perform Radx fetch demand.", e);
        }
        return false;
    }

    /**
     * Turns the fetcher's onComplete callback into an adapter load plus tracking events, reading
     * the arguments by position.
     */
    static class RadxFetcherForMoPubCallbackInvocationHandler implements InvocationHandler {
        private static final int SUCCESS_INDEX = 0;
        private static final int RADX_CONFIG_ID_INDEX = 1;
        private static final int FAILURE_CAUSE_INDEX = 2;
        private static final int PREBID_IMPRESSION_ID_INDEX = 3;

        private BaseMoPubCreativeAdapter adapter;

        public RadxFetcherForMoPubCallbackInvocationHandler(BaseMoPubCreativeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
            boolean success = false;
            String radxConfigId = null;
            String failureCause = null;
            String mopubImpressionId = null;
            // A call to any other method, or onComplete with a different argument count, skips the
            // adapter load and is tracked as a failure with this message.
            if(!method.getName().equals("onComplete") || args.length != NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE)
            {
                failureCause = "onComplete method not found or args.length != " + NUMBER_OF_ARGUMENTS_FOR_ON_COMPLETE;
                AdLog.e(LOG_TAG, failureCause);
            }
            else
            {
                // Arguments are read at fixed positions, with false or null passed as the
                // defaults.
                success = ZadeObjectUtils.getBoolean(args[SUCCESS_INDEX], false);
                radxConfigId = ZadeObjectUtils.getString(args[RADX_CONFIG_ID_INDEX], null);
                failureCause = ZadeObjectUtils.getString(args[FAILURE_CAUSE_INDEX], null);
                mopubImpressionId = ZadeObjectUtils.getString(args[PREBID_IMPRESSION_ID_INDEX], null);
                // The adapter is told to load on failure as well as success, and this happens
                // before tracking, which then reads the adapter's keywords.
                adapter.loadAdForRadx(success);
            }

            makeTrackCall(adapter, success, radxConfigId, failureCause, mopubImpressionId);

            // Null is returned because the callback produces no value.
            return null;
        }
    }

    /**
     * Divides by 1000 and formats to four decimals. For example, "1500" gives 1.5 and so "1.5000",
     * and null or empty gives "0.0000". Text that is not a number throws NumberFormatException to
     * the caller.
     */
    protected static String getILRDWinningBidPrice(String winningBidCentPrice) {
        float winningBidPrice = 0f;
        if (winningBidCentPrice != null && !winningBidCentPrice.isEmpty()) {
            winningBidPrice = Float.parseFloat(winningBidCentPrice);
            winningBidPrice /= 1000;
        }
        // A fixed locale keeps the decimal separator a point whatever the device's locale.
        return String.format(Locale.US, "%.04f", winningBidPrice);
    }

    public static String getRadxConfigId(String vic)
    {
        String radxConfigId = null;

        Class<?> radxConfigDataClass = ReflectionClass.load(RADX_CONFIG_DATA_CLASS_NAME);
        if (radxConfigDataClass == null) {
            return null;
        }
        try {
            // Only NoSuchMethodException is caught here, and the vic is passed as the method's
            // single String argument.
            ReflectionMethod radxConfigDataGetRadxConfigId = new ReflectionMethod(radxConfigDataClass, RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, String.class);
            radxConfigId = radxConfigDataGetRadxConfigId.invokeString(null, null, vic);
        } catch (NoSuchMethodException e) {
            AdLog.e(LOG_TAG, "Failed to perform reflection on " + RADX_CONFIG_DATA_CLASS_NAME + "::" + RADX_CONFIG_DATA_GET_RADX_CONFIG_ID_METHOD_NAME, e);
        }

        return radxConfigId;
    }

    /**
     * Performs method invocation for {@code RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME} in the
     * {@link Class} for {@code RADX_FETCHER_FOR_MOPUB_CLASS_NAME}.
     * Loads the {@code RADX_FETCHER_FOR_MOPUB_CLASS_NAME} class and stores it for later use.
     *
     * @return Result from invoking {@code RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME} method in
     *         the loaded {@link Class} for {@code RADX_FETCHER_FOR_MOPUB_CLASS_NAME}, or null if
     *         the class could not be loaded.
     *
     * @throws Exception  If invoking {@code RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME} fails.
     */
    private static Object invokeIsRadxEnabled() throws Exception {
        // Reassigned on every call, so a failed load clears a class stored by an earlier call, and
        // later fetches then stop early.
        radxFetcherForMoPubClass = ReflectionClass.load(RADX_FETCHER_FOR_MOPUB_CLASS_NAME);
        if (radxFetcherForMoPubClass == null) {
            AdLog.i(LOG_TAG, "Failed to load Radx class:" + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + ".");
            return null;
        }

        // With a null instance and setStatic, this calls the no-argument static isEnabled on the
        // loaded class.
        return new Reflection.MethodBuilder(null, RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME)
                .setStatic(radxFetcherForMoPubClass)
                .setAccessible()
                .execute();
    }

    public static boolean isRadxEnabled() {
        try {
            Object enableObj = invokeIsRadxEnabled();
            // A null result, from a missing class, counts as disabled, as do any reflection
            // exceptions.
            return ZadeObjectUtils.getBoolean(enableObj, false);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to perform reflection on " + RADX_FETCHER_FOR_MOPUB_CLASS_NAME + "::" + RADX_FETCHER_FOR_MOPUB_IS_ENABLED_METHOD_NAME, e);
        }

        return false;
    }

    private static boolean isSupportedAdType(Object ad) {
        // A Map is accepted alongside MoPub banner views and interstitials.
        return ad instanceof MoPubView || ad instanceof MoPubInterstitial || ad instanceof Map;
    }

    private static void makeFailedTrackCall(BaseMoPubCreativeAdapter adapter, String msg, Exception e) {
        // Reports a failure with the message as the cause and no config id or prebid impression
        // id.
        AdLog.e(LOG_TAG, msg, e);
        makeTrackCall(adapter, false, null, msg, null);
    }

    private static void makeTrackCall(final BaseMoPubCreativeAdapter adapter, final boolean isSuccess, final String radxConfigId, final String failureCause, String prebidImpressionId) {
        long timeinMilli = System.currentTimeMillis();
        // Measured from the most recent fetch start, whichever fetch set it.
        long fetchingTime = timeinMilli - bidFetchingStartTime;

        // The adapter chooses which keywords to return based on the outcome, and the ad size is
        // read from them in both cases.
        final Map<String, String> keywordsMap = adapter.getKeywordsMap(isSuccess);
        String adSize = null;
        if (keywordsMap != null) {
            adSize = keywordsMap.get(KW_AD_FORMAT_SIZE_KEY);
        }
        String impressionId = adapter.getZadeImpressionId();
        // This event is sent for every outcome, ahead of the separate success or failure event.
        MeldelixAdsTracker.trackRadxLoadBid(radxConfigId, adSize, impressionId, prebidImpressionId);

        if (isSuccess) {
            String bidderName = null;
            if (keywordsMap != null) {
                bidderName = keywordsMap.get(KW_BIDDER_NAME_KEY);
            }
            String winningBidCentPrice = null;
            if (keywordsMap != null) {
                winningBidCentPrice = keywordsMap.get(KW_BID_PRICE_KEY);
            }
            String winningBidDollarPrice =null;
            if(keywordsMap != null) {
                // With a map but no price entry, this gives "0.0000", while with no map at all the
                // price stays null.
                winningBidDollarPrice = getILRDWinningBidPrice(winningBidCentPrice);
            }
            MeldelixAdsTracker.trackRadxLoadedBid(winningBidDollarPrice, adSize, impressionId, prebidImpressionId, fetchingTime, bidderName);
        } else {
            // The failure event carries the config id and cause, where the success event carries
            // price and bidder instead.
            MeldelixAdsTracker.trackRadxFailedLoadBid(radxConfigId, adSize, impressionId, prebidImpressionId, fetchingTime, failureCause);
        }
    }
}
