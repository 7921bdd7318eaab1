/*
 * Parses a product's details JSON once in the constructor into final fields that plain getters
 * return. The item type comes from the caller, not the JSON. Missing keys give empty strings, and
 * a malformed string throws JSONException before any field is set.
 */
package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, read from its details JSON.
 */
public class SkuDetails {
    private final String _type;
    private final String _sku;
    private final String _title;
    private final String _description;
    private final String _price;
    private final long _priceAmountMicros;
    private final String _priceCurrencyCode;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        _type = itemType;
        _sku = o.optString("productId");
        _title = o.optString("title");
        _description = o.optString("description");
        _price = o.optString("price");
        // The price is in millionths, so 1990000 is 1.99. A missing key gives 0.
        _priceAmountMicros = o.optLong("price_amount_micros");
        _priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return _sku;
    }

    public String getType() {
        return _type;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getPrice() {
        return _price;
    }

    public long getPriceAmountMicros() {
        return _priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }
}
