/*
 * Boots the ad SDK as a single process-wide instance and exposes static entry points for creating
 * ads and reading remote settings. The public start validates its input, marks the instance as
 * initializing and calls initialize, which builds the client parameters, auth manager, assignments
 * provider and ad factory and then requests a user session. When the session succeeds, the
 * assignments provider is started with this instance as its listener. onFetchAssignmentsComplete
 * copies the returned experiment variables into static and instance flags, then calls the
 * package-private start(), which starts the factory, privacy consent, ad quality, the mediator and
 * reporting, and only then sets the started flag. Ad-creation calls throw until that flag is set,
 * while targeting-parameter calls need only the factory, which exists from initialize onward.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapterFactory;
import com.meldelix.sdk.mobileads.adquality.AdQualityConstants;
import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.UserAuthProvider;
import com.meldelix.sdk.mobileads.auth.UserSession;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.eos.AssignmentsProvider;
import com.meldelix.sdk.mobileads.eos.AssignmentsProviderParameters;
import com.meldelix.sdk.mobileads.eos.DefaultAssignmentsProvider;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.eos.FetchAssignmentsListener;
import com.meldelix.sdk.mobileads.eos.InitializationConfigurationAssignmentsProvider;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchAssignmentsListener so the assignments provider can call back into the singleton
 * once experiment assignments arrive; initializeAuthSession registers INSTANCE as that listener.
 */
public final class MeldelixAdsManager implements FetchAssignmentsListener {
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
    public static final String ADVERTISER_ID = "advertiserId";
    public static final String LIMITED_AD_TRACKING_ENABLED = "limitedAdTrackingEnabled";

    /**
     * Key under which start() adds the active mediator type's string form as a global targeting
     * parameter, so every ad request carries it.
     */
    private static final String CLIENT_MEDIATOR_KEY = "client.mediator";
    /**
     * Looked up in the bid floor parameters by lastLoadedCpmsCap; the cap falls back to the
     * default below (0) when this key is absent.
     */
    private static final String MAX_NUMBER_OF_LAST_LOADED_CPMS_KEY = "maxNumberOfLastLoadedCpms";
    private static final int MAX_NUMBER_OF_LAST_LOADED_CPMS_DEFAULT = 0;
    /**
     * Created only by initializeMediator; it stays null when the mediator type is NONE or the
     * factory returns null, which is why showMediationDebugger and getAdsNetworkInfo test it
     * first.
     */
    private Mediator mMediator;
    /**
     * Eagerly created singleton; the constructor is private, so every static entry point works on
     * this one object.
     */
    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();

    private static final String GAM_AD_SERVICE_KEY = "gam";
    /**
     * Loaded by reflection in createAdService; when the loaded object is not an AdService the
     * entry is left out of the factory's service map and a warning is logged.
     */
    private static final String GAM_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.gamintegration.GAMService";

    /**
     * Experiment names sent to the assignments provider. onFetchAssignmentsComplete reads each
     * result back by the same literal string, so a name added here has no effect until a matching
     * lookup is added there.
     */
    private static final String[] EOS_EXPERIMENTS = {
            "zade_amazon", "zade_mediator", "zade_network_init", "zade_banner",
            "zade_config", "zade_expiredads_retry",
            "zade_ilrd_onloaded", "zade_mediation_parameters",
            "zade_bidfloor_parameters", "zade_crash_reporting",
            "zade_postbid_configuration", "zade_zig"
    };

    /**
     * Public and mutable; setUpMediatorContextFromZadeContext copies it into the mediator context
     * during initialize, so changing it after start has no effect on the running session.
     */
    public static MediatorType DEFAULT_MEDIATOR = MediatorType.APPLOVIN;

    /**
     * Lowercased network names whose initialization is skipped. setUpNetworksToDisable replaces
     * the whole list rather than adding to it, and onFetchAssignmentsComplete checks it before
     * setting up prebid.
     */
    private List<String> networkDisableList;
    /**
     * Set from the "ISAdQuality" block of the network init experiment; initializeAdQualitySDK
     * resets it to false when no adapter can be created, so the getter reflects whether the
     * adapter actually started.
     */
    private static boolean isISAdQualityEnabled = false;
    private static boolean isAmazonPrebidEnabled = false;
    private static ZadeContext mZadeContext;
    private static AdQualityAdapter mAdQualityAdapter;
    /**
     * Keyed by ad unit id. It is non-null only after setupAmazonPrebidData accepts every
     * configured entry; any invalid entry leaves it null.
     */
    private static HashMap<String, AmazonPrebidConfigData> amazonPrebidData = null;
    private static boolean memoryThresholdEnabled = false;
    private static long memoryThreshold = 0L;
    public static boolean memoryFeatureEnabled = false;
    public static boolean gamTrackingEnabled = false;
    /**
     * Created once and then changed in place by setUpMediatorContextFromZadeContext and
     * setUpMediatorContextFromEOS, so a reference taken through getMediatorContext sees later
     * overrides.
     */
    private static MediatorContext mMediatorContext = new MediatorContext();
    private static boolean extendedCallbacksEnabled = false;
    private static boolean meldelixInGameEnabled = false;

    /**
     * Enabled flag and variables from the zade_mediation_parameters experiment; the map is null
     * whenever the experiment is disabled.
     */
    private boolean mMediationParametersEnabled;
    private Map<String, String> mMediationParameters;

    /**
     * Same pattern for bid floor parameters; this map also supplies the lastLoadedCpms cap.
     */
    private boolean mBidFloorParametersEnabled;
    private Map<String, String> mBidFloorParameters;

    /**
     * The configuration is built only when the postbid experiment is enabled and its variables
     * parse; isPostbidEnabled requires both.
     */
    private boolean mPostbidParametersEnabled;
    private PostbidConfiguration mPostbidConfiguration;

    private boolean mBannerAdaptiveRotateEnabled;
    private boolean mBannerHiddenLoadEnabled;
    private boolean mBannerSideLoadEnabled;
    private boolean mMaxSuperBannerEnabled;
    private boolean mEagerReloadExpiredAdsEnabled;
    private boolean mZadeIlrdOnLoadedEnabled;
    /**
     * True until the zade_config experiment arrives; from then on it comes from that experiment's
     * variable, and a missing variable gives false.
     */
    private boolean mUseBlockingUiThread = true;

    private Context mContext;
    private AuthManager mAuthManager;
    /**
     * mStarted is set only at the end of the package-private start(); mInitializing covers the
     * span from the public start until then, and together they reject duplicate start calls.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private AtomicBoolean mInitializing = new AtomicBoolean(false);
    private AdFactory mFactory;
    private ClientParameters mClientParameters;
    private AdsDelegate mAdsDelegate;
    private AssignmentsProvider mAssignmentsProvider;
    private String eosAssignments;
    /**
     * Passed to the remote service when the factory is built, so a value set before start takes
     * effect at creation; setAdEngineUrlOverride also pushes later values to an existing factory.
     */
    private String mAdEngineUrlOverride = "";
    public ClientConfigOptions mOptions;

    /**
     * Static so track calls made before or after start reach the same callback; makeTrackCall
     * drops calls while it is null.
     */
    static AdsTrackDelegate mTrackCallback = null;

    /**
     * Starts with an empty list so getNetworkDisableList never returns null before any experiment
     * is applied.
     */
    private MeldelixAdsManager() {
        // By default no network is disabled
        networkDisableList = new ArrayList<String>();
    }

    /**
     * mMediatorContext is assigned at class load, so the fallback to DEFAULT_MEDIATOR applies only
     * if that field is ever null.
     */
    public MediatorType getMediatorType() {
        return mMediatorContext != null ? mMediatorContext.getMediatorType() : DEFAULT_MEDIATOR;
    }

    public static MeldelixAdsManager getInstance() {
        return INSTANCE;
    }

    /*
    * Use this method to set default Mediator before calling start()
    */
    public static void setDefaultMediator(MediatorType mediatorType) {
        // Must run before start, because the mediator context reads the default once, inside
        // initialize.
        DEFAULT_MEDIATOR = mediatorType;
    }

    public List<String> getNetworkDisableList() {
        return networkDisableList;
    }

    private void setNetworkDisableList(List<String> networkDisableList) {
        this.networkDisableList = networkDisableList;
    }

    public static boolean getAdQualityEnabled() {
        return isISAdQualityEnabled;
    }

    public static AdQualityAdapter getAdQualityAdapter() {
        return mAdQualityAdapter;
    }

    /**
     * @return Eos assignments as semicolon-separated "experiment:variant" pairs
     */
    public static String getEOSAssignments() {
        // Null until the background task of reportInitializedDetails builds the string, which
        // happens only after start() has run and only when assignments exist.
        return getInstance().eosAssignments;
    }

