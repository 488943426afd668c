/*
 * Drives the MoPub SDK through reflection in two possible phases, so the mediation layer runs
 * without a compile-time MoPub dependency. initialize only stores the context, delegate, report
 * service, debug flag and preinit context, and it must run before anything else because every
 * other method reads those fields. If the preinit context lists pre-initialized networks,
 * preInitializeNetworkSdks starts those first and then calls doInitializeMoPubSdk from its
 * completion callback. Otherwise initializeSdkIfNecessary calls it directly. Impressions come back
 * from the SDK through didTrackMoPubImpression and are forwarded to the delegate and the ILRD
 * delegate.
 */
package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.MoPubPreinitContext;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoPubMediator implements Mediator, MoPubImpressionTrackDelegate {

    private static final String LOG_TAG = MoPubMediator.class.getSimpleName();

    private MoPubPreinitContext mMoPubPreinitContext;
    private Context context;
    private AdsDelegate delegate;
    /**
     * Holds the tracker built by MoPubSdkWrapper.createImpressionTracker; it stays null if
     * creation failed.
     */
    private Object meldelixMoPubImpressionTracker;
    private boolean isDebugLogEnabled;

    /**
     * Set separately through setAdsILRDDelegate and may stay null; impressions are then passed
     * only to delegate.
     */
    private AdsILRDDelegate adsILRDDelegate;

    private AdReportService reportService;

    /**
     * Runs the main MoPub initialization. The networks handled in the pre-init phase are excluded
     * so they are not started twice. The configuration is built here, and the initializeSdk call
     * is posted to the main looper. The impression tracker is created right after posting, without
     * waiting for initialization to finish.
     */
    private void doInitializeMoPubSdk(){
        AdLog.i(LOG_TAG, "Do initialize MoPub Sdk.");
        try {
            final MoPubSdkWrapper moPubSdkWrapper = new MoPubSdkWrapper(mMoPubPreinitContext.getAdUnitId());
            moPubSdkWrapper.enableMoPubLogger(isDebugLogEnabled);
            // setExcludedNetworks ignores a null or empty list, so this step does nothing when
            // there was no pre-init phase.
            moPubSdkWrapper.setExcludedNetworks(mMoPubPreinitContext.getPreInitializedNetworks());
            Object sdkConfigurationBuilder = moPubSdkWrapper.buildSdkConfiguration(mMoPubPreinitContext.getMediatedNetworkConfigurations(), context.getApplicationContext());
            final long moPubInitTime = System.currentTimeMillis();

            // The initializeSdk call is posted to the main thread because this method may be
            // reached from the pre-init completion callback on another thread. Exceptions thrown
            // inside the posted Runnable are caught there and do not reach the catch blocks below.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        moPubSdkWrapper.callMoPubInitializationMethod("initializeSdk", context, sdkConfigurationBuilder, new Runnable() {
                            @Override
                            public void run() {
                                final String message = "MoPub SDK initialized.";
                                // The reported duration runs from configuration build time to the
                                // listener callback, so it includes the time spent waiting in the
                                // main-thread queue. Passing true as the flag drops
                                // pre-initialized networks from the metadata, since they were
                                // already reported.
                                reportService.reportNetworksInitialized(getNetworksMetadata(mMoPubPreinitContext.getPreInitializedNetworks(), true), (System.currentTimeMillis() - moPubInitTime), MediatorType.MOPUB, false);
                                MoPubSdkWrapper.updateConsent();
                                if(delegate != null){
                                    delegate.mediatorSdkInitializationFinished("mopub", "Initialization has been finished!");
                                }
                                AdLog.i(LOG_TAG, message);
                            }
                        });
                    }catch (Exception e){
                        AdLog.e(LOG_TAG, "MoPub SDK failed to initialize. reason:" + e.getMessage(), e);
                    }
                }
            });

            // The tracker is created only when building the configuration succeeded; any exception
            // above skips this line.
            initMoPubImpressionTracker();

        } catch (ClassNotFoundException e) {
            // When a MoPub class is absent, the method returns before registering the consent
            // receiver. The other caught failures fall through and still register it.
            return;
        }catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
        }catch (Exception e){
            AdLog.e(LOG_TAG,"Failed to initialize MoPub SDK. " + e.getMessage());
        }
        // Each consent-changed local broadcast re-applies the current PrivacyConsent status to
        // MoPub. The receiver is never unregistered, and each call of this method registers
        // another one.
        BroadcastReceiver changedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MoPubSdkWrapper.updateConsent();
            }
        };
        IntentFilter filter = new IntentFilter("com.meldelix.ads.consent.changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(changedReceiver,filter);
    }

    /**
     * Builds a map from adapter name to {"sdkVersion", "adapterVersion"} by reading MoPub's
     * internal adapter configurations. The result is empty if those cannot be read. An entry whose
     * reflection fails is logged and skipped, and two adapters with the same name keep only the
     * later one.
     */
    private static Map<String,Map<String,String>> getNetworksMetadata(final String [] preInitializedNetworks, final boolean isInitializeCall) {

        Map<String, Map<String,String>> networksConfigObjs = new HashMap<>();
        Map<String, Object> adapterConfigObjs = MoPubSdkWrapper.getAdapterConfigObjects();

        // Loop over all adapter configurations and extract all required metadata
        for (final Map.Entry<String, Object> adapterConfigObj : adapterConfigObjs.entrySet()) {
            try {

                // The map key is a class name; entries are filtered by comparing that class's name
                // with the pre-initialized list, but only when isInitializeCall is true.
                Class adapterConfigurationClass = MoPubSdkWrapper.getMoPubClass(adapterConfigObj.getKey());
                // Not report pre-initialized networks in initialize phase
                if(isInitializeCall && preInitializedNetworks != null && Arrays.asList(preInitializedNetworks).contains(adapterConfigurationClass.getName()))
                    continue;
                String adapterName = MoPubSdkWrapper.getAdapterName(adapterConfigurationClass, adapterConfigObj);
                String networkSdkVersion = MoPubSdkWrapper.getSdkVersion(adapterConfigurationClass, adapterConfigObj);
                String adapterVersion = MoPubSdkWrapper.getAdapterVersion(adapterConfigurationClass, adapterConfigObj);

                // A double-brace anonymous HashMap; each entry is a separate subclass instance
                // holding the two version strings.
                networksConfigObjs.put(adapterName, new HashMap<String,String>(){
                    {
                        put("sdkVersion", networkSdkVersion);
                        put("adapterVersion", adapterVersion);
                    }
                });
            } catch (Exception e) {
                if (AdLog.isEnabled())
                    AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + adapterConfigObj.getKey() + " with message: " + e.getMessage());
            }
        }
        return networksConfigObjs;
    }

    private void initMoPubImpressionTracker(){
        try{
            meldelixMoPubImpressionTracker = MoPubSdkWrapper.createImpressionTracker(this);
        } catch (ClassNotFoundException e) {
            if(AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to load class: " + e);
        } catch (NoSuchMethodException e) {
            if(AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to find method: " + e);
        }catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to initialize meldelixMoPubImpressionTracker: ", e);
        }catch (Exception e){
            if(AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to initialize meldelixMoPubImpressionTracker: ", e);
        }
    }


    /**
     * Converts raw MoPub impression JSON into MeldelixImpressionData tagged "mopub". When create
     * returns null, neither listener is called.
     */
    @Override
    public void didTrackMoPubImpression(JSONObject impressionData) {

        // A missing main delegate also suppresses the ILRD delegate, because this return comes
        // before either call.
        if (delegate == null) {
            return;
        }
        MeldelixImpressionData data = MeldelixImpressionData.create(impressionData, "mopub");
        if(data != null) {
            delegate.didTrackImpression(data);
        }
        if (data != null && adsILRDDelegate != null) {
            adsILRDDelegate.didTrackImpression(data);
        }
    }

    /**
     * Throws NullPointerException if initialize has not supplied a preinit context yet.
     */
    public boolean hasPreInitializedNetworks(){
        String [] preInitializedNetworks = mMoPubPreinitContext.getPreInitializedNetworks();
        return preInitializedNetworks != null && preInitializedNetworks.length > 0;
    }

    /**
     * mediatorContext is accepted but not stored. The context is kept as passed, and the SDK calls
     * use its application context where the code asks for it.
     */
    @Override
    public void initialize(Context context, MoPubPreinitContext mopubPreinitContextObj, AdsDelegate delegate, AdReportService reportService, boolean isDebugLogEnabled, MediatorContext mediatorContext) {
        AdLog.i(LOG_TAG, "Initialize");
        this.context = context;
        this.delegate = delegate;
        this.reportService = reportService;
        this.isDebugLogEnabled = isDebugLogEnabled;
        this.mMoPubPreinitContext = mopubPreinitContextObj;
    }

    /**
     * Does nothing when pre-initialized networks exist; in that case the full initialization is
     * started later by preInitializeNetworkSdks's callback.
     */
    @Override
    public void initializeSdkIfNecessary() {
        AdLog.i(LOG_TAG, "Initialize MoPub Sdk.");
        if(!hasPreInitializedNetworks()){
            doInitializeMoPubSdk();
        }
    }

    /**
     * Runs only when pre-initialized networks exist. It builds a configuration limited to those
     * networks with setAlternativeNetworks and calls the custom static MoPub method
     * meldelixInitializeNetworkSdks. Unlike doInitializeMoPubSdk, it makes the call on the current
     * thread.
     */
    @Override
    public void preInitializeNetworkSdks() {
        AdLog.i(LOG_TAG, "Pre-initialize network SDKs.");
        if(!hasPreInitializedNetworks())
            return;
        try {
            MoPubSdkWrapper moPubSdkWrapper = new MoPubSdkWrapper(mMoPubPreinitContext.getAdUnitId());
            moPubSdkWrapper.enableMoPubLogger(isDebugLogEnabled);
            moPubSdkWrapper.setAlternativeNetworks(mMoPubPreinitContext.getPreInitializedNetworks());
            Object sdkConfigurationBuilder = moPubSdkWrapper.buildSdkConfiguration(mMoPubPreinitContext.getMediatedNetworkConfigurations(), context.getApplicationContext());

            final long moPubInitTime = System.currentTimeMillis();
            // The callback reports the pre-initialized networks with isInitializeCall false, so
            // none are filtered out, and passes true as the pre-init flag.
            moPubSdkWrapper.callMoPubInitializationMethod("meldelixInitializeNetworkSdks", context, sdkConfigurationBuilder, new Runnable() {
                @Override
                public void run() {
                    reportService.reportNetworksInitialized(getNetworksMetadata(mMoPubPreinitContext.getPreInitializedNetworks(), false), (System.currentTimeMillis() - moPubInitTime), MediatorType.MOPUB, true);
                    AdLog.i(LOG_TAG, "Network SDK pre-initialized.");
                    // Chains straight into the full initialization, which excludes these same
                    // networks and posts to the main thread.
                    doInitializeMoPubSdk();
                }
            });
        } catch (ClassNotFoundException e) {
        }catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to create SdkConfiguration$Builder: " + e.getMessage());
        }catch (Exception e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Failed to pre-initialize network SDKs. " + e.getMessage());
        }
    }

    @Override
    public void setAdsILRDDelegate(AdsILRDDelegate adsILRDDelegate) {
        this.adsILRDDelegate = adsILRDDelegate;
    }
}
