/*
 * Wraps MoPub SDK classes that are reached only through reflection by class name. Each instance
 * owns one SdkConfiguration$Builder created in the constructor. Callers set options on it with
 * enableMoPubLogger, setExcludedNetworks or setAlternativeNetworks, then call
 * buildSdkConfiguration, and finally pass the result to callMoPubInitializationMethod. Static
 * helpers read MoPub's private adapter-configuration state, push consent, and build the impression
 * tracker with java.lang.reflect.Proxy listeners. Missing classes or methods surface as checked
 * reflection exceptions for the caller to handle.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class MoPubSdkWrapper {

    /**
     * Both fields are set once in the constructor; every builder method on this instance mutates
     * the same builder object.
     */
    private Class<?> sdkConfigurationBuilderClass;
    private Object sdkConfigurationBuilder;
    private static final String LOG_TAG = MoPubSdkWrapper.class.getSimpleName();
    private final static int MOPUB_LOG_LEVEL_DEBUG = 20;
    private final static int MOPUB_LOG_LEVEL_INFO = 30;
    private final static int MOPUB_LOG_LEVEL_NONE = 70;

    /**
     * Throws if the MoPub builder class or its String constructor is absent, so a caller can treat
     * construction failure as "MoPub not present".
     */
    public MoPubSdkWrapper(String adUnitId) throws Exception{
        sdkConfigurationBuilderClass = getMoPubClass("com.mopub.common.SdkConfiguration$Builder");
        sdkConfigurationBuilder = sdkConfigurationBuilderClass.getConstructor(String.class).newInstance(adUnitId);
    }

    /**
     * Builds a dynamic proxy for the tracker delegate interface, creates the tracker through its
     * no-argument constructor, and calls initialize(proxy) on it.
     */
    static public Object createImpressionTracker(final MoPubImpressionTrackDelegate delegate) throws Exception {

        final Class<?> meldelixMoPubImpressionTrackerDelegateClass = getMoPubClass("com.meldelix.sdk.mobileads.MeldelixMoPubImpressionTrackDelegate");
        Object meldelixMoPubImpressionTrackDelegateProxy = Proxy.newProxyInstance(meldelixMoPubImpressionTrackerDelegateClass.getClassLoader(),
                new Class[]{meldelixMoPubImpressionTrackerDelegateClass},
                new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only didTrackImpression is forwarded, with its first argument cast to
                // JSONObject; every other proxied call returns null.
                if (method.getName().equals("didTrackImpression")) {
                    delegate.didTrackMoPubImpression((JSONObject) args[0]);
                }
                return null;
            }
        });


        final Class<?> meldelixMoPubImpressionTrackerClass = getMoPubClass("com.meldelix.sdk.mobileads.MeldelixMoPubImpressionTracker");
        // Class.newInstance requires a public no-argument constructor and rethrows any exception
        // that constructor throws.
        Object meldelixMoPubImpressionTracker = meldelixMoPubImpressionTrackerClass.newInstance();
        Method initializeMethod = meldelixMoPubImpressionTrackerClass.getMethod("initialize", meldelixMoPubImpressionTrackerDelegateClass);
        initializeMethod.invoke(meldelixMoPubImpressionTracker, meldelixMoPubImpressionTrackDelegateProxy);

        return meldelixMoPubImpressionTracker;
    }

    /**
     * Returns a proxy whose calls run action only when the method name equals listenerMethod;
     * matching is by name alone, and every call returns null.
     */
    private Object createListenerProxy(Class<?> listenerClass, final String listenerMethod, final Runnable action) {
        return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass },
                new InvocationHandler() {

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if(method.getName().equals(listenerMethod)) {
                            action.run();
                        }
                        return null;
                    }
        });
    }

    /**
     * Reads MoPub's private static field sAdapterConfigurationManager; because the field is
     * static, the object argument to Field.get is ignored.
     */
    public static Object getAdapterConfigManagerObject() throws Exception{
        final Class<?> mopubClass = getMoPubClass("com.mopub.common.MoPub");
        Field moPubAdapterConfigurationManagerObjField = mopubClass.getDeclaredField("sAdapterConfigurationManager");
        moPubAdapterConfigurationManagerObjField.setAccessible(true);
        return moPubAdapterConfigurationManagerObjField.get(mopubClass);
    }

    /**
     * Never throws: any failure is logged and an empty HashMap is returned. On success it returns
     * the map object held in the SDK's private mAdapterConfigurations field, not a copy.
     */
    public static Map<String, Object> getAdapterConfigObjects() {
        Map <String, Object> adapterConfigObjs = new HashMap<String, Object>();
        try {

            Object moPubAdapterConfigurationManagerObj = getAdapterConfigManagerObject();
            Class<?> adapterConfigurationManagerClass = getMoPubClass("com.mopub.common.AdapterConfigurationManager");
            Field adapterConfigObjField = adapterConfigurationManagerClass.getDeclaredField("mAdapterConfigurations");
            adapterConfigObjField.setAccessible(true);
            // The unchecked cast assumes map keys are class names, as getNetworksMetadata relies
            // on when it loads each key as a class.
            adapterConfigObjs = (Map<String,Object>) adapterConfigObjField.get(moPubAdapterConfigurationManagerObj);

        } catch (Exception e) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "getAdapterConfigObjects failed with message: " + e.getMessage());
        }
        return adapterConfigObjs;
    }

    /**
     * String.replace removes every occurrence of the marker, so "mopubintegration-foo" becomes
     * "foo". A null network name throws NullPointerException here.
     */
    public static String getAdapterName(Class adapterConfigurationClass, Map.Entry<String, Object> adapterConfigObj) throws Exception {
        String adapterName = (String)adapterConfigurationClass.getMethod("getMoPubNetworkName").invoke(adapterConfigObj.getValue());
        return adapterName.replace("mopubintegration-", "");
    }

    public static String getAdapterVersion(Class adapterConfigurationClass, Map.Entry<String, Object> adapterConfigObj) throws Exception{
        return (String)adapterConfigurationClass.getMethod("getAdapterVersion").invoke(adapterConfigObj.getValue());
    }

    static Class getMoPubClass(String classname) throws ClassNotFoundException {
        return Class.forName(classname);
    }

    /**
     * true maps to 20 (debug) and false to 30 (info); the value is later passed to
     * LogLevel.valueOf(int).
     */
    private int getMopubLogLevel(boolean isDebugLogEnabled){
        return isDebugLogEnabled ? MOPUB_LOG_LEVEL_DEBUG : MOPUB_LOG_LEVEL_INFO;
    }

    public static String getSdkVersion(Class adapterConfigurationClass, Map.Entry<String, Object> adapterConfigObj) throws Exception{
        return (String)adapterConfigurationClass.getMethod("getNetworkSdkVersion").invoke(adapterConfigObj.getValue());
    }

    /**
     * Grants consent for every PrivacyConsent status except No, so an unset or unknown status also
     * grants. Only reflection failures are caught; other runtime exceptions propagate to the
     * caller.
     */
    public static void updateConsent() {
        try {
            Class<?> mopubClass = getMoPubClass("com.mopub.common.MoPub");
            if(mopubClass == null){
                return;
            }
            Method getPersonalInformationManagerMethod = mopubClass.getMethod("getPersonalInformationManager");
            Class personmanagerClass = getMoPubClass("com.mopub.common.privacy.PersonalInfoManager");
            Object personmanager = getPersonalInformationManagerMethod.invoke(mopubClass);

            // The manager object comes from a static getter, so invoking it with the class as
            // receiver works because the receiver is ignored.
            Method method = PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.No ? personmanagerClass.getMethod("grantConsent") : personmanagerClass.getMethod("revokeConsent");
            method.invoke(personmanager);
        }catch (NoSuchMethodException e){
            if(AdLog.isEnabled()){
                AdLog.e(LOG_TAG, "Failed to get method: " + e.getMessage());
            }
        }catch (IllegalAccessException | InvocationTargetException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to executed method: " + e.getMessage());
            }
        }catch (ClassNotFoundException e){
            if(AdLog.isEnabled()){
                AdLog.e(LOG_TAG, "Failed to get class: " + e.getMessage());
            }
        }
    }

    /**
     * Applies GDPR consent through MeldelixMediationSettingsManager, adds each mediated network's
     * key map, then builds the configuration. mediatedNetworkConfigurations must be non-null,
     * because iterating its entries would otherwise throw.
     */
    public Object buildSdkConfiguration(final Map<String,Map<String,String>> mediatedNetworkConfigurations, Context context) throws Exception{

        Object builder = MeldelixMediationSettingsManager.getInstance().setGDPRConsent(sdkConfigurationBuilderClass, sdkConfigurationBuilder, context);

        // The method is looked up once and then invoked once per network entry, in map iteration
        // order.
        Method withMediatedNetworkConfigurationMethod = sdkConfigurationBuilderClass.getMethod("withMediatedNetworkConfiguration", String.class, Map.class);
        //Add all the required keys to initialize other networks
        for(Map.Entry<String,Map<String,String>> networkConfig : mediatedNetworkConfigurations.entrySet()){
            String networkName = networkConfig.getKey();
            Map<String, String> keys = networkConfig.getValue();
            withMediatedNetworkConfigurationMethod.invoke(sdkConfigurationBuilder, networkName, keys);
        }

        // The configuration is built from the builder returned by setGDPRConsent.
        Method buildMethod = sdkConfigurationBuilderClass.getMethod("build");
        return buildMethod.invoke(builder);
    }

    /**
     * Wraps runnable in an SdkInitializationListener proxy fired on onInitializationFinished, then
     * invokes the named static MoPub method.
     */
    public void callMoPubInitializationMethod(final String methodName, Context context, Object sdkConfigurationBuilder, Runnable runnable)throws Exception{
        Class<?> sdkInitializationListenerInterface = getMoPubClass("com.mopub.common.SdkInitializationListener");
        Object sdkInitializationListener = createListenerProxy(sdkInitializationListenerInterface, "onInitializationFinished", runnable);
        Class<?> mopubClass = getMoPubClass("com.mopub.common.MoPub");
        // getMethod matches parameter types exactly, so the passed object's runtime class must
        // equal the declared parameter type of methodName.
        Method initializationMethod = mopubClass.getMethod(methodName, Context.class, sdkConfigurationBuilder.getClass(), sdkInitializationListenerInterface);
        initializationMethod.invoke(mopubClass, context, sdkConfigurationBuilder, sdkInitializationListener);
    }

    /**
     * Converts the debug flag to a MoPub LogLevel through its static valueOf(int) and stores it on
     * this instance's builder.
     */
    public void enableMoPubLogger(boolean isDebugLogEnabled) throws Exception{
        Class<?> mopubLogLevelClass = getMoPubClass("com.mopub.common.logging.MoPubLog$LogLevel");
        Method mopubLogLevelValueOfMethod = mopubLogLevelClass.getMethod("valueOf", int.class);
        Object logLevelObj = mopubLogLevelValueOfMethod.invoke(mopubLogLevelClass, getMopubLogLevel(isDebugLogEnabled));
        Method builderMethod = sdkConfigurationBuilderClass.getMethod("withLogLevel", mopubLogLevelClass);
        builderMethod.invoke(sdkConfigurationBuilder, logLevelObj);
    }

    /**
     * preinitNetworks must be non-null, because Arrays.asList throws on null; the only caller
     * checks this with hasPreInitializedNetworks. Duplicate names collapse in the set.
     */
    public void setAlternativeNetworks(String[] preinitNetworks) throws Exception{
        Method withAlternativeNetworksMethod = sdkConfigurationBuilderClass.getMethod("meldelixWithAlternativeNetworks", Set.class);
        HashSet adapterConfigurationClasses = new HashSet<>(Arrays.asList(preinitNetworks));
        withAlternativeNetworksMethod.invoke(sdkConfigurationBuilder, adapterConfigurationClasses);
    }

    /**
     * Returns early on a null or empty array, so the custom builder method is not looked up when
     * there is nothing to exclude.
     */
    public void setExcludedNetworks(String[] excludedNetworks) throws Exception{
        if(excludedNetworks == null || excludedNetworks.length == 0)
            return;
        Method meldelixWithExcludedNetworksMethod = sdkConfigurationBuilderClass.getMethod("meldelixWithExcludedNetworks", Set.class);
        HashSet excludedClasses = new HashSet<>(Arrays.asList(excludedNetworks));
        meldelixWithExcludedNetworksMethod.invoke(sdkConfigurationBuilder, excludedClasses);
    }
}
