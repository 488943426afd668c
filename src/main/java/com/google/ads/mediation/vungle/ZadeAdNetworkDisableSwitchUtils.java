/*
 * Uses reflection to learn whether initialization is blocked. It resolves a switch class and its
 * one-String static method by name on every call, passes in the caller's tag, and converts the
 * reply to a boolean. If the class is absent, the method cannot be found or accessed, or the
 * invocation throws, it logs a warning and returns false.
 */
package com.google.ads.mediation.vungle;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ZadeAdNetworkDisableSwitchUtils {
    private static final String GAM_AD_NETWORK_DISABLE_SWITCH_CLASSNAME = "com.meldelix.sdk.mobileads.GAMAdNetworkDisableSwitch";

    private static final String IS_BLOCKED_BY_ZADE_METHOD_NAME = "isBlockedByZade";

    public static final String SUCCESSFULLY_DISABLED_MESSAGE = "Initialization failed: Network Initialization disabled by ZADE";

    // Reflectively asks the ZADE disable switch whether initialization is blocked; false if it can't be queried
    public static boolean isBlockedByZade(final String tag) {
        try {
            final Class<?> clazz = Class.forName(GAM_AD_NETWORK_DISABLE_SWITCH_CLASSNAME);
            final Method method = clazz.getDeclaredMethod(IS_BLOCKED_BY_ZADE_METHOD_NAME, String.class);
            // With no instance supplied, the call works only for a static method. Failures inside
            // the target are wrapped in InvocationTargetException.
            final Object result = method.invoke(null, tag);
            // A null reply gives false instead of failing on unboxing.
            return result != null && (boolean) result;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // The warning goes under the caller's tag, and a null exception message prints as
            // null.
            Log.w(tag, String.format("Failed to check whether ZADE blocked initialization - %s", e.getMessage()));
            return false;
        }
    }
}
