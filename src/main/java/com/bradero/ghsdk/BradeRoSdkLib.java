/*
 * Declares the native entry points that Java calls, one per feature event: logging, dev mode and
 * its gesture, web view closing, URL cache clearing and in-app purchase events. The purchase event
 * callbacks begin with two long values, the pair the native core gave to
 * _setInAppPurchaseEventHandlerFromJNI, which lets the core find its handler again.
 */
package com.bradero.ghsdk;

/**
 * The JNI binding to the game's native core, which loads the library and implements these
 * methods. Java reports back to native code only through this class.
 */
class BradeRoSdkLib {
    static native void LoggerSetLogLevel(int level);

    static native void LoggerLog(int level, String tag, String msg);

    static native String LoggerGetLogs(String paramsJson);

    static native void DevModeEnable();

    static native void DevModeOnGestureRecognized(long callback);

    static native void WebViewOnClosed(int status, int code, String msg, String globalIdsJson, long callbackData, long event);

    static native void UrlCacheManagerClear();

    static native void InAppPurchaseOnPurchaseStarted(long callback, long param, String productId, double price, String currency);

    static native void InAppPurchaseOnPurchaseSucceeded(long callback, long param, String productId, double price, String currency);

    /**
     * The failure event carries the same product, price and currency as the start and success
     * events, plus the error code.
     */
    static native void InAppPurchaseOnPurchaseFailed(long callback, long param, String productId, double price, String currency, int errorCode);

    static native void InAppPurchaseOnProductRestored(long callback, long param, String productId, double price, String currency, String purchaseToken);

    static native void InAppPurchaseOnRestoreCompleted(long callback, long param);

    static native void InAppPurchaseOnRestoreFailed(long callback, long param, int errorCode);

    /**
     * Unlike the purchase events, this reports a single outcome as a success flag with an error
     * code and a message.
     */
    static native void InAppPurchasePurchasedProductCallback(long callback, long data, boolean success, int errorCode, String message);
}
