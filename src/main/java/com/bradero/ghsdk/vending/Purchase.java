/*
 * Parses the store's purchase JSON once in the constructor. The item type comes from the caller,
 * not the JSON, and missing keys leave empty strings.
 */
package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase JSON that the store signed.
 */
public class Purchase {
    final String _itemType;
    private final String _sku;
    private final String _token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        _itemType = itemType;
        _sku = o.optString("productId");
        // Uses "token" if present, otherwise "purchaseToken", otherwise an empty string.
        _token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return _sku;
    }

    public String getToken() {
        return _token;
    }
}
