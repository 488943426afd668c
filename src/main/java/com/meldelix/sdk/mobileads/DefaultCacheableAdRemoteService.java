package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultCacheableAdRemoteService extends DefaultAdRemoteService {

    /**
     * Each status below is passed to onSelectAdsCacheRequestCompleted as the result of one
     * prefetch, and only CACHED means an entry was stored.
     */
    public static final String SELECT_CACHE_COMPLETED_RESULT_CACHED = "CACHED";
    public static final String SELECT_CACHE_COMPLETED_HAS_IMPERSSION_CAP = "HAS_IMPRESSION_CAP";
    public static final String SELECT_CACHE_COMPLETED_NO_RESULT = "NO_RESULT";
    public static final String SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM =
            "MORE_THAN_ONE_LINE_ITEM";
    public static final String SELECT_CACHE_COMPLETED_NON_THIRD_PARTY = "NON_THIRD_PARTY";
    public static final String SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND = "RESULT_NOT_FOUND";

    private static final String LOG_TAG = DefaultCacheableAdRemoteService.class.getSimpleName();

    /**
     * Slot name to the single prefetched result for that slot; an entry is removed when it is
     * read, so each cached result is served at most once.
     */
    protected final Map<String, SelectAdsResultCache> mSelectAdsCache =
            new ConcurrentHashMap<String, SelectAdsResultCache>();
    /**
     * Slot name to the start time of its in-flight prefetch; a key being present means a prefetch
     * is running and blocks another for that slot.
     */
    protected final Map<String, Long> mSelectAdsCacheRequestsInitialAttemptTime =
            new ConcurrentHashMap<String, Long>();

    public DefaultCacheableAdRemoteService(AuthProvider authProvider,
            AdConfiguration configuration, int accountId,
            AdTargetingParameters targetingParameters, String idfa) {
        super(authProvider, configuration, accountId, targetingParameters, idfa);
    }

    @Override
    public void selectAds(List<String> slotNames, String clientRequestId,
            AdTargetingParameters targetingParameters, int retryCount, SelectAdsListener listener) {

        // An empty or null slot list returns without calling the listener at all.
        if (null == slotNames || 0 == slotNames.size()) {
            AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            return;
        }

        // With the cache disabled, no prefetch is started either.
        if (!mConfiguration.isSelectAdsCacheEnabled()) {
            super.selectAds(slotNames, clientRequestId, targetingParameters, retryCount, listener);
        } else {
            // If this returns false, we don't have a fresh, cached result so
            // we need to perform a full request to the ad server.
            if (!handleSelectAdsCacheCheck(slotNames, clientRequestId, targetingParameters,
                    listener)) {
                super.selectAds(slotNames, clientRequestId, targetingParameters, retryCount,
                        listener);
            }

            // Runs after every cache-enabled call, whether it was served from cache or not, so an
            // entry consumed above is refetched for the next call.
            performSelectAdsCacheRequestIfNecessary(slotNames, clientRequestId,
                    targetingParameters, retryCount);
        }
    }

    /**
     * Perform the full select ads prefetch operation.  This will only prefetch
     * a single ad/result into the ad cache.  If you select more than one ad,
     * the cache will not be primed.
     */
    protected void performSelectAdsCacheRequestIfNecessary(List<String> slotNames,
            String clientRequestId, AdTargetingParameters targetingParameters, int retryCount) {
        if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
            return;
        }
        if (null == mAuthProvider.getUserSession()) {
            return;
        }
        // Multi-slot requests are never prefetched, which matches handleSelectAdsCacheCheck only
        // serving single-slot requests.
        if (1 != slotNames.size()) {
            return;
        }

        // If this is a blacklisted slot, bail
        String slot = slotNames.get(0);
        List<String> blacklist = mConfiguration.getSelectAdsCacheBlacklist();
        if (blacklist != null && blacklist.contains(slot)) {
            return;
        }

        // The check and the put happen under one lock so that two concurrent calls cannot both
        // start a prefetch for the same slot. The marker is cleared only in
        // onSelectAdsCacheRequestCompleted or onSelectAdsCacheRequestFailed, so every exit from
        // the listener below must reach one of them.
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            // Only one cache request per slot may be in flight; skip if one is already pending.
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slot)) {
                return;
            }
            mSelectAdsCacheRequestsInitialAttemptTime.put(slot, System.currentTimeMillis());
        }

        if (null != mReportService) {
            mReportService.reportSelectAdsCacheRequest(slotNames.get(0), clientRequestId);
        }

        // The configured timeout is in seconds and is multiplied as a long before the int cast,
        // e.g. 10 becomes 10000 ms.
        selectAdsInternal(slotNames, clientRequestId, targetingParameters, retryCount,
                (int) (mConfiguration.getSelectAdsCacheConnectionTimeout() * 1000L),
                true, 0, mConfiguration.getSelectAdsRetryMax(),
                new SelectAdsInternalListener() {
                    public void onSuccess(SelectAdsResult result, List<String> slotNames,
                            String clientRequestId, AdTargetingParameters targetingParameters,
                            long timeSinceLastUpdate, long timeSinceLastResume,
                            long initialAttemptTime, long connectionTimeoutMillis, int retryCount) {

                        // Measured from the initial attempt reported back for this request, so
                        // retries are included.
                        long duration = System.currentTimeMillis() - initialAttemptTime;
                        String slot = slotNames.get(0);

                        // If there's no ad result for this request, log it and return without
                        // caching the ad.
                        Map<String, AdSlotResult> allAds = result.getAds();
                        if (null == allAds || 0 == allAds.size()) {
                            onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                    retryCount, SELECT_CACHE_COMPLETED_NO_RESULT);
                            return;
                        }

                        AdSlotResult ad = allAds.get(slot);
                        if (null == ad) {
                            onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                    retryCount, SELECT_CACHE_COMPLETED_RESULT_NOT_FOUND);
                            return;
                        }

                        // Only results with exactly one line item are cached.
                        if (null == ad.ads || 1 != ad.ads.size()) {
                            onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                    retryCount, SELECT_CACHE_COMPLETED_MORE_THAN_ONE_LINE_ITEM);
                            return;
                        }

                        // Only third-party creatives are cached.
                        LineItem lineItem = ad.ads.get(0);
                        if (lineItem.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                            onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                    retryCount, SELECT_CACHE_COMPLETED_NON_THIRD_PARTY);
                            return;
                        }

                        // Line items with any impression or event cap are not cached.
                        long impCap = lineItem.getImpressionCap();
                        long evtCap = lineItem.getEventCap();
                        long evtDailyCap = lineItem.getEventDailyCap();
                        if (impCap > 0 || evtCap > 0 || evtDailyCap > 0) {
                            onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                    retryCount, SELECT_CACHE_COMPLETED_HAS_IMPERSSION_CAP);
                            return;
                        }

                        // Clear out the request id; the real one is set when the cached
                        // result is handed out.
                        ad.overrideRequestIdAndResetLineItems("");

                        // Add the result to the prefetch cache
                        mSelectAdsCache.put(slot,
                            new SelectAdsResultCache(System.currentTimeMillis(), ad));

                        onSelectAdsCacheRequestCompleted(slot, clientRequestId, duration,
                                retryCount, SELECT_CACHE_COMPLETED_RESULT_CACHED);
                    }

                    public void onFailure(SelectAdsResult result, List<String> slotNames,
                            String clientRequestId, AdTargetingParameters targetingParameters,
                            long timeSinceLastUpdate, long timeSinceLastResume,
                            long initialAttemptTime, long connectionTimeoutMillis, int retry,
                            AdEvent.FailedSelectAdsCause cause) {
                        long duration = System.currentTimeMillis() - initialAttemptTime;
                        onSelectAdsCacheRequestFailed(slotNames.get(0), clientRequestId,
                                duration, retry, cause.causeString);
                    }
                });
    }

    /**
     * For a single-slot request, removes the cached result for that slot, if any.
     *
     * If the removed result is fresh, true is returned and the result is propagated
     * back to the listener.  If the result is not found or not valid, false is returned and
     * the listener is not called.
     */
    protected boolean handleSelectAdsCacheCheck(List<String> slotNames,
            String clientRequestId, AdTargetingParameters targetingParameters,
            SelectAdsListener listener) {
        if (1 != slotNames.size()) {
            return false;
        }

        // Remove it on check - if freshness fails, we'll fall through to normal requests.
        String slot = slotNames.get(0);
        // Removing rather than reading means a stale entry is discarded too, and the caller falls
        // back to a full request.
        SelectAdsResultCache cache = mSelectAdsCache.remove(slot);
        if (null != cache) {
            long now = System.currentTimeMillis();
            long age = now - cache.getFetchedTime();
            // TTL is configured in seconds, e.g. 300 gives 300000 ms. An age equal to the TTL
            // still counts as fresh.
            long ttl = mConfiguration.getSelectAdsCacheTTL() * 1000L;
            if (age > ttl) {
                return false;
            }
        } else {
            return false;
        }

        // We found a fresh, cached result, propagate it back to the caller.
        if (null != listener) {
            AdSlotResult result = cache.getAdSlotResult();
            // The empty request id stored at prefetch time is replaced with the caller's id before
            // the result is handed out.
            result.overrideRequestIdAndResetLineItems(clientRequestId);
            List<AdSlotResult> adResults = new ArrayList<AdSlotResult>();
            adResults.add(result);
            listener.onSelectAdsComplete(clientRequestId, adResults);
        }

        // Recomputed here for the success report, and it reflects how old the cached result was
        // when served.
        long age = System.currentTimeMillis() - cache.getFetchedTime();
        AdLog.d(LOG_TAG, "selectAds succeeded with cache result for requestId: " + clientRequestId
                    + " targetingParamOverrides: " + targetingParameters + " and slotNames: "
                    + Arrays.toString(slotNames.toArray()));
        reportSelectAdsSuccess(slotNames, clientRequestId, 0, 0, 0, 0, age);
        return true;
    }

    protected void onSelectAdsCacheRequestCompleted(String slotName, String clientRequestId,
            long requestDuration, int retryCount, String result) {

        long initialAttemptTime = 0;
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            // Remove the slot from the list of in flight requests.
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
                // Clearing the in-flight marker lets the next selectAds start a new prefetch for
                // this slot.
                initialAttemptTime = mSelectAdsCacheRequestsInitialAttemptTime.remove(slotName);
            }
        }

        // Report success!
        if (null != mReportService) {
            // Report both the last request's duration and the time since the initial attempt.
            long fullRequestDuration = System.currentTimeMillis() - initialAttemptTime;
            mReportService.reportSelectAdsCacheRequestCompleted(slotName, clientRequestId,
                    requestDuration, fullRequestDuration, retryCount, result);
        }
    }

    protected void onSelectAdsCacheRequestFailed(String slotName, String clientRequestId,
            long requestDuration, int retryCount, String result) {

        long initialAttemptTime = 0;
        synchronized (mSelectAdsCacheRequestsInitialAttemptTime) {
            // See notes above in onSelectAdsCacheRequestCompleted()
            if (mSelectAdsCacheRequestsInitialAttemptTime.containsKey(slotName)) {
                initialAttemptTime = mSelectAdsCacheRequestsInitialAttemptTime.remove(slotName);
            }
        }

        // Report failure!
        if (null != mReportService) {
            long fullRequestDuration = System.currentTimeMillis() - initialAttemptTime;
            mReportService.reportSelectAdsCacheRequestFailed(slotName, clientRequestId,
                    requestDuration, fullRequestDuration, retryCount, result);
        }
    }


    /**
     * Pairs a cached slot result with the time it was fetched, and has no setters.
     */
    protected static class SelectAdsResultCache {
        private AdSlotResult mResult;
        private long mFetchedTime;

        public SelectAdsResultCache(long fetchedTime, AdSlotResult result) {
            mFetchedTime = fetchedTime;
            mResult = result;
        }

        public long getFetchedTime() {
            return mFetchedTime;
        }

        public AdSlotResult getAdSlotResult() {
            return mResult;
        }
    }

}
