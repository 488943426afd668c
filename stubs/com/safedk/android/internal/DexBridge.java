// Stand-in for SafeDK's bridge (com.safedk.android.internal), which is not rebuilt: every SDK is
// enabled here.
package com.safedk.android.internal;

public class DexBridge {

    public static boolean isSDKEnabled(String sdkPackage) {
        return true;
    }

    /**
     * An object of the type a JVM descriptor such as "Lcom/example/Type;" names, made with its
     * no-argument constructor; null when the type has none.
     */
    public static Object generateEmptyObject(String descriptor) {
        try {
            String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
