/*
 * Stand-in for the AppsFlyer SDK's event parameter names, which the SDK's package is not served
 * here to give. Only the names that the AppsFlyer wrapper reads by reflection.
 */
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CONTENT_ID = "af_content_id";
    public static final String PRICE = "af_price";
    public static final String CURRENCY = "af_currency";
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
}
