/*
 * Setup comes first: startSetup binds the store's service, and only when onServiceConnected finds
 * one-time products supported does _setupDone let the purchase, query and consume calls through,
 * which otherwise throw IllegalStateException. A purchase takes two steps: _launchPurchaseFlow
 * stores the request code, item type and listener and starts the store's buy screen, then
 * handleActivityResult, fed by the host Activity, checks the signed result and calls that
 * listener. queryInventoryAsync and consumeAsync claim the single async slot under the object's
 * lock, do their binder calls on a new thread and hand the report to _finishAsync. Disposal
 * unbinds the service and cannot be undone.
 */
package com.bradero.ghsdk.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service, API version 3. The blocking calls talk to the
 * bound service directly; the async ones run them on a background thread and report on the main
 * looper, one async operation at a time. Every purchase must carry the store's signature over
 * its data, checked against the app's public key.
 */
public class IabHelper {
    /**
     * Also the code _getResponseCode returns when a bundle carries no response code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // The helper's own codes are negative, so they never collide with the store's response codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    /**
     * Reported only by startSetup, when bindService refuses the binding.
     */
    public static final int IABHELPER_SERVICE_UNAVAILABLE = -1011;

    /**
     * These strings are sent to the store as the item type and kept in each Purchase and
     * SkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * Skus are sent to getSkuDetails at most this many per call, so 45 skus take three calls of
     * 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Thrown by _flagStartAsync when a second async operation starts before the first has
     * reported.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static final String _tag = "IabHelper";

    private final Context _context;
    private final String _signatureBase64;
    /**
     * Bound to the main looper whatever thread builds the helper, so async reports always run on
     * the main thread.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private boolean _debugLog = true;
    /**
     * Set only by a successful onServiceConnected and cleared by _dispose, and every call checks
     * it through _checkSetupDone.
     */
    private boolean _setupDone = false;
    /**
     * Never reset once set: startSetup then throws, a late connection is ignored and async reports
     * are dropped.
     */
    private boolean _disposed = false;
    /**
     * Decides whether queryInventory also queries subscriptions.
     */
    private boolean _subscriptionsSupported = false;
    /**
     * These three are read and written under the object's lock by _flagStartAsync,
     * disposeWhenFinished and _finishAsync. _asyncOperation only names the running operation in
     * the exception message.
     */
    private boolean _asyncInProgress = false;
    private boolean _disposeAfterAsync = false;
    private String _asyncOperation = "";
    /**
     * Null until the service connects, and cleared again on disconnect or dispose.
     */
    private IInAppBillingService _service = null;
    private ServiceConnection _serviceConn = null;

    // The purchase flow that waits for its activity result
    private int _requestCode;
    /**
     * The result intent carries no item type, so the waiting flow's type is kept here to build its
     * Purchase.
     */
    private String _purchasingItemType;
    /**
     * Non-null means a flow is waiting. It is set just before the buy screen starts and cleared
     * when the intent fails to send, when handleActivityResult takes it, or on dispose.
     */
    private OnIabPurchaseFinishedListener _purchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so bindService and unbindService use the same context and
        // no Activity is held.
        _context = ctx.getApplicationContext();
        // The key is not checked here, but an empty or missing key makes every signature check
        // fail.
        _signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        _debugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports API version 3 for one-time
     * products. The listener hears of success, the store's response code, or
     * IABHELPER_SERVICE_UNAVAILABLE when the service cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // startSetup can run once per helper, and never after disposal.
        if (_setupDone || _disposed) {
            throw new IllegalStateException(_setupDone ? "IAB helper is already set up." : "IAB helper was disposed of.");
        }

        _logDebug("Starting in-app billing setup.");
        _serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _logDebug("Billing service disconnected.");
                _service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after disposal is dropped, and the listener is not
                // called.
                if (_disposed) return;

                _service = IInAppBillingService.Stub.asInterface(service);
                String packageName = _context.getPackageName();
                IabResult result;
                try {
                    // One-time product support is required. Subscription support is only recorded,
                    // and its absence does not fail setup.
                    int response = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        _subscriptionsSupported = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        // Only this path marks setup done. On an error code or a RemoteException
                        // the listener hears of it, the helper stays not set up, and the binding
                        // is kept for _dispose to undo.
                        _setupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };

