/*
 * Stand-in for the AppsFlyer SDK's entry point, which is not served here. It keeps each tracked
 * event for the caller to read. Purchase validation stands in for AppsFlyer's server that checks
 * purchases, which can't be had here, so it refuses every purchase.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib _instance = new AppsFlyerLib();

    // The values of each tracked event, the latest under each event name
    public final Map<String, Map<String, Object>> events = new LinkedHashMap<String, Map<String, Object>>();
    public final List<AppsFlyerInAppPurchaseValidatorListener> validatorListeners = new ArrayList<AppsFlyerInAppPurchaseValidatorListener>();

    public static AppsFlyerLib getInstance() {
        return _instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.put(eventName, eventValues);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListeners.add(listener);
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency, Map<String, String> additionalParameters) {
        for (AppsFlyerInAppPurchaseValidatorListener listener : validatorListeners) {
            listener.onValidateInAppFailure("purchase not validated: no validation server");
        }
    }
}
