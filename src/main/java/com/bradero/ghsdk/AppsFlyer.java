/*
 * Reports in-app purchase validation, checkout, purchase and backend-error events to the AppsFlyer
 * library entirely through reflection, so this code compiles and runs whether or not that library
 * is on the classpath. Each public method looks up the class named by _className, obtains its
 * singleton through the static getInstance, finds the target method by exact parameter types and
 * invokes it. Every reflective failure is caught and logged, so callers never see an exception.
 * Purchase validation first registers a validator listener, built as a dynamic proxy, at most once
 * per process, and reuses it for later validations.
 */
package com.bradero.ghsdk;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class AppsFlyer
{
    /**
     * Only logs an error and returns the current target class name; reflective lookups read
     * _className on every call, so its value takes effect immediately.
     */
    public static String getAppsFlyerLibClassName()
    {
        Logger.error(_tag, "getAppsFlyerLibClassName: this function is intended to be called only when testing");
        return _className;
    }

    public static void setAppsFlyerLibClassName(String className)
    {
        Logger.error(_tag, "setAppsFlyerLibClassName: this function is intended to be called only when testing");
        _className = className;
    }

    /**
     * Registers the validation listener before invoking, so the listener's success or failure
     * callback is in place for this purchase. The extra-parameters argument is always passed as
     * null.
     */
    public static void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency)
    {
        _registerValidationListener();

        try
        {
            Class AppsFlyerLib = Class.forName(_className);
            if (AppsFlyerLib != null)
            {
                // getInstance is static, hence the null receiver; the returned object is the
                // receiver for the later invoke.
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);

                // getMethod throws NoSuchMethodException rather than returning null, so the null
                // check below tells whether the Map-typed lookup failed.
                Method validateAndTrackInAppPurchase = null;
                try
                {
                    // Following version 4.8.8 of the appsflyer library,
                    // the prototype of the validateAndTrackInAppPurchase
                    // function has changed and now uses a map for the
                    // additionalParameters.
                    validateAndTrackInAppPurchase = AppsFlyerLib.getMethod("validateAndTrackInAppPurchase", Context.class, String.class, String.class, String.class, String.class, String.class, Map.class);
                }
                catch (Exception ex)
                {
                    Logger.warn(_tag, "validateAndTrackInAppPurchase: could not get the current method's signature (version >= 4.8.8). Now trying with previous method's signature");
                }

                // Try to get the previous implementation's method
                if (validateAndTrackInAppPurchase == null)
                {
                    // Unlike the first lookup, a failure here is not caught locally; it reaches
                    // the outer catch and the purchase is only logged as an error.
                    validateAndTrackInAppPurchase = AppsFlyerLib.getMethod("validateAndTrackInAppPurchase", Context.class, String.class, String.class, String.class, String.class, String.class, HashMap.class);
                }

                // Seven arguments in order: context, public key, signature, purchase data, price,
                // currency and null for the extra-parameters map, which matches both looked-up
                // signatures.
                validateAndTrackInAppPurchase.invoke(instance, context, publicKey, signature, purchaseData, price, currency, null);
                Logger.info(_tag, "validateAndTrackInAppPurchase method invoked: " + "purchaseData=" + purchaseData + ", signature=" + signature + ", price=" + price + ", currency=" + currency);
            }
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Sends an initiated-checkout event whose event name and map keys are read from the library's
     * own constant fields, so they stay in step with whatever the library defines.
     */
    public static void trackInitiatedCheckout(String productId, double price, String currencyCode)
    {
        try
        {
            Class AppsFlyerLib = Class.forName(_className);
            Class AFInAppEventType = Class.forName("com.appsflyer.AFInAppEventType");
            Class AFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");
            if (AppsFlyerLib != null && AFInAppEventType != null && AFInAppEventParameterName != null)
            {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                // getField finds only public fields; get(null) below reads them as static
                // constants and casts them to String.
                Field INITIATED_CHECKOUT = AFInAppEventType.getField("INITIATED_CHECKOUT");
                Field CONTENT_ID = AFInAppEventParameterName.getField("CONTENT_ID");
                Field PRICE = AFInAppEventParameterName.getField("PRICE");
                Field CURRENCY = AFInAppEventParameterName.getField("CURRENCY");
                Method trackEvent = AppsFlyerLib.getMethod("trackEvent", Context.class, String.class, Map.class);

                if (trackEvent != null && INITIATED_CHECKOUT != null && CONTENT_ID != null)
                {
                    // The price is autoboxed to Double in the map, while the log line below shows
                    // it narrowed to float.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put((String)CONTENT_ID.get(null), productId);
                    eventValue.put((String)PRICE.get(null), price);
                    eventValue.put((String)CURRENCY.get(null), currencyCode);
                    // Events are reported against the main activity from Util rather than a
                    // caller-supplied context.
                    trackEvent.invoke(instance, Util.getMainActivity(), (String)INITIATED_CHECKOUT.get(null), eventValue);
                    Logger.info(_tag, "trackInitiatedCheckout method invoked: product=" + productId + ", price=" + Float.toString((float)price) + ", currency=" + currencyCode);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Sends a purchase event with the price stored under the library's revenue key plus content
     * id, currency and content type. Unlike the other track methods it logs nothing on success.
     */
    public static void trackPurchase(String productId, double price, String currency, String type)
    {
        try
        {
            Class AppsFlyerLib = Class.forName(_className);
            Class AFInAppEventType = Class.forName("com.appsflyer.AFInAppEventType");
            Class AFInAppEventParameterName = Class.forName("com.appsflyer.AFInAppEventParameterName");
            if (AppsFlyerLib != null && AFInAppEventType != null && AFInAppEventParameterName != null)
            {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                Field PURCHASE = AFInAppEventType.getField("PURCHASE");
                Field CONTENT_ID = AFInAppEventParameterName.getField("CONTENT_ID");
                Field REVENUE = AFInAppEventParameterName.getField("REVENUE");
                Field CONTENT_TYPE = AFInAppEventParameterName.getField("CONTENT_TYPE");
                Field CURRENCY = AFInAppEventParameterName.getField("CURRENCY");
                Method trackEvent = AppsFlyerLib.getMethod("trackEvent", Context.class, String.class, Map.class);

                if (trackEvent != null && PURCHASE != null && CONTENT_ID != null && REVENUE != null && CONTENT_TYPE != null && CURRENCY != null)
                {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put((String)CONTENT_ID.get(null), productId);
                    eventValue.put((String)REVENUE.get(null), price);
                    eventValue.put((String)CURRENCY.get(null), currency);
                    eventValue.put((String)CONTENT_TYPE.get(null), type);
                    trackEvent.invoke(instance, Util.getMainActivity(), (String)PURCHASE.get(null), eventValue);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }
    }

    /**
     * Reports a custom event named ghsdk_backend_error with snake_case keys fixed in this code, so
     * no library constant classes are needed. The int and long values are autoboxed into the map.
     */
    public static void trackBackendError(String module, String url, String lastErrorStr, int lastHttpCode, int nextRetryNumber, long nextRetryWaitMs)
    {
        try
        {
            Class AppsFlyerLib = Class.forName(_className);
            if (AppsFlyerLib != null)
            {
                Method getInstance = AppsFlyerLib.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                // Skips sending silently when getInstance returns null; no log line is written in
                // that case.
                if (instance != null)
                {
                    Method trackEvent = AppsFlyerLib.getMethod("trackEvent", Context.class, String.class, Map.class);

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("module", module);
                    eventValue.put("url", url);
                    eventValue.put("last_error", lastErrorStr);
                    eventValue.put("last_http_code", lastHttpCode);
                    eventValue.put("next_retry_number", nextRetryNumber);
                    eventValue.put("next_retry_wait_ms", nextRetryWaitMs);
                    trackEvent.invoke(instance, Util.getMainActivity(), "ghsdk_backend_error", eventValue);

                    Logger.info(_tag, "trackBackendError method invoked: " +
                                      "module=" + module +
                                      ", url=" + url +
                                      ", last_error=" + lastErrorStr +
                                      ", last_http_code=" + Integer.toString(lastHttpCode) +
                                      ", next_retry_number=" + Integer.toString(nextRetryNumber) +
                                      ", next_retry_wait_ms=" + Long.toString(nextRetryWaitMs)
                    );
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(_tag, ex);
        }
    }


    /**
     * The flag is set only after registerValidatorListener succeeds, so a failed attempt is
     * retried on the next validateAndTrackInAppPurchase call.
     */
    private static void _registerValidationListener()
    {
        if (!_listenerRegistered)
        {
            try
            {
                Class AppsFlyerLib = Class.forName(_className);
                Class AppsFlyerInAppPurchaseValidatorListener = Class.forName("com.appsflyer.AppsFlyerInAppPurchaseValidatorListener");
                if (AppsFlyerLib != null && AppsFlyerInAppPurchaseValidatorListener != null)
                {
                    Method getInstance = AppsFlyerLib.getMethod("getInstance");
                    Object instance = getInstance.invoke(null);
                    // The listener interface class is resolved at runtime, so it serves as the
                    // parameter type in this lookup.
                    Method registerValidatorListener = AppsFlyerLib.getMethod("registerValidatorListener", Context.class, AppsFlyerInAppPurchaseValidatorListener);

                    // A dynamic proxy implements the library's listener interface without a
                    // compile-time dependency. Its class loader is the interface's own, so the
                    // proxy type is visible to the library.
                    Object proxy = java.lang.reflect.Proxy.newProxyInstance(
                            AppsFlyerInAppPurchaseValidatorListener.getClassLoader(),
                            new java.lang.Class[]{AppsFlyerInAppPurchaseValidatorListener},
                            new AppsFlyerInAppPurchaseValidatorListenerWrapper()
                    );

                    registerValidatorListener.invoke(instance, Util.getMainActivity(), proxy);
                    _listenerRegistered = true;
                }
            }
            catch (Exception ex)
            {
                Logger.error(_tag, ex);
            }
        }
    }

    /**
     * Receives every call made on the proxy listener, distinguishing callbacks only by method
     * name. Any other method, including Object methods such as toString, falls through and gets
     * null.
     */
    private static class AppsFlyerInAppPurchaseValidatorListenerWrapper implements java.lang.reflect.InvocationHandler
    {
        @Override
        public java.lang.Object invoke(java.lang.Object proxy, java.lang.reflect.Method method, java.lang.Object[] args) throws java.lang.Throwable
        {
            if (method.getName().equals("onValidateInApp"))
            {
                Logger.info(_tag, "validateAndTrackInAppPurchase succeeded");
            }
            else if (method.getName().equals("onValidateInAppFailure"))
            {
                String errDesc = "";
                // The failure description is logged only when the first argument is a String;
                // otherwise an empty description is logged.
                if (args != null && args[0] != null && args[0] instanceof String)
                {
                    errDesc = (String)args[0];
                }
                Logger.warn(_tag, "validateAndTrackInAppPurchase error: " + errDesc);
            }
            return null;
        }
    }

    private final static String _tag = "appsflyer";
    /**
     * Per-process guard read and written only by _registerValidationListener.
     */
    private static boolean _listenerRegistered = false;
    private static String _className = "com.appsflyer.AppsFlyerLib";
}
