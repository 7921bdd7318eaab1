/*
 * Stand-in for Google Play's in-app billing service (API version 3), which can't be had here.
 * bind() makes it the service that Robolectric hands to the billing BIND intent. It answers from a
 * catalogue that its caller fills, and it answers unpaid: a buy fails as USER_CANCELED unless a
 * test's own call set it paid. It never signs a purchase, so the app's signature check refuses
 * every purchase it reports.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application _application;
    // Each product's details JSON, and each owned product's purchase JSON, by sku
    private final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> _owned = new LinkedHashMap<String, JSONObject>();
    private boolean _paid = false;

    public PlayBillingService(Application application) {
        _application = application;
    }

    public static PlayBillingService bind(Application application) {
        PlayBillingService service = new PlayBillingService(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    public synchronized void addProduct(String sku, String type, String title, String description, long priceMicros, String currency) throws JSONException {
        _catalogue.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("title", title)
                .put("description", description)
                .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1000000.0, currency))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency));
    }

    public synchronized void setPaid(boolean paid) {
        _paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = _catalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }

        Bundle response = _response(OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    /**
     * Unpaid, the buyer cancels. Paid, the product becomes owned and the buy intent carries the
     * result that the store's screen returns, without a signature.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = _catalogue.get(sku);
        // Here a cancel comes straight back from getBuyIntent, before the sku is even looked up,
        // while Play hands back a buy intent and reports a cancel only in the result of its
        // purchase screen.
        if (!_paid) return _response(USER_CANCELED);
        if (product == null || !type.equals(product.optString("type"))) return _response(ITEM_UNAVAILABLE);
        if (_owned.containsKey(sku)) return _response(ITEM_ALREADY_OWNED);

        JSONObject purchase;
        try {
            purchase = new JSONObject()
                    .put("orderId", "order." + System.nanoTime())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("type", type)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token." + sku + "." + System.nanoTime());
        } catch (JSONException e) {
            return _response(ERROR);
        }
        _owned.put(sku, purchase);

        Intent result = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle response = _response(OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(_application, 0, result, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Every owned purchase of the asked type comes back in one bundle: continuationToken is
        // ignored and no INAPP_CONTINUATION_TOKEN is ever set, while Play may split a long list
        // into pages joined by that token.
        for (JSONObject purchase : _owned.values()) {
            if (type.equals(purchase.optString("type"))) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
        }

        Bundle response = _response(OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // A purchase of any type, subscriptions included, is removed here once its token matches,
        // whereas Play consumes only in-app products.
        for (Map.Entry<String, JSONObject> entry : _owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                _owned.remove(entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle _response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
