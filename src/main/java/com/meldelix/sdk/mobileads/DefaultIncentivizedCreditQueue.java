package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * All storage changes and notifications run on one background handler thread, so credit operations
 * are serialized. Delegate callbacks are posted to the main thread.
 */
class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {

    private static final String LOG_TAG =
            DefaultIncentivizedCreditQueue.class.getSimpleName();

    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private PendingCreditStorage mCreditStorage;

    private CreditHandler mCreditHandler;
    private HandlerThread mCreditThread;
    private Handler mMainHandler;

    DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }

    @Override
    public void start(Context context, AdsDelegate delegate,
                      ClientConfigOptions clientConfigOptions) {

        // Delegate callbacks are posted through this handler so processCredit always runs on the
        // main thread.
        mMainHandler = new Handler(context.getMainLooper());
        mCreditStorage = PendingCreditStorage.getSharedStorage(context);

        // The incentivized credit thread will be used to send the notification of credits to
        // the consuming application.  The delegate callback will be hosted on the main/UI thread.
        mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCreditThread.start();

        // The handler uses the credit thread's looper, so handleMessage and the
        // mPaused/mPendingSend flags are only touched on that thread.
        mCreditHandler = new CreditHandler(mCreditStorage,
                mReportService, mConfiguration, mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(delegate);

        // Schedule the first start event to initiate loading the queue of persisted, ready
        // to process credits.
        mCreditHandler.sendEmptyMessageDelayed(CreditHandler.MESSAGE_TYPE_QUEUE,
                mConfiguration.getIncentivizedCreditRetryInterval() * 1000L);
    }

    @Override
    public void destroy() {
        if (null != mCreditHandler) {
            // Drop all pending messages and callbacks.
            mCreditHandler.removeCallbacksAndMessages(null);
            mCreditHandler = null;
        }

        // Callbacks are removed before the thread quits, so no queued credit message runs after
        // destroy.
        if (null != mCreditThread) {
            mCreditThread.quit();
            mCreditThread = null;
        }

        if (null != mMainHandler) {
            // Drop all pending messages and callbacks.
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        mCreditHandler.setAdsDelegate(delegate);
    }

    @Override
    public void addCredit(IncentivizedCredit credit) {
        // Credits without the required fields are dropped silently.
        if (null != credit && credit.hasRequiredFields()) {
            // Block queued credit notification until the credit has been validated.
            credit.setExpValidationReqInProgress(true);
            mCreditHandler.sendMessage(
                    mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
        }
    }

    @Override
    public void onCreditProcessed(IncentivizedCredit credit) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        }
        // Remove this from the storage queue on the credit thread so that it is serialized with
        // the other credit operations.  This also sends the processed report.
        mCreditHandler.sendMessage(
                mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }

    @Override
    public List<IncentivizedCredit> getCredits() {
        // If the storage has not been set up, return a blank list.
        if (null == mCreditStorage) {
            return new ArrayList<IncentivizedCredit>();
        }
        // This reads storage on the caller's thread and does not go through the credit handler.
        return mCreditStorage.getPendingCredits();
    }

    /*
        Conveys a pause operation to the active handler so that queued retry events are deferred.
     */
    @Override
    public void pause() {
        if (null != mCreditHandler) {
            mCreditHandler.pause();
        }
    }

    /*
        Conveys a resume operation to the active handler so that deferred retry events are restarted.
     */
    @Override
    public void resume() {
        if (null != mCreditHandler) {
            mCreditHandler.resume();
        }
    }

    private static class CreditHandler extends Handler {

        public static final int MESSAGE_TYPE_QUEUE = 1;
        public static final int MESSAGE_TYPE_IMMEDIATE = 2;
        public static final int MESSAGE_TYPE_PAUSE = 3;
        public static final int MESSAGE_TYPE_RESUME = 4;
        public static final int MESSAGE_TYPE_PROCESSED = 5;

        private final Handler mMainHandler;
        private final PendingCreditStorage mCreditStorage;
        private final AdReportService mReportService;
        private final AdConfiguration mConfiguration;

        private volatile AdsDelegate mDelegate;
        private boolean mPaused;
        private boolean mPendingSend;

        public CreditHandler(PendingCreditStorage creditStorage,
                             AdReportService reportService,
                             AdConfiguration configuration,
                             Looper looper, Handler mainHandler) {
            super(looper);
            mCreditStorage = creditStorage;
            mReportService = reportService;
            mConfiguration = configuration;
            mMainHandler = mainHandler;
        }

        public void setAdsDelegate(AdsDelegate delegate) {
            mDelegate = delegate;
        }

        /**
         * Pause and resume are sent as messages instead of setting the flag directly, so the flag
         * changes in order with queued work on the credit thread.
         */
        public void pause() {
            sendEmptyMessage(MESSAGE_TYPE_PAUSE);
        }

        public void resume() {
            sendEmptyMessage(MESSAGE_TYPE_RESUME);
        }

        /**
         * Executes the runnable on the default UI/Main thread.
         * @param runner must not be null
         */
        private void runOnMainThread(Runnable runner) {
            mMainHandler.post(runner);
        }

        private void handleQueuedCredits() {
            List<IncentivizedCredit> credits = mCreditStorage.getPendingCredits();
            if (credits != null) {
                for (IncentivizedCredit credit : credits) {
                    // Don't re-run notifications for credits awaiting validation.
                    if (credit.isExpValidationReqInProgress()) {
                        continue;
                    }
                    sendNotification(credit);
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "Notification sent for rewardClaim: "
                                + credit.getRewardClaim());
                    }
                }
            }
        }

        private void sendNotification(final IncentivizedCredit credit) {
            // Without a delegate, the credit stays stored and its count is not incremented, so it
            // does not use up a retry.
            if (null == mDelegate) {
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(), false, false);
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "No delegate configured to receive "
                            + "Incentivized Credit notifications");
                }
                return;
            }
            // If the notification count has reached the retry limit, drop the credit from the
            // queue to avoid processing it again.
            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                mCreditStorage.removeCredit(credit);
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(), true, (mDelegate != null));
                return;
            }

            // Update and save the credit to disk before notifying the delegate, so that a crash
            // while processing leaves the credit in storage to be notified again.
            credit.incrementNotificationCount();
            mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                    credit.getNotificationCount(), false, true);
            mCreditStorage.saveCredit(credit);

            // Propagate the credit to the main/UI thread so the delegate runs on that thread and
            // not the background thread.
            runOnMainThread(new Runnable() {
                public void run() {
                    // This runs later on the main thread; the delegate may have been cleared since
                    // the check above, and the credit then stays stored.
                    AdsDelegate delegate = mDelegate;
                    if (delegate != null) {
                        delegate.processCredit(credit);
                    }
                }
            });
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_TYPE_PAUSE: {
                    // Pause the queue so that any pending or new queue attempts will be skipped.
                    mPaused = true;
                    break;
                }
                case MESSAGE_TYPE_RESUME: {
                    // Resume the queue so that queue events will restart. Flush out missed events.
                    mPaused = false;
                    // Only a queue pass skipped while paused triggers an immediate pass on resume.
                    // Any delayed queue message is removed first so that only one retry chain
                    // stays scheduled.
                    if (mPendingSend) {
                        mPendingSend = false;
                        removeMessages(MESSAGE_TYPE_QUEUE);
                        sendEmptyMessage(MESSAGE_TYPE_QUEUE);
                    }
                    break;
                }
                case MESSAGE_TYPE_PROCESSED: {
                    if (message.obj instanceof IncentivizedCredit) {
                        final IncentivizedCredit credit = (IncentivizedCredit) message.obj;

                        // Fire off a report request to the server.
                        mReportService.reportIncentivizedCreditProcessed(credit.getAdSlotName(),
                                credit.getImpressionId(), credit.getSurfaceName());

                        // Remove the credit from storage now that the credit has been processed by
                        // the client application.
                        mCreditStorage.removeCredit(credit);
                    } else {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, "Unexpected object type passed to "
                                    + "credit handler: " + message.obj);
                        }
                    }
                    break;
                }
                case MESSAGE_TYPE_IMMEDIATE: {
                    if (message.obj instanceof IncentivizedCredit) {
                        final IncentivizedCredit credit = (IncentivizedCredit) message.obj;

                        // Save the credit to disk first so we can send out the notification
                        // in a safe way.
                        mCreditStorage.saveCredit(credit);

                        // Send this notification out explicitly.
                        sendNotification(credit);
                    } else {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, "Unexpected object type passed to "
                                    + "credit handler: " + message.obj);
                        }
                    }
                    break;
                }
                case MESSAGE_TYPE_QUEUE: {
                    // If we are pausing, don't re-queue but set a flag for when we are ready to
                    // resume.
                    if (mPaused) {
                        // Returning without rescheduling stops the retry chain, and only RESUME
                        // restarts it.
                        mPendingSend = true;
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "Deferred sending of credits, service is paused");
                        }
                        return;
                    }

                    handleQueuedCredits();

                    // Each time this is fired, we need to re-trigger the next retry, reading the
                    // current retry interval from the configuration.
                    sendEmptyMessageDelayed(MESSAGE_TYPE_QUEUE,
                            mConfiguration.getIncentivizedCreditRetryInterval() * 1000L);
                    break;
                }
                default: {
                    super.handleMessage(message);
                    break;
                }
            }
        }

    }

}
