/*
 * Stand-in for the AppsFlyer SDK's event names, which the SDK's package is not served here to
 * give. Only the names that the AppsFlyer wrapper reads by reflection.
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String INITIATED_CHECKOUT = "af_initiated_checkout";
    public static final String PURCHASE = "af_purchase";
}
