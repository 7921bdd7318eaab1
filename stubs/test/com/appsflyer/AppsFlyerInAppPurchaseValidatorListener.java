/*
 * Stand-in for the AppsFlyer SDK's purchase validation listener, which the SDK's package is not
 * served here to give.
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