        // setPackage makes the intent explicit, which bindService needs for service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the listener runs synchronously on the caller's thread before
        // startSetup returns.
        if (!_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE)) {
            _serviceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds now, or when the running async operation ends. Its listener is then not called.
     */
    public void disposeWhenFinished() {
        // The lock covers only the flag check, so _dispose runs outside it. With no async
        // operation running, disposal happens at once.
        synchronized (this) {
            if (_asyncInProgress) {
                _logDebug("Will dispose after async operation finishes.");
                _disposeAfterAsync = true;
                return;
            }
        }
        // A purchase flow waiting at this point loses its listener, so its activity result later
        // makes handleActivityResult return false.
        _dispose();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        _launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        _launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the store for a buy intent and starts it for a result with requestCode; the flow then
     * waits for handleActivityResult. A store error goes straight to the listener.
     */
    private void _launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // A purchase flow does not claim the async slot, so it can start while a query or consume
        // runs.
        _checkSetupDone("launchPurchaseFlow");

        IabResult result;
        try {
            _logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // This binder call runs on the caller's thread, and extraData goes to the store with
            // the request.
            Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
            int response = _getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the buy screen starts. Only one flow waits at a time: a new launch
                // replaces the request code, type and listener of one already waiting.
                _requestCode = requestCode;
                _purchasingItemType = itemType;
                _purchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // The store's response code reaches the listener unchanged.
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored just before, so a later activity result is not taken as
            // this flow's.
            _purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            // getBuyIntent threw before any state was stored, so there is nothing to clear.
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }

        _logWarn("Purchase flow failed: " + result.getMessage());
        // Every failure is reported synchronously, with a null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Completes the waiting purchase flow. Returns false when no flow waits for requestCode.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller pass the result on, as GameActivity does.
        if (_purchaseListener == null || requestCode != _requestCode) return false;

        OnIabPurchaseFinishedListener listener = _purchaseListener;
        // The listener is cleared before it runs, so a listener that launches a new flow keeps
        // that new flow waiting.
        _purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Null data is checked first, so a cancelled flow that returns no data reports
        // IABHELPER_BAD_RESPONSE, not IABHELPER_USER_CANCELLED.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else {
            // Missing extras or a missing code count as OK.
            int responseCode = _getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

            // Success needs both codes OK. RESULT_OK with a store response of 5 gives IabResult(5,
            // "Problem purchasing item.").
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                // The signature is checked before parsing, so unverified data never becomes a
                // Purchase.
                if (!_verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(_purchasingItemType, purchaseData);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }

        _logDebug("Purchase result: " + result.getMessage());
        // When this returns true, the listener has been called exactly once.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Blocking: the purchases owned of each type and, with querySkuDetails, the details of the
     * owned skus and of the extra skus of that type. Subscriptions only when the store supports
     * them.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Runs binder calls on the caller's thread. The async variant calls this from a worker
        // thread.
        _checkSetupDone("queryInventory");

        try {
            Inventory inv = new Inventory();
            // One-time products come first. An error there throws before subscriptions are
            // queried.
            _queryItems(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
            // Without subscription support, moreSubsSkus is ignored and the inventory holds
            // one-time items only.
            if (_subscriptionsSupported) {
                _queryItems(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
            }
            return inv;
        } catch (RemoteException e) {
            // Checked failures become IabException with the helper's codes, and no partial
            // inventory is returned.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Both checks run on the caller's thread before the thread starts. A missing setup throws
        // before the slot is claimed, and a busy slot throws IabAsyncInProgressException at once.
        _checkSetupDone("queryInventory");
        _flagStartAsync("refresh inventory");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults to success and is replaced by the exception's result, in which case inv
                // stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }

                final IabResult fResult = result;
                final Inventory fInv = inv;
                // _finishAsync frees the async slot and calls the listener on the main looper.
                _finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes each purchase in turn, one result per purchase, so that it can be bought again.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        _checkSetupDone("consume");
        // Claims the same single slot as the inventory query, so a consume and a query cannot run
        // together.
        _flagStartAsync("consume");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // A failure for one purchase does not stop the rest. results.get(i) belongs to
                // purchases.get(i).
                for (Purchase purchase : purchases) {
                    results.add(_consume(purchase));
                }

                _finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult _consume(Purchase purchase) {
        String sku = purchase.getSku();
        String token = purchase.getToken();
        // A purchase without a token is reported as IABHELPER_MISSING_TOKEN and never sent to the
        // store.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + sku);
        }

        try {
            int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), token);
            _logDebug("Consuming sku " + sku + ": response " + response);
            // The store's response code is kept as the result code, whether it is OK or not.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + sku : "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku);
        }
    }

    private void _queryItems(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException, IabException {
        // Owned purchases are added first so that _querySkuDetails can include their skus.
        int response = _queryPurchases(inv, itemType);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned " + itemType + " items).");
        }

        if (querySkuDetails) {
            response = _querySkuDetails(inv, itemType, moreSkus);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying prices of " + itemType + " items).");
            }
        }
    }

    /**
     * Follows the continuation tokens. A purchase whose signature fails is not taken as owned.
     */
    private int _queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // A null token asks the store for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, continueToken);
            int response = _getResponseCode(ownedItems);
            // On an error page the code is returned. Purchases from earlier pages stay in inv, but
            // queryInventory then throws and inv is discarded.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;

            List<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Both lists must be present. The loop walks the data list and takes the signature at
            // the same index.
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                if (_verifyPurchase(purchaseData, signatureList.get(i))) {
                    // A JSONException from Purchase aborts the whole query, which queryInventory
                    // reports as IABHELPER_BAD_RESPONSE.
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    _logWarn("Purchase signature verification failed, not adding item: " + purchaseData);
                }
            }

            // Paging stops when the store returns no token or an empty one.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the details of the owned skus of itemType plus moreSkus, in batches.
     */
    private int _querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // The set drops duplicates and keeps order: owned skus first, then extras. Owned
        // [gems_100] with moreSkus [coins, gems_100] gives [gems_100, coins].
        Set<String> skus = new LinkedHashSet<String>();
        for (Purchase purchase : inv.getAllPurchases()) {
            if (purchase._itemType.equals(itemType)) skus.add(purchase.getSku());
        }
        // A null moreSkus queries only the owned skus. With nothing to query, no call is made and
        // OK is returned.
        if (moreSkus != null) skus.addAll(moreSkus);

        List<String> skuList = new ArrayList<String>(skus);
        for (int i = 0; i < skuList.size(); i += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            // The subList view is copied because putStringArrayList takes an ArrayList.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skuList.subList(i, Math.min(i + SKU_DETAILS_BATCH, skuList.size()))));
            Bundle skuDetails = _service.getSkuDetails(API_VERSION, _context.getPackageName(), itemType, querySkus);

            List<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (responseList == null) {
                int response = _getResponseCode(skuDetails);
                // A reply without a details list is an error even when its code reads OK, in which
                // case IABHELPER_BAD_RESPONSE stands in.
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }

            for (String json : responseList) {
                inv.addSkuDetails(new SkuDetails(itemType, json));
            }
        }

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * SHA1withRSA over the purchase data, against the app's X.509 RSA public key; key and
     * signature in Base64. Anything missing or malformed fails.
     */
    private boolean _verifyPurchase(String signedData, String signature) {
        // Missing data, signature or key fail without touching the crypto classes.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(_signatureBase64)) {
            return false;
        }

        try {
            // The key is decoded and built again on every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            _logWarn("Signature verification error: " + e);
            return false;
        }
    }

    /**
     * The store sends the code as an Integer or a Long, and leaves it out on success.
     */
    private int _getResponseCode(Bundle b) {
        // Integer 3 and Long 3L both give 3. A missing code or a null bundle gives OK, and any
        // non-number, such as the String "0", gives IABHELPER_BAD_RESPONSE.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void _checkSetupDone(String operation) {
        // _dispose clears _setupDone, so this also throws after disposal.
        if (!_setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Uses the same lock as disposeWhenFinished and _finishAsync, so claiming, freeing and the
     * deferred-dispose check cannot interleave.
     */
    private synchronized void _flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (_asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    /**
     * On the main looper: ends the async operation, disposes if that was asked meanwhile, and
     * otherwise reports.
     */
    private void _finishAsync(final Runnable report) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean dispose;
                synchronized (IabHelper.this) {
                    // The slot is freed before the report runs, so a listener can start the next
                    // async operation.
                    _asyncInProgress = false;
                    dispose = _disposeAfterAsync;
                }

                // A dispose requested while the operation ran wins, and the report is dropped.
                if (dispose) {
                    _dispose();
                } else if (!_disposed) {
                    report.run();
                }
            }
        });
    }

    private void _dispose() {
        _logDebug("Disposing.");
        // Cleared first, so any later call fails in _checkSetupDone.
        _setupDone = false;
        // A second _dispose finds _serviceConn null and skips the unbind.
        if (_serviceConn != null) {
            _context.unbindService(_serviceConn);
        }
        _disposed = true;
        _service = null;
        _serviceConn = null;
        // Any purchase flow still waiting is dropped, and handleActivityResult will return false
        // for it.
        _purchaseListener = null;
    }

    private void _logDebug(String msg) {
        // Debug messages follow enableDebugLogging. Warnings are always logged.
        if (_debugLog) Log.d(_tag, msg);
    }

    private void _logWarn(String msg) {
        Log.w(_tag, msg);
    }
}