    /**
     * The context must be an Activity, since it is cast for the mediation settings manager;
     * nothing happens before the factory exists.
     */
    public static void pause(Context context) {
        if (INSTANCE == null) {
            return;
        }

        if (INSTANCE.mFactory == null) {
            return;
        }

        // Pause Meldelix Ads
        INSTANCE.mFactory.pause();

        // The factory is paused before the mediation settings so ads stop first.
        MeldelixMediationSettingsManager.getInstance().pause((Activity) context);

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
        }
    }

    /**
     * Mirror of pause: the factory resumes first, then the mediation settings, with the same
     * Activity requirement.
     */
    public static void resume(Context context) {
        if (INSTANCE == null) {
            return;
        }

        if (INSTANCE.mFactory == null) {
            return;
        }

        // Resume Meldelix Ads
        INSTANCE.mFactory.resume();

        MeldelixMediationSettingsManager.getInstance().resume((Activity) context);

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
        }
    }

    /**
     * Reports paused while no factory exists, so callers treat an unstarted SDK as not running.
     */
    public static boolean isPaused() {
        if (INSTANCE == null || INSTANCE.mFactory == null) {
            return true;
        } else {
            return INSTANCE.mFactory.isPaused();
        }
    }

    /**
     * Needs only the factory, not the started flag, so it can run while assignments are still
     * being fetched.
     */
    public static void startStandInAdLoad(Context context, AdsDelegate adDelegate) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.startStandInAdLoad(context, adDelegate);
    }

    /**
     * Guards calls that need only the factory; assertStarted guards calls that need the full
     * startup to have finished.
     */
    private void assertFactoryNotNull() {
        if (mFactory == null) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Also sent to the assignments provider as the zade_version attribute.
     */
    public static String version() {
        return "13.5.0";
    }

    public static boolean wasStarted() {
        return INSTANCE.mStarted.get();
    }

    /**
     * Start the ad SDK with default ads factory
     *
     * @param context             Application context
     * @param zadeContext         Necessary data from zade
     * @param provider            To identify the player
     * @param appId               App id
     * @param clientId            Client Id
     * @param delegate            Ads Delegate
     * @param options             Optional client options
     * @param clientAdvertisingId Advertising id
     * @param appVersion          App version
     * @throws NullPointerException If context is null.
     */
    synchronized public static void start(Context context, ZadeContext zadeContext, final UserAuthProvider provider,
                                          String appId, int clientId, AdsDelegate delegate, ClientConfigOptions options,
                                          String clientAdvertisingId, String appVersion) {
        // Passing a null initialization config selects the default assignments provider and
        // default ad configuration in initialize.
        start(context, zadeContext, provider, appId, clientId, delegate, options, clientAdvertisingId, appVersion, null);
    }

    /**
     * Start the ad SDK with default ads factory
     *
     * @param context                 Application context
     * @param zadeContext             Necessary data from zade
     * @param provider                To identify the player
     * @param appId                   App id
     * @param clientId                Client Id
     * @param delegate                Ads Delegate
     * @param options                 Optional client options
     * @param clientAdvertisingId     Advertising id
     * @param appVersion              App version
     * @param initializationConfig    Optional initialization data container
     * @throws NullPointerException If context is null.
     */
    synchronized public static void start(Context context, ZadeContext zadeContext, final UserAuthProvider provider,
                                          String appId, int clientId, AdsDelegate delegate, ClientConfigOptions options,
                                          String clientAdvertisingId, String appVersion, JSONObject initializationConfig) {
        // A null context throws, but an empty appId or appVersion only logs and returns without
        // setting the initializing flag, so a later call with valid values can still start.
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            Log.e(LOG_TAG, "Empty appVersion was passed.");
            return;
        }

        // A second call while the first is still waiting for auth or assignments returns silently;
        // the class-level lock of this synchronized method makes the check and the flag set below
        // atomic with respect to other start calls.
        if (INSTANCE.wasStartedOrIsInitializing()) {
            return;
        }

        // Set before any asynchronous work begins, so start calls made during auth and assignment
        // fetching are rejected until start() or stop clears it.
        INSTANCE.mInitializing.set(true);

        //App Thread
        ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

        // The app id and crash handler are registered before initialize, so crashes during setup
        // can be recorded.
        MeldelixAdsTracker.setAppId(appId);
        CrashHandler.registerCrashHandler(context);
        INSTANCE.initialize(context, appId, clientId, delegate, zadeContext, provider, options, clientAdvertisingId, appVersion, initializationConfig);
    }

    /**
     * Checks started first, then initializing, logging which state caused the rejection; true
     * means the caller must not initialize again.
     */
    private boolean wasStartedOrIsInitializing() {
        if (INSTANCE.mStarted.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager already started.");
            }
            return true;
        }

        if (INSTANCE.mInitializing.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager is in initializing state.");
            }
            return true;
        }

        return false;
    }

    /**
     * Resets the type to DEFAULT_MEDIATOR first, then copies consent flag and JSON context from
     * the passed-in context; its type replaces the default only when non-null.
     */
    private void setUpMediatorContextFromZadeContext() {
        mMediatorContext.setMediatorType(DEFAULT_MEDIATOR);

        MediatorContext passedInMediatorContext = mZadeContext.getMediatorContext();
        if (passedInMediatorContext == null) {
            return;
        }

        mMediatorContext.setShouldCallSetUserConsentFalse(passedInMediatorContext.shouldCallSetUserConsentFalse());
        mMediatorContext.setContextJSONObject(passedInMediatorContext.getContextJSONObject());
        if (passedInMediatorContext.getMediatorType() != null) {
            mMediatorContext.setMediatorType(passedInMediatorContext.getMediatorType());
        }
    }

    private void initialize(Context context, String appId, int clientId,
                            AdsDelegate delegate, ZadeContext zadeContext, final UserAuthProvider provider,
                            ClientConfigOptions options, String clientAdvertisingId, String appVersion, JSONObject initializationConfig) {
        // Also guarded here because initialize is reached only through start, which has already
        // checked; a started instance is never rebuilt.
        if (mStarted.get()) {
            return;
        }

        // Initialize the Members
        this.mContext = context;
        // Stored in a static field because static getters and the auth callback read it; the
        // mediator context is derived from it immediately after.
        mZadeContext = zadeContext;
        this.mAdsDelegate = delegate;
        this.mOptions = options;
        setUpMediatorContextFromZadeContext();

        // Reused when already present; stop nulls it, so a restart rebuilds it with the new
        // arguments.
        if (mClientParameters == null) {
            mClientParameters = new ClientParameters(appId, appVersion, clientAdvertisingId, clientId);
        }

        // An auth manager created earlier by initializeAuthManager is kept, so its provider and
        // delegate win over the ones passed here.
        if (mAuthManager == null) {
            AuthManager.AuthContext authContext = new AuthManager.AuthContext(context, provider, delegate);
            mAuthManager = new AuthManager(authContext);
        }

        // With an initialization config the assignments come from that config rather than the
        // default provider; the choice is made once and kept.
        if (mAssignmentsProvider == null) {
            mAssignmentsProvider = (initializationConfig == null)
                    ? new DefaultAssignmentsProvider()
                    : new InitializationConfigurationAssignmentsProvider(initializationConfig);
        }

        // The zade context must carry a user context here, since its active parameters are passed
        // into the remote service the factory builds.
        AdTargetingParameters targetingParameters = mZadeContext.getUserContext().getActiveParameters();
        mFactory = createDefaultAdFactory(appId, clientId, mAuthManager, targetingParameters, mOptions, initializationConfig);

        // Must follow factory creation because addGlobalTargetingParameter throws while the
        // factory is null.
        addGlobalTargetingParameter("custom.game_version", new AdTargetingValue(appVersion));

        // Each EOS context attribute becomes a global targeting parameter with a "custom." prefix,
        // e.g. attribute level=3 becomes custom.level=3.
        if (mZadeContext.getEOSContext() != null) {
            Map<String, String> eosContextTargetingValues = mZadeContext.getEOSContext().getAttributes();
            for (Map.Entry<String, String> entry : eosContextTargetingValues.entrySet()) {
                String key = "custom." + entry.getKey();
                String value = entry.getValue();
                addGlobalTargetingParameter(key, new AdTargetingValue(value));
            }
        }

        // The first session request is not forced; success continues the startup chain by fetching
        // assignments.
        initializeAuthSession(false);
    }

    /**
     * Called as the last step of start(), so the delegate hears of success only after the started
     * flag is set.
     */
    public void triggerSessionStartSuccessful() {
        if (mAdsDelegate != null) {
            mAdsDelegate.sessionStartSuccessful("zade", "Session start was successful!");
        }
    }

    /**
     * Null before the factory exists or while it has no configuration; callers such as
     * setUpNetworksToDisable check for null.
     */
    public AdReportService getReportService() {
        if ((mFactory != null) && (mFactory.getConfiguration() != null)) {
            return mFactory.getConfiguration().getReportService();
        }
        return null;
    }

    public String getAlternatePlayerId() {
        String playerId = AuthManager.getZid();
        return getAlternatePlayerId(playerId);
    }

    /**
     * Prefers the alternate player id from the user context and falls back to the given id when
     * any link in that chain is null.
     */
    private String getAlternatePlayerId(String playerId) {
        if (mZadeContext == null || mZadeContext.getUserContext() == null || mZadeContext.getUserContext().getAlternatePlayerId() == null) {
            return playerId;
        }

        return mZadeContext.getUserContext().getAlternatePlayerId();
    }

    /**
     * The success callback is what moves startup forward: it starts the assignments provider,
     * whose completion calls onFetchAssignmentsComplete and then start().
     */
    private void initializeAuthSession(boolean forceRefresh) {
        AbstractAuthCallback callback = new AbstractAuthCallback(false) {
            @Override
            public void onSuccess(UserSession userSession) {
                // Uses the EOS context's attribute map when present, otherwise a new map, and adds
                // game_version from the client parameters before sending it as game attributes.
                Map<String, String> attributes = new HashMap<>();
                if (mZadeContext.getEOSContext() != null) {
                    attributes = mZadeContext.getEOSContext().getAttributes();
                }
                if (mClientParameters != null) {
                    attributes.put("game_version", mClientParameters.getAppVersion());
                }

                AssignmentsProviderParameters assignmentsProviderParameters = new AssignmentsProviderParameters();
                assignmentsProviderParameters.setAuthProvider(mAuthManager);
                assignmentsProviderParameters.setAppId(mClientParameters != null? mClientParameters.getAppId() : null);
                // The player id sent for assignments is the alternate id when one exists,
                // otherwise the session's zid.
                assignmentsProviderParameters.setPlayerId(getAlternatePlayerId(userSession.getZid()));
                assignmentsProviderParameters.setClientId(mClientParameters != null ? mClientParameters.getClientId() : null);
                assignmentsProviderParameters.setGameAttributes(attributes);
                assignmentsProviderParameters.setZadeAttributes(getZadeEOSAttributes());
                assignmentsProviderParameters.setExperiments(Arrays.asList(EOS_EXPERIMENTS));
                // INSTANCE is the listener, so the completion lands in onFetchAssignmentsComplete
                // of this singleton.
                assignmentsProviderParameters.setListener(MeldelixAdsManager.INSTANCE);

                mAssignmentsProvider.start(assignmentsProviderParameters);

                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("ZID: %s", userSession.getZid()));
                }
            }

            // A failure calls this method again with forceRefresh set, so assignments are
            // requested only after a session succeeds.
            @Override
            public void onError(String errorMessage) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Initialize Auth Manager failed. Error Message: %s", errorMessage));
                }

                // Retry on error with a forced refresh
                initializeAuthSession(true);
            }
        };

        mAuthManager.initializeUserSession(callback, forceRefresh);
    }

    /**
     * Lets a host create an auth manager without starting the SDK; an existing manager and its
     * delegate are kept unchanged.
     */
    public static void initializeAuthManager(Context context, AdsDelegate delegate, UserAuthProvider provider) {
        if (INSTANCE.mAuthManager == null) {
            INSTANCE.mAdsDelegate = delegate;
            AuthManager.AuthContext authContext = new AuthManager.AuthContext(context, provider, delegate);
            INSTANCE.mAuthManager = new AuthManager(authContext);
        }
    }

    /**
     * Requests a session and reports the token or error to the ads delegate, independent of the
     * startup chain.
     */
    public static void retrieveAuthSession(boolean forceRefresh) {
        INSTANCE.initializeUserSession(forceRefresh);
    }

    /**
     * Without an auth manager it reports failure through the delegate when one is set, and
     * otherwise returns silently.
     */
    private void initializeUserSession(boolean forceRefresh) {
        if (mAuthManager == null) {
            if (mAdsDelegate != null) {
                String errorMessage = "Auth manager was not initialized.";
                AdLog.w(LOG_TAG, errorMessage);
                mAdsDelegate.authSessionFetchFailure(errorMessage);
            }
            return;
        }

        // The forceRefresh value is given both to the callback and to the request.
        AbstractAuthCallback callback = new AbstractAuthCallback(forceRefresh) {
            @Override
            public void onSuccess(UserSession userSession) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchSuccessful(userSession.getAuthToken());
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchFailure(errorMessage);
                }
            }
        };

        mAuthManager.initializeUserSession(callback, forceRefresh);
    }

    /**
     * Does nothing until the factory and its configuration exist, so calls before start are
     * dropped rather than queued.
     */
    public static void updateAdConfiguration(JSONObject initializationConfig) {
        MeldelixAdsManager instance = MeldelixAdsManager.INSTANCE;
        if ((instance.mFactory != null) && (instance.mFactory.getConfiguration() != null))
            instance.mFactory.getConfiguration().onInitializationConfigUpdate(initializationConfig);
    }

    /**
     * Runs once assignments are fetched; whatever the outcome, it ends by calling start(), so
     * startup completes even with no assignments.
     */
    @Override
    public void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignmentMap) {
        // A null map skips every experiment, leaving all flags at their defaults before start()
        // runs.
        if (assignmentMap != null) {

            // The factory always exists here because initialize built it before the auth request;
            // crash details and assignment validation are reported before any experiment changes
            // state.
            AdReportService reportService = mFactory.getConfiguration().getReportService();
            CrashHandler.reportCrashDetailsIfNecessary(reportService);
            mAssignmentsProvider.validateEOSAssignments(reportService);

            EOSAssignment amazonExperiment = assignmentMap.get("zade_amazon");
            EOSAssignment MediatorExperiment = assignmentMap.get("zade_mediator");
            EOSAssignment networkInitExperiment = assignmentMap.get("zade_network_init");
            EOSAssignment bannerExperiment = assignmentMap.get("zade_banner");
            EOSAssignment zadeConfigExperiment = assignmentMap.get("zade_config");
            EOSAssignment eagerReloadExpiredAdsExperiment = assignmentMap.get("zade_expiredads_retry");
            EOSAssignment zadeIlrdOnLoadedExperiment = assignmentMap.get("zade_ilrd_onloaded");
            EOSAssignment zadeMediationParamsExperiment = assignmentMap.get("zade_mediation_parameters");
            EOSAssignment zadeBidFloorParamsExperiment = assignmentMap.get("zade_bidfloor_parameters");
            EOSAssignment zadeCrashReportingExperiment = assignmentMap.get("zade_crash_reporting");
            EOSAssignment zadePostbidConfigExperiment = assignmentMap.get("zade_postbid_configuration");
            EOSAssignment zigExperiment = assignmentMap.get("zade_zig");

            // The mediator experiment is applied first because the network init and prebid steps
            // pick their JSON keys from the current mediator type.
            if (MediatorExperiment != null && MediatorExperiment.eosAssignmentEnabled()) {
                setUpMediatorContextFromEOS(MediatorExperiment, networkInitExperiment);
            }

            // The disable list must be set before the prebid check below, which skips prebid when
            // its network is disabled.
            if (networkInitExperiment != null && networkInitExperiment.eosAssignmentEnabled()) {
                setUpNetworksToDisable(networkInitExperiment);
            }

            // Prebid is set up only when its network is not disabled and the experiment is
            // enabled; otherwise its static flag keeps its previous value.
            if (!getNetworkDisableList().contains(BaseMediator.EOSNetworkInitNetworkKey.APS.getNetworkName())
                    && amazonExperiment != null && amazonExperiment.eosAssignmentEnabled()) {
                setupAmazonPrebidConfig(amazonExperiment);
            }
            if (bannerExperiment != null) {
                updateBannerConfig(bannerExperiment);
            }
            // Called even when the experiment is missing, so eager reload defaults to true in that
            // case.
            updateEagerReloadExpiredAdsEnabled(eagerReloadExpiredAdsExperiment);

            if (zadeIlrdOnLoadedExperiment != null) {
                updateZadeIlrdOnLoadedEnabled(zadeIlrdOnLoadedExperiment);
            }

            if (zadeConfigExperiment != null) {
                updateZadeConfig(zadeConfigExperiment);
            }

            if (zadeMediationParamsExperiment != null) {
                updateMediationParameters(zadeMediationParamsExperiment);
            }

            if (zadeBidFloorParamsExperiment != null) {
                updateBidFloorParameters(zadeBidFloorParamsExperiment);
            }

            if (zadePostbidConfigExperiment != null) {
                updatePostbidParameters(zadePostbidConfigExperiment);
            }

            if (zadeCrashReportingExperiment != null) {
                updateCrashReporting(zadeCrashReportingExperiment);
            }

            // True only when the experiment exists and zig_enabled equals "true" in any letter
            // case; otherwise it is reset to false.
            meldelixInGameEnabled = zigExperiment != null
                    && zigExperiment.getVariable("zig_enabled", "false").equalsIgnoreCase("true");
        }

        start();
    }

    /**
     * Only enables the crash handler; a disabled assignment leaves it as it was.
     */
    private void updateCrashReporting(EOSAssignment exp) {
        if (!exp.eosAssignmentEnabled()) {
            return;
        }

        CrashHandler.enableCrashHandler();
    }

    /**
     * The enabled flag is kept even if the variables are empty; isMediationParametersEnabled
     * additionally requires a non-empty map.
     */
    private void updateMediationParameters(EOSAssignment exp) {
        mMediationParametersEnabled = exp.eosAssignmentEnabled();
        mMediationParameters = mMediationParametersEnabled ? exp.getVariables() : null;

        String mediationParametersKeyListString = (mMediationParameters != null) ?
                String.join(", ", mMediationParameters.keySet()) : "N/A";

        AdLog.d(LOG_TAG, String.format("Received mediation parameters from EOS: Enabled: %s Parameters: %s",
                mMediationParametersEnabled ? "true" : "false", mediationParametersKeyListString));
    }

    /**
     * Same rule as the mediation parameters; the map also feeds lastLoadedCpmsCap.
     */
    private void updateBidFloorParameters(EOSAssignment exp) {
        mBidFloorParametersEnabled = exp.eosAssignmentEnabled();
        mBidFloorParameters = mBidFloorParametersEnabled ? exp.getVariables() : null;

        String bidFloorParametersKeyListString = (mBidFloorParameters != null) ?
                String.join(", ", mBidFloorParameters.keySet()) : "N/A";

        AdLog.d(LOG_TAG, String.format("Received bid floor parameters from EOS. Enabled: %b Parameters: %s",
                mBidFloorParametersEnabled, bidFloorParametersKeyListString));
    }

    /**
     * The postbid configuration is replaced only when enabled variables exist and parse.
     */
    private void updatePostbidParameters(EOSAssignment exp) {
        mPostbidParametersEnabled = exp.eosAssignmentEnabled();
        Map<String, String> postbidParameters = mPostbidParametersEnabled ? exp.getVariables() : null;

        String postbidParametersKeyListString = (postbidParameters != null) ?
                String.join(", ", postbidParameters.keySet()) : "N/A";
        AdLog.d(LOG_TAG, String.format("Received postbid parameters from EOS. Enabled: %b Parameters: %s",
                mPostbidParametersEnabled, postbidParametersKeyListString));

        // On disable the previous configuration object is kept, but isPostbidEnabled still returns
        // false because the flag is false.
        if (!mPostbidParametersEnabled || postbidParameters == null) {
            return;
        } 

        // A parse failure is logged and the previous configuration, null at first, stays in place.
        try {
            mPostbidConfiguration = new PostbidConfiguration(postbidParameters);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to set up postbid configuration" + e);
        }
    }

    /**
     * Each flag comes from a string variable; a missing variable parses as false, and only "true"
     * in any case gives true.
     */
    private void updateBannerConfig(EOSAssignment exp) {
        mBannerAdaptiveRotateEnabled = Boolean.parseBoolean(exp
                .getVariable("adaptiveBannerRotateEnabled"));
        mBannerHiddenLoadEnabled = Boolean.parseBoolean(exp
                .getVariable("bannerHiddenLoadEnabled"));
        mBannerSideLoadEnabled = Boolean.parseBoolean(exp
                .getVariable("bannerSideLoadEnabled"));
        mMaxSuperBannerEnabled = Boolean.parseBoolean(exp
                .getVariable("maxSuperBannerEnabled"));
    }

    /**
     * A missing experiment gives true, while an experiment without the variable gives false.
     */
    private void updateEagerReloadExpiredAdsEnabled(EOSAssignment exp) {
        mEagerReloadExpiredAdsEnabled = exp != null ?
            Boolean.parseBoolean(exp.getVariable("eagerReloadExpiredAdsEnabled")) : true;
    }

    private void updateZadeIlrdOnLoadedEnabled(EOSAssignment zadeIlrdOnLoadedExperiment) {
        mZadeIlrdOnLoadedEnabled = Boolean.parseBoolean(zadeIlrdOnLoadedExperiment
                .getVariable("ilrdOnLoadedEnabled"));
    }

    public static boolean isEagerReloadExpiredAdEnabled() {
        return INSTANCE.mEagerReloadExpiredAdsEnabled;
    }

    public static boolean isAdaptiveRotateEnabled() {
        return INSTANCE.mBannerAdaptiveRotateEnabled;
    }

    public static boolean isBannerHiddenLoadEnabled() {
        return INSTANCE.mBannerHiddenLoadEnabled;
    }

    public static boolean isBannerSideLoadEnabled() {
        return INSTANCE.mBannerSideLoadEnabled;
    }

    public static boolean isMaxSuperBannerEnabled() {
        return INSTANCE.mMaxSuperBannerEnabled;
    }

    public static boolean isOnLoadedIlrdEnabled() {
        return INSTANCE.mZadeIlrdOnLoadedEnabled;
    }

    public boolean useBlockingUiThread() {
        return mUseBlockingUiThread;
    }

    /**
     * All three conditions are needed: an enabled assignment whose variables exist and contain at
     * least one entry.
     */
    public static boolean isMediationParametersEnabled() {
        return INSTANCE.mMediationParametersEnabled && 
                INSTANCE.mMediationParameters != null &&
                !INSTANCE.mMediationParameters.isEmpty();
    }

    public static Map<String, String> getMediationParameters() {
        return INSTANCE.mMediationParameters;
    }

    public static boolean isBidFloorParametersEnabled() {
        return INSTANCE.mBidFloorParametersEnabled && 
                INSTANCE.mBidFloorParameters != null &&
                !INSTANCE.mBidFloorParameters.isEmpty();
    }

    public static Map<String, String> getBidFloorParameters() {
        return INSTANCE.mBidFloorParameters;
    }

    /**
     * Requires both the enabled flag and a configuration that was built without error.
     */
    public static boolean isPostbidEnabled() {
        return INSTANCE.mPostbidParametersEnabled && INSTANCE.mPostbidConfiguration != null;
    }

    public static PostbidConfiguration getPostbidConfiguration() {
        return INSTANCE.mPostbidConfiguration;
    }

    /**
     * Reads the cap from the bid floor parameters, e.g. maxNumberOfLastLoadedCpms=5 gives 5; with
     * no parameters or no such key it returns 0.
     */
    public static int lastLoadedCpmsCap() {
        Integer defaultLastLoadedCpmsCap = MAX_NUMBER_OF_LAST_LOADED_CPMS_DEFAULT;

        if (INSTANCE.mBidFloorParameters != null && INSTANCE.mBidFloorParameters
                .containsKey(MAX_NUMBER_OF_LAST_LOADED_CPMS_KEY)) {

            return Integer.valueOf(INSTANCE.mBidFloorParameters
                    .get(MAX_NUMBER_OF_LAST_LOADED_CPMS_KEY));
        }

        return defaultLastLoadedCpmsCap; // Default limit for lastLoadedCpms
    }

    /**
     * The variable is read whether or not the assignment is enabled, and a missing value gives
     * false.
     */
    private void updateZadeConfig(EOSAssignment exp) {
        mUseBlockingUiThread = Boolean.parseBoolean(exp.getVariable("useBlockingUiThread"));
    }

    /**
     * Returns true when there is no context, no type, no entry under the type's string form, an
     * empty entry, or a parse error; only a non-empty object under that key counts as content.
     */
    private boolean isMediatorJSONContextEmpty(JSONObject mediatorJSONContext, MediatorType mediatorType) {

        if (mediatorJSONContext == null || mediatorType == null) {
            return true;
        }

        try {
            JSONObject mediatorJSONObject = null;

            if (mediatorJSONContext.has(mediatorType.toString())) {
                mediatorJSONObject = mediatorJSONContext.getJSONObject(mediatorType.toString());
            }

            // For example, a context with an empty object under the type's key counts as empty, so
            // the existing context is kept.
            return (
                    mediatorJSONObject == null || mediatorJSONObject.length() == 0
            );

        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to parse mediatorJSONContext: " + e.getMessage());
            return true;
        }
    }

    /**
     * Overrides the mediator type and context from the mediator experiment, unless the network
     * init experiment disables mediation.
     */
    private void setUpMediatorContextFromEOS(EOSAssignment mediatorExp, EOSAssignment networkInitExp) {
        // flag to set if mediator should be disabled is more authoritative than mediator type
        AdLog.d(LOG_TAG, "Mediator context before potential EOS overrides: " + mMediatorContext);

        // disable_mediator set to true in any case forces NONE and returns before the mediator
        // variable or context is read.
        if (networkInitExp != null && networkInitExp.eosAssignmentEnabled()
                && networkInitExp.getVariable("disable_mediator", "false")
                .equalsIgnoreCase("true")) {

            mMediatorContext.setMediatorType(MediatorType.NONE);
            return;
        }

        // An unknown or missing name keeps the type already in the context and only logs a
        // warning.
        String mediatorName = mediatorExp.getVariable("mediator", "");
        MediatorType mediatorType = MediatorType.findByStringValue(mediatorName);
        if (mediatorType != null) {
            mMediatorContext.setMediatorType(mediatorType);
        } else {
            AdLog.w(LOG_TAG, String.format("Invalid mediator type: %s", mediatorName));
        }

        // The context replaces the current one only when it holds a non-empty object for the type
        // now in effect.
        JSONObject mediatorJSONContext = mediatorExp.getJSONObject("context");
        if (!isMediatorJSONContextEmpty(mediatorJSONContext, mMediatorContext.getMediatorType())) {
            mMediatorContext.setContextJSONObject(mediatorJSONContext);
        }

        AdLog.d(LOG_TAG, "Finished updating MediatorContext. Mediator context: " + mMediatorContext);
    }

    /**
     * A missing context variable returns early and leaves prebid flags and data as they were.
     */
    private void setupAmazonPrebidConfig(EOSAssignment exp) {
        // Disables amazon prebid if context is not specified
        if (!exp.variableExists("context")) {
            AdLog.d(LOG_TAG, "Failed to set up Amazon Prebid Configuration - 'context' does not exist in EOS assignment");
            return;
        }

        AdLog.d(LOG_TAG, "Setting up Amazon Prebid Configuration");
        // Extract the amazon configuration details from bundle
        JSONObject bundleJsonObject = null;
        try {
            String amazonBundle = exp
                    .getVariable("context", null);
            bundleJsonObject = new JSONObject(amazonBundle);
        } catch (JSONException exception) {
            // On a parse failure the bundle stays null, both loaders then return null, and
            // setupAmazonPrebidData disables prebid because the app key is null.
            AdLog.e(LOG_TAG, "Failed to encode json object", exception);
        }

        // Pull out keys
        String amazonAppKey = loadAmazonAppKey(bundleJsonObject);
        JSONArray adConfigJsonArray = loadAmazonPrebidJsonConfig(bundleJsonObject);

        setupAmazonPrebidData(amazonAppKey, adConfigJsonArray);
        AdLog.d(LOG_TAG, "Finished setting up Amazon Prebid Configuration");
    }

    /**
     * Returns null for a null bundle or when amazon_app_key is absent or not a string.
     */
    private String loadAmazonAppKey(JSONObject bundleJsonObject) {
        if (bundleJsonObject == null) {
            return null;
        }
        String amazonAppKey = null;
        try {
            amazonAppKey = bundleJsonObject
                    .getString("amazon_app_key");
        } catch (JSONException exception) {
            AdLog.w(LOG_TAG, "Failed to get amazonAppKey");
        }
        return amazonAppKey;
    }

    /**
     * Reads the array stored under the mediator type's lowercased enum name; for a type named FOO
     * it reads key "foo", and a missing key gives null.
     */
    private JSONArray loadAmazonPrebidJsonConfig(JSONObject bundleJsonObject) {
        if (bundleJsonObject == null) {
            return null;
        }

        JSONArray amazonConfigContext = null;

        try {
            amazonConfigContext = bundleJsonObject
                    .getJSONArray(mMediatorContext.getMediatorType().name().toLowerCase());
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to get amazonConfigContext");
        }
        return amazonConfigContext;
    }

    /**
     * Reads the "json" object of the network init experiment: an optional ad-quality flag, a
     * per-mediator map of networks, and a report when mediation is off.
     */
    private void setUpNetworksToDisable(EOSAssignment exp) {
        try {
            JSONObject eosJSONObject = exp.getJSONObject("json");

            // If ISAdQuality is enabled for default networkInit experiment, AdQuality Adapter class needs to be initialized separately.
            // This is done using flag 'ISAdQuality'.
            if (eosJSONObject.has("ISAdQuality")) {
                // enabled defaults to false when the block exists without it.
                isISAdQualityEnabled = eosJSONObject.getJSONObject("ISAdQuality")
                        .optBoolean("enabled", false);
                AdLog.d(LOG_TAG, "EOS Setting - ISAdQuality is " + (isISAdQualityEnabled ? "enabled" : "disabled"));
            }

            // Uses the type already set by the mediator experiment, which is why that experiment
            // is applied first.
            String mediatorName = getMediatorType().name().toLowerCase();
            List<String> networkDisableList = new ArrayList<String>();
            if (eosJSONObject.has(mediatorName)) {
                JSONObject mediatorJSONObject = eosJSONObject.getJSONObject(mediatorName);
                // An empty network map logs an error and returns before the NONE report below.
                if (mediatorJSONObject.length() == 0) {
                    AdLog.e(LOG_TAG, "No networks listed in JSON from network_init EOS experiment");
                    return;
                }

                // Each network object is read with enabled defaulting to true, so only an explicit
                // false disables it; e.g. {"NetA":{"enabled":false},"NetB":{}} yields ["neta"].
                for (Iterator iterator = mediatorJSONObject.keys(); iterator.hasNext(); ) {
                    String networkName = (String) iterator.next();
                    JSONObject objectForKey = mediatorJSONObject.getJSONObject(networkName);
                    boolean isNetworkEnabled = objectForKey.optBoolean("enabled", true);

                    // Disable mediation networks based on remote EOS list
                    if (!isNetworkEnabled) {
                        networkDisableList.add(networkName.toLowerCase());
                    }
                }
                AdLog.d(LOG_TAG, String.format("Disabling network initialization for - %s", TextUtils.join(",",
                        networkDisableList)));

                // Replaces the list only when the mediator key exists; without it the previous
                // list stays.
                setNetworkDisableList(networkDisableList);
                AdLog.d(LOG_TAG, "Finished setting the list of networks to be disabled");
            }

            // Check if mediation is disabled
            if (getMediatorType() == MediatorType.NONE) {
                // With mediation off, an empty networks report with zero duration is sent so
                // initialization is still recorded.
                Map<String, String> networks = new HashMap<>();
                networks.put("networksInfo", "");
                if (getReportService() != null) {
                    getReportService().reportNetworksInitialized(networks, 0L, MediatorType.NONE);
                }
            }

        }
        catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to parse JSON from network_init EOS experiment");
        }
    }

    /**
     * Device, locale, version and last-crash attributes sent with the assignment request so
     * experiments can target them.
     */
    private static Map<String, Object> getZadeEOSAttributes() {
        Map<String, Object> zadeAttributes = new HashMap<>();
        zadeAttributes.put("zade_version", MeldelixAdsManager.version());
        zadeAttributes.put("zade_device.os", "Android");
        zadeAttributes.put("zade_device.osVersion", Build.VERSION.RELEASE);
        zadeAttributes.put("zade_device.manufacturer", Build.MANUFACTURER);
        zadeAttributes.put("zade_device.model", Build.MODEL);
        zadeAttributes.put("zade_device.locale", Locale.getDefault().toString());
        zadeAttributes.put("zade_device.country", Locale.getDefault().getCountry());
        zadeAttributes.put("zade_crashData.didCrashLastSession", CrashHandler.didLastSessionCrash());
        zadeAttributes.put("zade_crashData.timeSinceLastCrashMs", CrashHandler.timeSinceLastCrashMs());
        return zadeAttributes;
    }

    public static ZadeContext getZadeContext() {
        return mZadeContext;
    }

    public static MediatorContext getMediatorContext() {
        return mMediatorContext;
    }

    public ClientParameters getClientParameters() {
        return mClientParameters;
    }

    /**
     * Set the ads delegate.
     *
     * @param adsDelegate the ads delegate
     */
    public static void setAdsDelegate(AdsDelegate adsDelegate) {
        // Needs only the factory, so the delegate can be changed before startup finishes.
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.setAdsDelegate(adsDelegate);
    }

    /**
     * Only stored here; the flag is read back through isMemoryThresholdEnabled and logged by
     * start().
     */
    public static void setMemoryThresholdEnabled(boolean enable) {
        memoryThresholdEnabled = enable;
    }

    public static void setMemoryThreshold(long threshold) {
        memoryThreshold = threshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return memoryThresholdEnabled;
    }

    public static long getMemoryThreshold() {
        return memoryThreshold;
    }

    /**
     * Returns a new {@link BannerView}.
     *
     * @param activityContext
     *     The {@link Context} used to create the new {@link BannerView}.
     * @param slotName
     *     The block/slotId for this ad type.
     * @param maxWidth
     *     The maximum ad width.
     * @param maxHeight
     *     The maximum ad height.
     * @return The created banner view.
     */
    public static BannerView createBannerView(Activity activityContext, String slotName, int maxWidth, int maxHeight) {
        // The started check comes before argument checks, so an unstarted SDK throws
        // IllegalStateException even for null arguments.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, String.format("createBannerView called with activityContext: %s, slotName %s, maxAdSize (%d, %d)", activityContext, slotName, maxWidth, maxHeight));
        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createBannerView(activityContext, slotName, maxWidth, maxHeight);
    }

    /**
     * Returns a new {@link DAPView}.
     */
    public static DAPView createDAPView(Activity activityContext, String slotName, String surfaceName, int maxWidth, int maxHeight) {
        INSTANCE.assertStarted();

        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        // An empty surface name also throws NullPointerException, the same as null.
        if (TextUtils.isEmpty(surfaceName)) {
            throw new NullPointerException("surfaceName == null or surfaceName is empty");
        }

        return INSTANCE.mFactory.createDAPView(activityContext, slotName, surfaceName, maxWidth, maxHeight);
    }

    /**
     * Returns a new {@link PrestitialAd}.
     *
     * @param activityContext The {@link Context} used to create the new {@link PrestitialAd}.
     * @param slotName        The block/slotId for this ad type.
     * @return The created prestitial ad object.
     */
    public static PrestitialAd createPrestitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createPrestitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        // Unlike createBannerView, a null activity is not checked here and goes straight to the
        // factory.
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
    }

    /**
     * Returns a new {@link InterstitialAd}.
     *
     * @param activityContext The {@link Context} used to create the new {@link InterstitialAd}.
     * @param slotName        The block/slotId for this ad type.
     * @return The created interstitial ad object.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * API to create an Interstitial Controller.
     *
     * @param activityContext The {@link Context} used to create the new {@link InterstitialAd}.
     * @param slotName        The block/slotId for this ad type.
     * @return The created interstitial controller object.
     */
    protected static InterstitialController createInterstitialControllerInternal(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialControllerInternal called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createInterstitialControllerInternal(activityContext, slotName);
    }

    /**
     * Returns a new {@link InterstitialAd} for multiple slotNames (adUnits).
     *
     * @param activityContext   The {@link Context} used to create the new {@link InterstitialAd}.
     * @param multipleSlotNames Multiple block/slotIds for this ad type.
     * @return The created interstitial ad object.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String... multipleSlotNames) {
        // The slot names are not checked for null or empty before going to the factory.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + TextUtils.join(",", multipleSlotNames));
        return INSTANCE.mFactory.createInterstitialAd(activityContext, multipleSlotNames);
    }

    public static void loadCustomContent(Activity activityContext, CustomContentDelegate customContentDelegate, String slotName) {
        INSTANCE.assertStarted();

        // A null slot is logged and ignored rather than thrown, unlike the create methods.
        if (slotName == null) {
            AdLog.e(LOG_TAG, "slotName for loadCustomContent == null");
            return;
        }
        INSTANCE.mFactory.loadCustomContent(activityContext, customContentDelegate, slotName);
    }

    /**
     * Creates a new {@link RewardedAd}.
     *
     * @param slotName The block/slotId for this ad type.
     */

    public static RewardedAd createRewardedAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createRewardedAd called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
    }

    /**
     * API to create a Rewarded Controller.
     * Use {@link #createRewardedAd} to construct {@link RewardedAd}.
     *
     * @param activityContext The {@link Context} used to create the new {@link RewardedAd}.
     * @param slotName        The block/slotId for this ad type.
     * @return The created rewarded ad controller object.
     */

    protected static RewardedController createRewardedControllerInternal(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createRewardedControllerInternal called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createRewardedControllerInternal(activityContext, slotName);
    }

    /**
     * Creates a new {@link MeldelixInGameAd}.
     *
     * @param slotName             The block/slotId for this ad type.
     * @param surfaceName          The display context where the ad is shown
     * @param meldelixInGameAdDelegate The listener for this instance.
     */
    public static MeldelixInGameAd createMeldelixInGameAd(String slotName,
                                                    String surfaceName,
                                                    ZIGDelegate meldelixInGameAdDelegate) {
        // An empty slot or surface name throws NullPointerException, the same as null, and a
        // delegate is required.
        INSTANCE.assertStarted();

        // Check for valid slot name
        if (TextUtils.isEmpty(slotName)) {
            throw new NullPointerException("slotName == null or slotName is empty");
        }

        // Check for valid surface name
        if (TextUtils.isEmpty(surfaceName)) {
            throw new NullPointerException("surfaceName == null or surfaceName is empty");
        }

        // Check for valid delegate
        if (meldelixInGameAdDelegate == null) {
            throw new NullPointerException("zigDelegate == null");
        }

        return INSTANCE.mFactory.createMeldelixInGameAd(slotName, surfaceName, meldelixInGameAdDelegate);
    }

    /**
     * Completes the activity for the given credit.
     */
    public static void completeActivity(Activity activityContext, final IncentivizedCredit credit, final CompleteActivityListener listener) {
        // The listener may be null; only the credit is checked before the factory completes the
        // activity.
        INSTANCE.assertStarted();

        if (credit == null) {
            throw new NullPointerException("credit == null");
        }
        INSTANCE.mFactory.completeActivity(activityContext, credit, listener);
    }

    /**
     * Passes the processed credit to the factory's incentivized credit queue.
     */
    public static void onProcessedCredit(IncentivizedCredit rewardProcessed) {
        INSTANCE.assertStarted();

        if (rewardProcessed == null) {
            throw new NullPointerException("credit == null");
        }
        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(rewardProcessed);
    }

    /**
     * Builds the credit from its parts and goes through the same checks as the overload above.
     */
    public static void onProcessedCredit(String adUnitId, String callbackId, String rewardReceipt, String transactionId, String originalTransactionId) {
        onProcessedCredit(new IncentivizedCredit(adUnitId, callbackId, rewardReceipt, transactionId, originalTransactionId));
    }

    /**
     * The callback is stored here and also handed to the tracker, so both paths report through the
     * same delegate.
     */
    public static void setTrackCallback(AdsTrackDelegate adsTrackDelegate) {
        mTrackCallback = adsTrackDelegate;
        MeldelixAdsTracker.setTrackCallback(mTrackCallback);
    }

    public static void makeTrackCall(String category, String action, String result, String label, String gameClass, String userId,
                                     String globalExperimentId, String localExperimentId) {
        // The prebid setup uses this for failure and warning events, which are dropped while no
        // callback is set.
        if (mTrackCallback != null) {
            mTrackCallback.makeTrackCall(category, action, result, label, gameClass, userId, globalExperimentId, localExperimentId);
        }
    }

    public static void setGamTrackingEnabled(boolean enabled) {
        gamTrackingEnabled = enabled;
    }

    public static boolean isGamTrackingEnabled() { return gamTrackingEnabled; }

    public static boolean isAmazonPrebidEnabled() {
        return isAmazonPrebidEnabled;
    }

    public static HashMap<String, AmazonPrebidConfigData> getAmazonPrebidConfigData() {
        return amazonPrebidData;
    }

    /**
     * Sets targeting parameter that is bound to the entire life of SDK.
     */
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        // Throws while the factory is null, so it works from initialize onward but not before
        // start.
        AdLog.d(LOG_TAG, "addGlobalTargetingParameter called with key: " + key + "and value: " + value);
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.addGlobalContextParameter(key, value);
    }

    /**
     * Removes the targeting parameter defined by key.
     */
    public static void removeGlobalTargetingParameter(String key) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }

    /**
     * Removes all the global targeting parameters that is defined when calling addGlobalTargetingParameter
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }

    /**
     * Stored for the factory built later, and pushed to the factory at once if it already exists.
     */
    public static void setAdEngineUrlOverride(String adEngineUrlOverride) {
        INSTANCE.mAdEngineUrlOverride = adEngineUrlOverride;
        // apply here if factory exists as well, otherwise it will be applied when start is called
        if (INSTANCE.mFactory != null) {
            INSTANCE.mFactory.setAdEngineUrlOverride(adEngineUrlOverride);
        }
    }

    /**
     * Read from local storage through the context, so it works without the SDK being started.
     */
    public static AdImpressionDetails getLastFullScreenImpressionDetails(Context context) {
        return DefaultAdLocalStorage.getLastFullScreenAdImpressionDetails(context);
    }

    public static AdImpressionDetails getLastBannerImpressionDetails(Context context) {
        return DefaultAdLocalStorage.getLastBannerAdImpressionDetails(context);
    }

    /**
     * Passes the id to the shared app load id holder and returns its validation result.
     */
    public static ZadeAppLoadId.ValidationResult setAppLoadId(Long appLoadId) {
        return ZadeAppLoadId.INSTANCE.set(appLoadId);
    }

    /**
     * Wires the factory's collaborators on one handler thread: configuration, local storage,
     * remote service, report service, credit queue and ad services.
     */
    private static AdFactory createDefaultAdFactory(String appId, int clientId, AuthProvider authProvider,
                                                    AdTargetingParameters targetingParameters,
                                                    ClientConfigOptions clientConfigOptions, JSONObject initializationConfig) {
        // Guards against building a second factory for a started instance.
        if (INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }

        HandlerThread handlerThread = new HandlerThread("AdsPeriodicTasks");
        // With an initialization config the configuration is built from it; otherwise the default
        // configuration is used.
        AdConfiguration configuration = (initializationConfig == null)
            ? new DefaultAdConfiguration(handlerThread)
            : new InitializationConfigurationAdConfiguration(handlerThread, initializationConfig);
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage(configuration, handlerThread);
        // The engine URL override is read now, so later changes reach the factory only through
        // setAdEngineUrlOverride.
        AdRemoteService remoteService =
                new DefaultCacheableAdRemoteService(authProvider, configuration, clientId, targetingParameters, INSTANCE.mAdEngineUrlOverride);
        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, handlerThread);
        DefaultIncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);
        DefaultAdStandInLoadService defaultAdStandInLoadService = new DefaultAdStandInLoadService(configuration);
        // These setters close the loops after construction: the report service needs the remote
        // service, and both the remote service and configuration need the report service.
        remoteService.setReportService(reportService);
        configuration.setRemoteService(remoteService);
        configuration.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters factoryParameters = new DefaultAdFactory.DefaultAdFactoryParameters();

        factoryParameters.mConfiguration = configuration;
        factoryParameters.mLocalStorage = localStorage;
        factoryParameters.mRemoteService = remoteService;
        factoryParameters.mIncentivizedCreditQueue = incentivizedCreditQueue;
        factoryParameters.mReportService = reportService;
        // Ad services are created by reflection; entries that fail are left out rather than
        // stopping startup.
        factoryParameters.mAdServices = setupAdServices(configuration, clientConfigOptions);
        factoryParameters.mStandInLoadService = defaultAdStandInLoadService;
        factoryParameters.mHandlerThread = handlerThread;

        // Null options are replaced with defaults so the factory always has an options object.
        if (clientConfigOptions != null) {
            factoryParameters.mClientConfigOptions = clientConfigOptions;
        } else {
            factoryParameters.mClientConfigOptions = new ClientConfigOptions();
        }

        factoryParameters.mAppId = appId;
        factoryParameters.mClientId = clientId;

        DefaultAdFactory factory = new DefaultAdFactory(factoryParameters);
        return factory;
    }

    /**
     * Builds one service per map entry; failures log a warning and are skipped, so the result may
     * be empty.
     */
    private static Map<String, AdService> setupAdServices(AdConfiguration configuration, ClientConfigOptions clientConfigOptions) {
        Map<String, AdService> instances = new HashMap<>();

        Map<String, String> adServiceClassNameByKeyMap = createAdServiceClassNameByKeyMap(clientConfigOptions);

        for (Map.Entry<String, String> entry : adServiceClassNameByKeyMap.entrySet()) {
            String key = entry.getKey();
            String adServiceClassName = entry.getValue();

            AdService adService = createAdService(adServiceClassName, configuration);

            if (adService != null) {
                instances.put(key, adService);
            } else {
                Log.w(LOG_TAG, "Warning: " + adServiceClassName + " could not be found and the mediator will not be started." +
                        " If your game is not integrated with this mediator, please ignore this message");
            }
        }
        return instances;
    }

    /**
     * The map holds a single fixed entry, the GAM key mapped to its class name.
     */
    private static Map<String, String> createAdServiceClassNameByKeyMap(ClientConfigOptions clientConfigOptions) {
        Map<String, String> adServiceClassNameByKeyMap = new HashMap<>();
        adServiceClassNameByKeyMap.put(GAM_AD_SERVICE_KEY, GAM_AD_SERVICE_CLASS_NAME);
        return adServiceClassNameByKeyMap;
    }

    /**
     * Loads the class, calls its constructor that takes an AdConfiguration, and returns null when
     * the result is not an AdService.
     */
    private static AdService createAdService(String adServiceClassName, AdConfiguration configuration) {
        Class<?> adServiceClass = ReflectionClass.load(adServiceClassName);
        ReflectionConstructor ctor = new ReflectionConstructor(adServiceClass, AdConfiguration.class);
        Object classInstance = ctor.invoke(configuration);

        if (classInstance instanceof AdService) {
            return (AdService) classInstance;
        }

        return null;
    }

    public Mediator getMediator() {
        return mMediator;
    }

    /**
     * Type NONE notifies the delegate that mediator initialization finished unsuccessfully and
     * creates no mediator.
     */
    private void initializeMediator(Context context, AdsDelegate adsDelegate, AdReportService reportService,
                                    MediatorContext mediatorContext) {

        if (mediatorContext.getMediatorType() == MediatorType.NONE) {
            if (adsDelegate != null) {
                String mediatorSdk = "Mediator: " + mediatorContext.getMediatorType().toString();
                adsDelegate.mediatorSdkInitializationFinished(mediatorContext.getMediatorType().toString(), mediatorSdk, false);
            }
            return;
        }

        // CCPA toggle for facebook, set before the mediator initializes
        MeldelixFacebookMediator.toggleCCPAStatus(!PrivacyConsent.getInstance().isPlayerCCPAConsent());

        // The consent toggle above runs before the mediator is created, so networks start with
        // that setting already applied.
        mMediator = MediatorFactory.create(mediatorContext.getMediatorType());
        if (mMediator != null) {
            // initialize and preInitializeNetworkSdks run on the calling thread, while
            // initializeSdkIfNecessary is posted to the main looper and runs later.
            mMediator.initialize(context, adsDelegate, reportService, mediatorContext);
            mMediator.preInitializeNetworkSdks();

            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run(){
                    mMediator.initializeSdkIfNecessary();
                }
            });

        } else {
            // A null mediator from the factory is logged and reported to the delegate as failed.
            String mediatorSdk = "Failed to initialize " + mediatorContext.getMediatorType().toString() + " mediator";
            AdLog.e(LOG_TAG, mediatorSdk);
            if (adsDelegate != null) {
                adsDelegate.mediatorSdkInitializationFinished(mediatorContext.getMediatorType().toString(), mediatorSdk, false);
            }
        }
    }

    /**
     * Returns false while no mediator exists, e.g. with type NONE or before start().
     */
    public static boolean showMediationDebugger() {
        if (INSTANCE.mMediator == null) {
            AdLog.e(LOG_TAG, "Mediation Debugger is null");
            return false;
        }

        return INSTANCE.mMediator.showMediationDebugger();
    }

    public static MeldelixPrivacyPolicy getPrivacyPolicy() {
        return PrivacyConsent.getInstance();
    }

    /**
     * Null while no mediator exists, as with the debugger above.
     */
    public static AdsNetworkInfo getAdsNetworkInfo() {
        if (INSTANCE.mMediator == null) {
            return null;
        }

        return INSTANCE.mMediator.getAdsNetworkInfo();
    }

    public static boolean extendedCallbacksEnabled() {
        return extendedCallbacksEnabled;
    }

    public static void setExtendedCallbacksEnabled(boolean enabled) {
        extendedCallbacksEnabled = enabled;
    }

    public static boolean isMeldelixInGameEnabled() {
        return meldelixInGameEnabled;
    }

    /**
     * Package-private access to the factory; null before initialize and after stop.
     */
    AdFactory getAdFactory() {
        return mFactory;
    }

    /**
     * Finishes startup after assignments are applied: every step below reads flags those
     * experiments set, so it must not run earlier.
     */
    void start() {
        if (mStarted.get()) {
            return;
        }

        // The factory is started first, since the global parameter and the report service below
        // use it.
        mFactory.start(mContext, mAdsDelegate, mOptions);
        mFactory.addGlobalContextParameter(CLIENT_MEDIATOR_KEY, new AdTargetingValue(mMediatorContext.getMediatorType().toString()));

        // Test mode is on only when options exist and request it.
        toggleNetworksTestMode(mOptions != null && mOptions.isNetworksTestModeEnabled());

        // Initialize PrivacyConsent
        PrivacyConsent.getInstance().initialize(mContext);
        MeldelixAdsImpressionTracker.getInstance().initialize(mAdsDelegate);

        // Without ad quality enabled, a not-attempted result is reported so the outcome is always
        // recorded.
        AdReportService reportService = mFactory.getConfiguration().getReportService();
        if (isISAdQualityEnabled) {
            AdLog.d(LOG_TAG, "ISAdQuality - initializing");
            initializeAdQualitySDK("ISAdQuality", reportService);
        } else {
            AdLog.d(LOG_TAG, "ISAdQuality - will not be initialized");
            reportService.reportAqInitialized(AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, false,
                    AdQualityInitErrorCode.DisabledByNetworkInitEos);
        }

        // Development mode starts only when the options ask for it.
        if (mOptions != null && mOptions.isDevelopmentModeEnabled()) {
            DevelopmentModeController.start();
        }

        // The mediator starts after privacy consent is initialized, so its consent state is known.
        initializeMediator(mContext, mAdsDelegate, reportService, mMediatorContext);

        // Initialize and Start mediation settings manager
        MeldelixMediationSettingsManager.getInstance().initialize(mContext);

        // Initialization is reported with the consent value before the started flag is set.
        reportService.reportInitialized(PrivacyConsent.getInstance().isConsentExplicitlyYesAsInt());
        reportInitializedDetails(reportService);
        // Only here do the ad-creation methods stop throwing, and a new start call is now rejected
        // as already started.
        mStarted.set(true);
        mInitializing.set(false);
        if (memoryThresholdEnabled) {
            AdLog.m(LOG_TAG, "Initializing ZADEAdsManager with MemoryThreshold Enabled", mContext);
        }

        // Enables rewards and sets the optional feature list on the user context.
        mZadeContext.getUserContext().setRewardEnabled(true);
        List<String> optionalFeatures = new ArrayList<>();
        optionalFeatures.add("sendRequest");
        mZadeContext.getUserContext().setOptionalFeatures(optionalFeatures);

        triggerSessionStartSuccessful();

        AdLog.d(LOG_TAG, "MeldelixAdsManager started with context: " + mContext + ", mediatorType: "
                + mMediatorContext.getMediatorType() + ", zadeContext: " + mZadeContext + ", factory: " + mFactory
                + ", delegate: " + mAdsDelegate + ", options: " + mOptions);
    }

    /**
     * A null adapter turns the flag off and reports a reflection error instead of starting.
     */
    private void initializeAdQualitySDK(String flagName, AdReportService reportService) {
        mAdQualityAdapter = AdQualityAdapterFactory.createAdQualityAdapterFactory(flagName);
        if (mAdQualityAdapter != null) {
            mAdQualityAdapter.start(mContext, reportService);
        } else {
            isISAdQualityEnabled = false;
            AdLog.d(LOG_TAG, "mAdQualityAdapter is null, hence Ad Quality will not be initialized.");
            reportService.reportAqInitialized(AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, false,
                    AdQualityInitErrorCode.ReflectionError);
        }
    }

    /**
     * Runs on the shared thread pool so the advertiser info lookup and string building stay off
     * the calling thread.
     */
    private void reportInitializedDetails(AdReportService reportService) {
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            String deviceModelIdentifier = Build.MANUFACTURER + ":" + Build.MODEL;
            String country = Locale.getDefault().getCountry();
            String eos = getEosExperimentsAndVariants();
            Map<String, String> advertiserInfo = retrieveAdvertiserInfo();
            String advertiserId = advertiserInfo == null ? null : advertiserInfo.get(ADVERTISER_ID);
            String limitedAdTrackingEnabled = advertiserInfo == null ? null : advertiserInfo.get(LIMITED_AD_TRACKING_ENABLED);

            reportService.reportInitializedDetails(deviceModelIdentifier, country, eos, advertiserId, limitedAdTrackingEnabled);
            }
        });
    }

    /**
     * Joins assignments as "experiment:variant" pairs, e.g. zade_banner:b and zade_zig:a give
     * "zade_banner:b;zade_zig:a"; pair order follows the map.
     */
    private String getEosExperimentsAndVariants() {
        StringBuilder eos_assignments_string = new StringBuilder();
        Map<String, EOSAssignment> assignments = mAssignmentsProvider.getAssignments();

        if ((assignments == null) || assignments.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, EOSAssignment> entry : assignments.entrySet()) {
            // Each pair gets a leading separator, and the substring below removes the first one.
            eos_assignments_string.append(";").append(entry.getKey()).append(":").append(entry.getValue().getVariant());
        }

        // Also cached for getEOSAssignments; returns null and leaves the cache unchanged when
        // there are no assignments.
        eosAssignments = eos_assignments_string.substring(1);
        return eosAssignments;
    }

    /**
     * Returns an empty map when the proxy is absent or its SDK class is missing; callers then read
     * null for both values.
     */
    private Map<String, String> retrieveAdvertiserInfo() {
        Map<String, String> advertiserInfoMap = new HashMap<>();
        GooglePlayServicesProxy googlePlayServicesProxy = GooglePlayServicesProxy.getInstance();

        if (googlePlayServicesProxy == null) {
            return advertiserInfoMap;
        }

        try {
            googlePlayServicesProxy.loadAdvertisingInfo(mContext);
        } catch (ClassNotFoundException e) {
            AdLog.e(LOG_TAG, "The GooglePlayServices SDK was not included", e);
            return advertiserInfoMap;
        }

        // Both values are read after a successful load; the tracking flag is stored as "true" or
        // "false".
        advertiserInfoMap.put(ADVERTISER_ID, googlePlayServicesProxy.getAdId());
        advertiserInfoMap.put(LIMITED_AD_TRACKING_ENABLED, Boolean.toString(googlePlayServicesProxy.getLimitedAdTracking()));

        return advertiserInfoMap;
    }

    /**
     * Clears both flags and nulls the factory and client parameters, so a later start rebuilds
     * them.
     */
    private void stop(Context context) {
        mStarted.set(false);
        mInitializing.set(false);
        if(mFactory != null){
            mFactory.destroy();
        }
        mAuthManager.shutdown();
        // Nulling the factory makes factory-only calls throw and pause and resume do nothing.
        mFactory = null;
        mClientParameters = null;
    }

    /**
     * Unlike assertFactoryNotNull, this also throws during initialization while assignments are
     * still being fetched.
     */
    private void assertStarted() {
        if (!INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Parses prebid entries into the map; prebid is enabled only if every entry is valid, so a
     * single bad entry clears the map.
     */
    private void setupAmazonPrebidData(String amazonAppKey, JSONArray amazonConfigAdData) {
        // Reset first, so every early return below leaves prebid disabled.
        isAmazonPrebidEnabled = false;
        if (amazonAppKey == null)
            return;
        String extraBundle = "amazon:" + amazonAppKey;
        amazonPrebidData = new HashMap<String, AmazonPrebidConfigData>();
        // An empty or missing array is tracked as missing data and leaves the map null.
        if (amazonConfigAdData == null || amazonConfigAdData.length() == 0) {
            makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data missing",
                    extraBundle, null, null, null);
            amazonPrebidData = null;
            return;
        }

        int len = amazonConfigAdData.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jObj = amazonConfigAdData.getJSONObject(i);
                String networkName = jObj.getString("name");
                String adUnitId = jObj.getString("ad_unit");
                String slotUUID = jObj.getString("amazon_uuid");
                int height = jObj.getInt("height");
                int width = jObj.getInt("width");
                // Empty strings or negative sizes reject the whole set; zero height or width is
                // accepted.
                if (TextUtils.isEmpty(networkName) || TextUtils.isEmpty(adUnitId)
                        || TextUtils.isEmpty(slotUUID) || height < 0 || width < 0) {
                    makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data invalid",
                            extraBundle, null, null, null);
                    amazonPrebidData = null;
                    return;
                }
                AmazonPrebidConfigData item = new AmazonPrebidConfigData(networkName, adUnitId, amazonAppKey, slotUUID, height, width);
                // A repeated ad unit keeps the first entry and tracks a warning, without stopping
                // the parse.
                if (!amazonPrebidData.containsKey(adUnitId))
                    amazonPrebidData.put(adUnitId, item);
                else {
                    makeTrackCall("ads_prebid", "initialize_library", "warning", "zade: duplicate adUnit entry",
                            extraBundle, null, null, null);
                }
            } catch (JSONException exception) {
                makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data parsing exception",
                        extraBundle, null, null, null);
                amazonPrebidData = null;
                return;
            }
        }
        // Reached only after every entry passed, so the map and the enabled flag agree.
        isAmazonPrebidEnabled = true;
    }

    /**
     * Passes the flag to the mediator's network test mode; start() calls it with options'
     * test-mode setting.
     */
    private void toggleNetworksTestMode(boolean enable) {
        MeldelixFacebookMediator.toggleFacebookTestMode(enable);
    }
}
