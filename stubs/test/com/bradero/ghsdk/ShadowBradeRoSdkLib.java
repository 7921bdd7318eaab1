/*
 * Stand-in for the game's native core, which can't be had here: a Robolectric shadow of
 * BradeRoSdkLib, registered in robolectric.properties, that does plainly what the native side does
 * for each call. It keeps the log level and the log lines, starts dev mode and syncs the emptied
 * URL cache back as the core does through JNI (reflection stands in for JNI), and records every
 * other call with its arguments for the example and the tests to read.
 */
package com.bradero.ghsdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BradeRoSdkLib.class, isInAndroidSdk = false)
public class ShadowBradeRoSdkLib {
    // The callback id that the core hands to DevMode when it enables dev mode
    public static final long DEV_MODE_CALLBACK = 0xDE7;

    public static int logLevel = 0;
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    // For each test to start from nothing
    public static void reset() {
        logs.clear();
        calls.clear();
    }

    @Implementation
    protected static void LoggerSetLogLevel(int level) {
        logLevel = level;
    }

    @Implementation
    protected static void LoggerLog(int level, String tag, String msg) {
        String line = "[" + level + "] " + tag + ": " + String.format(msg);
        logs.add(line);
        System.out.println(line);
    }

    @Implementation
    protected static String LoggerGetLogs(String paramsJson) {
        return new JSONArray(logs).toString();
    }

    @Implementation
    protected static void DevModeEnable() {
        _callJava(DevMode.class, "_initializeFromJni", new Class<?>[] {long.class}, DEV_MODE_CALLBACK);
    }

    @Implementation
    protected static void UrlCacheManagerClear() {
        _record("UrlCacheManagerClear");
        _callJava(WebViewController.class, "_syncCacheDataFromJni", new Class<?>[] {String.class, String.class}, "{\"cache\":[]}", null);
    }

    @Implementation
    protected static void DevModeOnGestureRecognized(long callback) {
        _record("DevModeOnGestureRecognized", callback);
    }

    @Implementation
    protected static void WebViewOnClosed(int status, int code, String msg, String globalIdsJson, long callbackData, long event) {
        _record("WebViewOnClosed", status, code, msg, globalIdsJson, callbackData, event);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseStarted(long callback, long param, String productId, double price, String currency) {
        _record("InAppPurchaseOnPurchaseStarted", callback, param, productId, price, currency);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseSucceeded(long callback, long param, String productId, double price, String currency) {
        _record("InAppPurchaseOnPurchaseSucceeded", callback, param, productId, price, currency);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseFailed(long callback, long param, String productId, double price, String currency, int errorCode) {
        _record("InAppPurchaseOnPurchaseFailed", callback, param, productId, price, currency, errorCode);
    }

    @Implementation
    protected static void InAppPurchaseOnProductRestored(long callback, long param, String productId, double price, String currency, String purchaseToken) {
        _record("InAppPurchaseOnProductRestored", callback, param, productId, price, currency, purchaseToken);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreCompleted(long callback, long param) {
        _record("InAppPurchaseOnRestoreCompleted", callback, param);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreFailed(long callback, long param, int errorCode) {
        _record("InAppPurchaseOnRestoreFailed", callback, param, errorCode);
    }

    @Implementation
    protected static void InAppPurchasePurchasedProductCallback(long callback, long data, boolean success, int errorCode, String message) {
        _record("InAppPurchasePurchasedProductCallback", callback, data, success, errorCode, message);
    }

    private static void _record(String name, Object... args) {
        String call = name + Arrays.asList(args);
        calls.add(call);
        System.out.println("native <- " + call);
    }

    private static void _callJava(Class<?> cls, String name, Class<?>[] types, Object... args) {
        try {
            Method method = cls.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
