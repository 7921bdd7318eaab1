/*
 * Wraps an in-app billing helper behind one process-wide instance that native code drives through
 * the private static JNI entry points. Initialization starts billing setup asynchronously; product
 * lookups, purchases and inventory refreshes work only after setup succeeds. Product details and
 * owned purchases are kept in an InventoryCache guarded by _mutex. Blocking and asynchronous
 * inventory queries fill that cache, and successful purchases and consumption clear or prune it.
 * Purchase and restore events go to a swappable event handler, whose default forwards them to
 * native callbacks once a nonzero callback pointer has been registered.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.vending.IabException;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;
import com.bradero.ghsdk.vending.Inventory;
import com.bradero.ghsdk.vending.Purchase;
import com.bradero.ghsdk.vending.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor stores itself in _instance, so the most recently constructed object is the one
 * every static JNI entry point works on.
 */
class InAppPurchase {

    /**
     * Most JNI entry points check this for null and return a failure value;
     * _getStoreCurrencyFromJNI creates the instance through instance() instead.
     */
    protected static InAppPurchase _instance = null;

    /**
     * Set on the first initialize call and never cleared, so setup runs at most once per instance;
     * resetPurchases and _refreshInventoryFromJNI use it as their precondition.
     */
    private boolean _inited = false;

    /**
     * True only after the setup callback reported success; read under _mutex through _isReady.
     */
    private boolean _iabInited = false;
    /**
     * Native callback pointer and its user parameter, written together under _mutex by
     * _setInAppPurchaseEventHandlerFromJNI; zero means no native listener, and the default handler
     * then drops every event.
     */
    private long _callback = 0;
    private long _callbackParam = 0;
    /**
     * Raised after a successful purchase; native code polls and clears it through the two JNI
     * accessors at the end of the class.
     */
    private boolean _purchasesChanged = false;
    private boolean _anyPurchase = false;
    /**
     * Guards _iabInited, the callback pair and every access to _inventoryCache, which both
     * blocking lookups and asynchronous billing callbacks modify.
     */
    private final Object _mutex = new Object();

    /**
     * Outcome handed to OnPurchaseFinishedListener: token is empty when no Purchase came back, and
     * errorCode is the billing response code.
     */
    static public class IapResult {
        public String token;
        public boolean success;
        public int errorCode;
        public String message;

        /**
         * A null source leaves every field of this object unchanged.
         */
        void copy(IapResult res) {
            if (res == null) return;

            token = res.token;
            success = res.success;
            errorCode = res.errorCode;
            message = res.message;
        }
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IapResult res);
    }

    private static final String _tag = "iap";

    /**
     * Request code given to both purchase-flow launches in _purchaseProduct.
     */
    static final int RC_REQUEST = 10001; // an arbitrary number
    /**
     * Built by the first initialize and cleared by onActivityDestroy; the purchase and inventory
     * paths expect it to be non-null.
     */
    protected IabHelper _iabHelper = null;

    public InAppPurchase() {
        _instance = this;
    }

    /**
     * Returns the current instance, creating one on first use.
     */
    public static InAppPurchase instance() {
        if (_instance == null) {
            _instance = new InAppPurchase();
        }

        return _instance;
    } // instance()

    /**
     * Returns true after the first call whatever the setup outcome, because success is known only
     * later in the asynchronous setup callback; _isReady reports the real state.
     */
    public boolean initialize(Activity activity, String base64EncodedPublicKey) {
        if (!_inited) {
            _inited = true;

            // An existing helper is kept; only a missing one is built from the given activity and
            // key.
            if (_iabHelper == null) {
                _iabHelper = new IabHelper(activity, base64EncodedPublicKey);
            }

            // Helper debug logging is switched off only when the SDK logger is silent; otherwise
            // the helper keeps its own setting.
            if (Logger.getLogLevel() == Types.LogLevel.kLogLevelNone) {
                _iabHelper.enableDebugLogging(false);
            }

            // An IllegalStateException from startSetup is only logged, and initialize still
            // returns true.
            try {
                _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    public void onIabSetupFinished(IabResult result) {
                        Logger.info(_tag, "startSetup result: " + result.getMessage());

                        boolean refresh = false;

                        // If a native callback was registered before setup finished, the refresh
                        // that _setInAppPurchaseEventHandlerFromJNI skipped while not ready is
                        // started here instead.
                        synchronized (_mutex) {
                            _iabInited = result.isSuccess();
                            if (_callback != 0 && _iabInited) {
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            _refreshInventory();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Logger.error(_tag, e);
            }
        } // if

        return _inited;
    } // initialize

    /**
     * Returns null instead of throwing when billing is not ready or a lookup fails; the array has
     * one entry per requested id.
     */
    public JSONArray getProductInformation(List<String> productIds) {
        JSONArray results = null;

        try {
            results = _getProductInformation(productIds);
        } catch (Exception e) {
            Logger.error(_tag, e);
        }

        return results;
    } // getProductInformation(List<String>)

    /**
     * True means the purchase flow was launched, not that it completed; the outcome arrives later
     * through listener. False means a precondition failed or the launch threw.
     */
    public boolean purchaseProduct(String productId, final OnPurchaseFinishedListener listener) {
        boolean ret = false;

        try {
            _purchaseProduct(productId, listener);
            ret = true;
        } catch (Exception e) {
            Logger.error(_tag, e);
        }

        return ret;
    } // purchaseProduct(String)

    /**
     * Consumes every owned product, then drops those products from the cache and queries them
     * again. The work is posted to the main looper, and nothing happens before initialize.
     */
    public void resetPurchases() {
        if (!_inited) return;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking query with details but no product lists; it is used here only for
                    // its owned SKUs.
                    Inventory inventory = _iabHelper.queryInventory(true, null, null);

                    final List<String> productIds = inventory.getAllOwnedSkus();

                    List<Purchase> purchases = new ArrayList<Purchase>();

                    // One Purchase per owned SKU, in the same order, so the single consume call
                    // covers all of them.
                    for (int i = 0; i < productIds.size(); ++i) {
                        purchases.add(inventory.getPurchase(productIds.get(i)));
                    } // for

                    try {
                        _iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                                    @Override
                                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                        Logger.debug(_tag, "Consume finished");

                                        // erase the consumed products from the cache
                                        synchronized (_mutex) {
                                            // Every owned SKU is erased here, whatever its
                                            // individual consume result in results was.
                                            for (String sku : productIds) {
                                                _inventoryCache.erasePurchase(sku);
                                            }
                                        }

                                        // refresh the information of those products
                                        try {
                                            // Only the consumed SKUs are queried again, so the
                                            // cache gets their current details and any purchase
                                            // still reported for them.
                                            Inventory inv = _iabHelper.queryInventory(true, productIds, null);
                                            synchronized (_mutex) {
                                                _inventoryCache.merge(inv, productIds);
                                            }
                                        } catch (IabException e) {
                                            Logger.error(_tag, e);
                                        }

                                    }
                                }
                        );
                    } catch (Exception e) {
                        Logger.error(_tag, e);
                    }

                } catch (Exception e) {
                    Logger.error(_tag, e);
                }
            }
        });
    } // resetPurchases

    /**
     * Returns the currency code of the first cached product with details whose code is non-empty,
     * or "" when none qualifies; the order comes from a HashSet, so with mixed currencies the pick
     * is not fixed.
     */
    public String getStoreCurrency() {
        String ret = "";

        synchronized (_mutex) {
            List<String> ids = _inventoryCache.getAllSkus();

            for (String sku : ids) {
                if (!_inventoryCache.hasDetails(sku)) continue;

                ret = _inventoryCache.getSkuDetails(sku).getPriceCurrencyCode();
                if (!"".equals(ret)) {
                    break;
                }
            } // for
        } // synchronized

        return ret;
    } // getStoreCurrency

    /**
     * False when no helper exists, before initialize or after onActivityDestroy; otherwise the
     * helper reports whether it handled this result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return _iabHelper == null ? false : _iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * _inited is not reset here, so a later initialize call returns at once without building a new
     * helper.
     */
    public void onActivityDestroy() {
        if (_iabHelper != null) {
            _iabHelper.disposeWhenFinished();
            _iabHelper = null;
        }
    }

    /*
	* Methods not exposed in the interface
	*/

    protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback handler) {
        // While replaced, native callbacks get no purchase or restore events until
        // restoreInternalInAppPurchaseEventHandler runs; a null handler silences all of them,
        // since every event site checks for null.
        _eventHandler = handler;
    }

    protected void restoreInternalInAppPurchaseEventHandler() {
        // Puts back the handler that forwards events to the registered native callback.
        _eventHandler = _eventHandlerDefault;
    }

    /*
	* internal functions
	*/

    private boolean _isReady() {
        // Read under the lock because the setup callback writes this flag from its own invocation.
        synchronized (_mutex) {
            return _iabInited;
        }
    } // _isReady

    /**
     * Entries keep request order and include duplicates; an id the store has no details for still
     * gets an object holding only "id". Throws when billing is not ready.
     */
    private JSONArray _getProductInformation(List<String> productIds) throws Exception {
        JSONArray productsArray;
        JSONObject productObj;

        Logger.info(_tag, "getting product info for: " + Arrays.toString(productIds.toArray()));

        // May be answered from the cache alone or by blocking store queries; see _getInventory.
        Inventory inv = _getInventory(productIds);

        if (inv != null) {
            productsArray = new JSONArray();

            for (int i = 0; i < productIds.size(); i++) {
                productObj = new JSONObject();
                SkuDetails skuDetails = inv.getSkuDetails(productIds.get(i));

                productObj.put("id", productIds.get(i));

                if (skuDetails != null) {
                    productObj.put("title", skuDetails.getTitle());
                    productObj.put("description", skuDetails.getDescription());
                    productObj.put("localizedPrice", skuDetails.getPrice());
                    // Micros divided by one million, e.g. 990000 micros becomes 0.99.
                    productObj.put("price", skuDetails.getPriceAmountMicros() / 1000000.0);
                    productObj.put("currencyCode", skuDetails.getPriceCurrencyCode());
                }

                productsArray.put(productObj);
            }

            Logger.info(_tag, "received product info: " + productsArray.toString());
        } else {
            Logger.error(_tag, "received product info: error - inventory is null");
            productsArray = null;
        }

        return productsArray;
    }

    /**
     * Throws before any launch when billing is not ready or the product has no store details.
     * Otherwise it fires the started event and the checkout tracking call, then launches the flow;
     * the callback later emits success or failure events, refreshes the inventory and notifies
     * listener.
     */
    private void _purchaseProduct(String productId, final OnPurchaseFinishedListener listener) throws Exception {
        Logger.info(_tag, "starting to purchase product: " + productId);

        if (!_isReady()) {
            throw new Exception("In App Billing not initialized");
        }

        // The developer payload passed to the flow is always empty.
        String payload = "";

        // Fetch the product info to check if the product is in the store
        final SkuDetails productInfo = _getProductDetails(productId);
        if (productInfo == null) {
            throw new Exception("The product " + productId + " does not exist");
        } // if

        IabHelper.OnIabPurchaseFinishedListener iabListener = new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // Success needs both a successful result and a non-null Purchase; a successful
                // result with no Purchase produces a failure event, while listener still gets
                // success true.
                if (result.isSuccess() && info != null) {
                    Logger.info(_tag, "purchase status: succeeded");

                    _purchasesChanged = true;

                    if (_eventHandler != null) {
                        _eventHandler.onPurchaseSucceeded(info.getSku(),
                                productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
                                productInfo != null ? productInfo.getPriceCurrencyCode() : "");
                    }

                    // invalidate the cache before refreshing the inventory
                    synchronized (_mutex) {
                        // Only the SKU sets are emptied and the stored Inventory keeps its
                        // entries, but _getInventory now treats every product as uncached and
                        // queries the store.
                        _inventoryCache.clear();
                    }

                    // The asynchronous refresh reports each owned purchase through the restore
                    // events and refills the cache.
                    _refreshInventory();
                } else {
                    Logger.info(_tag, "purchase status: failed (code=" +
                            result.getResponse() + ", description=" +
                            result.getMessage() + (info == null ? ", info=null" : "") + ")");
                    if (_eventHandler != null) {
                        // The requested productId is used here because info may be null on this
                        // branch.
                        _eventHandler.onPurchaseFailed(productId,
                                productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
                                productInfo != null ? productInfo.getPriceCurrencyCode() : "",
                                result.getResponse());
                    }
                }

                // listener runs after the event handler on both branches; errorCode and message
                // are taken unchanged from the billing result.
                if (listener != null) {
                    IapResult iapres = new IapResult();
                    iapres.success = result.isSuccess();
                    iapres.token = info != null ? info.getToken() : "";
                    iapres.errorCode = result.getResponse();
                    iapres.message = result.getMessage();

                    listener.onPurchaseFinished(iapres);
                }
            } // onIabPurchaseFinished
        }; // OnIabPurchaseFinishedListener

        // Call the appropiate functions of the internal event handler
        if (_eventHandler != null) {
            _eventHandler.onPurchaseStarted(productId,
                    productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
                    productInfo != null ? productInfo.getPriceCurrencyCode() : "");
        }

        // Call to the appsflyer
        AppsFlyer.trackInitiatedCheckout(productId,
                productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0,
                productInfo != null ? productInfo.getPriceCurrencyCode() : "");

        Activity activity = Util.getMainActivity();

        // "inapp" products go through the one-time purchase flow; any other type is launched as a
        // subscription.
        if (productInfo.getType().equals("inapp")) {
            _iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, iabListener, payload);
        } else {
            _iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, iabListener, payload);
        }
    } // _purchaseProduct

    /**
     * On success the result is merged into the cache, each owned purchase is reported through
     * onPurchaseProductRestored, and onPurchaseRestoreCompleted follows; on failure
     * onPurchaseRestoreFailed gets the billing response code.
     */
    private void _refreshInventory() {
        Logger.info(_tag, "start to refresh inventory");

        if (!_isReady()) {
            Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");
            if (_eventHandler != null) {
                // Fixed error code for the not-ready case, different from the one sent when a
                // query is already running.
                _eventHandler.onPurchaseRestoreFailed(268435456);
            }
            return;
        }

        try {
            IabHelper.QueryInventoryFinishedListener iabListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        synchronized (_mutex) {
                            // A null SKU list makes merge consider every cached SKU plus every
                            // owned SKU in inv.
                            _inventoryCache.merge(inv, null);
                        }

                        List<Purchase> purchases = inv.getAllPurchases();

                        for (int i = 0; i < purchases.size(); ++i) {
                            String productId = purchases.get(i).getSku();

                            // Details come through the cache just merged; a product without
                            // details, or a lookup that throws, is reported with price 0.0 and an
                            // empty currency.
                            SkuDetails productInfo = _getProductDetails(productId);
                            double price = productInfo != null ? productInfo.getPriceAmountMicros() / 1000000.0 : 0.0;
                            String priceCurrencyCode = productInfo != null ? productInfo.getPriceCurrencyCode() : "";

                            if (_eventHandler != null) {
                                _eventHandler.onPurchaseProductRestored(productId, price, priceCurrencyCode, purchases.get(i).getToken());
                            }

                            Logger.debug(_tag, "refreshing inventory: [" + productId + ", " + price + ", " + priceCurrencyCode + "]");
                        }

                        Logger.info(_tag, "refresh inventory finished correctly");

                        if (_eventHandler != null) {
                            _eventHandler.onPurchaseRestoreCompleted();
                        }
                    } else {
                        Logger.error(_tag, "error while refreshing the inventory (code=" + result.getResponse()
                                + ", description=" + result.getMessage() + ")");

                        if (_eventHandler != null) {
                            _eventHandler.onPurchaseRestoreFailed(result.getResponse());
                        }
                    }
                } // onQueryInventoryFinished
            }; // QueryInventoryFinishedListener

            _iabHelper.queryInventoryAsync(true, null, null, iabListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.error(_tag, e);
            if (_eventHandler != null) {
                _eventHandler.onPurchaseRestoreFailed(268435457);
            }
        }

    } // _refreshInventory


    /**
     * Serves from the cache when every requested SKU has a cached purchase or details; otherwise
     * it runs blocking queries, first for product details and then as subscriptions for ids still
     * without details. Each result is merged into the cache before a fresh snapshot is returned.
     * Throws when billing is not ready; an empty list yields an empty Inventory from the cache.
     */
    private Inventory _getInventory(List<String> productIds) throws Exception {
        if (!_isReady()) {
            Logger.error(_tag, "_getInventory error: In App Billing not initialized");
            throw new Exception("In App billing not initialized");
        }

        // first we try to fetch the entire purchase information from the cache
        int cachedCount = 0;
        synchronized (_mutex) {
            // Counting stops at the first SKU with neither a purchase nor details, e.g. for [a, b,
            // c] with b uncached the count ends at 1, which is less than 3, so the store is
            // queried.
            for (int i = 0; i < productIds.size(); ++i) {
                final String sku = productIds.get(i);

                if (!_inventoryCache.hasPurchase(sku) && !_inventoryCache.hasDetails(sku)) {
                    break;
                }

                cachedCount = cachedCount + 1;
            } // for

            if (cachedCount == productIds.size()) {
                return _inventoryCache.getInventory(productIds);
            }
        }


        // Blocking call; the second argument lists the ids whose product details are wanted, and
        // the third, used below, lists subscription ids.
        final Inventory allInv = _iabHelper.queryInventory(true, productIds, null);

        synchronized (_mutex) {
            _inventoryCache.merge(allInv, productIds);
        }

        // products without details are queried again as subscriptions
        final List<String> subsReqList = new ArrayList<String>();
        // E.g. requesting [gold, vip] where only gold came back with details sends [vip] to the
        // subscription query.
        for (String id : productIds) {
            if (allInv.getSkuDetails(id) == null) subsReqList.add(id);
        }

        if (subsReqList.size() > 0) {
            final Inventory subsInv = _iabHelper.queryInventory(true, null, subsReqList);
            synchronized (_mutex) {
                _inventoryCache.merge(subsInv, subsReqList);
            }
        }

        // The snapshot is built from the cache, so it combines entries merged earlier for these
        // ids with both fresh queries.
        synchronized (_mutex) {
            return _inventoryCache.getInventory(productIds);
        }
    } // _getInventory

    /**
     * Returns null instead of throwing, both when billing is not ready and when the product has no
     * details.
     */
    private SkuDetails _getProductDetails(String productId) {
        List<String> ids = new ArrayList<String>();
        ids.add(productId);

        try {
            final Inventory inv = _getInventory(ids);

            if (inv != null) {
                return inv.getSkuDetails(productId);
            }
        } catch (Exception e) {
            Logger.error(_tag, e);
        }

        return null;
    } // _getProductDetails

    /**
     * Keeps a running Inventory plus two SKU sets that record which SKUs count as cached for
     * purchases and for details; the sets, not the Inventory, decide cache hits in _getInventory.
     * Callers hold _mutex for every call.
     */
    public static class InventoryCache {
        Set<String> _purchases;
        Set<String> _details;
        Inventory _inventory;

        public InventoryCache() {
            _purchases = new HashSet<>();
            _details = new HashSet<>();
            _inventory = new Inventory();
        }

        boolean hasPurchase(String sku) {
            return _purchases.contains(sku);
        }

        boolean hasDetails(String sku) {
            return _details.contains(sku);
        }

        Purchase getPurchase(String sku) {
            return _inventory.getPurchase(sku);
        }

        SkuDetails getSkuDetails(String sku) {
            return _inventory.getSkuDetails(sku);
        }

        /**
         * Union of both sets, so a SKU with both a purchase and details appears once.
         */
        List<String> getAllSkus() {
            Set<String> allSkus = new HashSet<>();
            allSkus.addAll(_purchases);
            allSkus.addAll(_details);

            return new ArrayList<>(allSkus);
        }

        boolean isEmpty() {
            return _purchases.isEmpty() && _details.isEmpty();
        }

        void clear() {
            _purchases.clear();
            _details.clear();
        }

        /**
         * Unlike clear, this also calls erasePurchase on the stored Inventory for this SKU.
         */
        void erasePurchase(String sku) {
            _purchases.remove(sku);
            _details.remove(sku);

            _inventory.erasePurchase(sku);
        }

        /**
         * With skus null the candidates are all cached SKUs plus the owned SKUs of inv; otherwise
         * exactly skus. Only what inv holds is copied, so a SKU missing from inv keeps its old
         * cache entries instead of being removed.
         */
        void merge(Inventory inv, Collection<String> skus) {
            Set<String> allSkus = new HashSet<>();
            if (skus == null) {
                allSkus.addAll(_purchases);
                allSkus.addAll(_details);
                allSkus.addAll(inv.getAllOwnedSkus());
            } else {
                allSkus.addAll(skus);
            }

            for (String sku : allSkus) {
                if (inv.hasPurchase(sku)) {
                    _inventory.addPurchase(inv.getPurchase(sku));
                    _purchases.add(sku);
                }

                if (inv.hasDetails(sku)) {
                    _inventory.addSkuDetails(inv.getSkuDetails(sku));
                    _details.add(sku);
                }
            }
        }

        /**
         * Builds a new Inventory; null skus means every SKU in the sets, and membership is then
         * checked against the stored Inventory, not the sets.
         */
        Inventory getInventory(Collection<String> skus) {
            Inventory inventory = new Inventory();

            Set<String> allSkus = new HashSet<>();
            if (skus == null) {
                allSkus.addAll(_purchases);
                allSkus.addAll(_details);
            } else {
                allSkus.addAll(skus);
            }

            for (String sku : allSkus) {
                if (_inventory.hasPurchase(sku))
                    inventory.addPurchase(_inventory.getPurchase(sku));

                if (_inventory.hasDetails(sku))
                    inventory.addSkuDetails(_inventory.getSkuDetails(sku));
            }

            return inventory;
        }
    }

    /**
     * Shared by every path that reads or writes cached inventory; use it only while holding
     * _mutex.
     */
    private InventoryCache _inventoryCache = new InventoryCache();

    // Event handler mechanism

    private Types.InAppPurchaseEventCallback _eventHandlerDefault = new Types.InAppPurchaseEventCallback() {
        // Each method of the default handler returns without calling native code while no callback
        // pointer is registered; otherwise it forwards its arguments with the registered pointer
        // and parameter.
        @Override
        public void onPurchaseStarted(String productId, double price, String priceCurrencyCode) {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(_callback, _callbackParam, productId, price, priceCurrencyCode);
        }

        @Override
        public void onPurchaseSucceeded(String productId, double price, String priceCurrencyCode) {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(_callback, _callbackParam, productId, price, priceCurrencyCode);
        }

        @Override
        public void onPurchaseFailed(String productId, double price, String priceCurrencyCode, int errCode) {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(_callback, _callbackParam, productId, price, priceCurrencyCode, errCode);
        }

        @Override
        public void onPurchaseProductRestored(String productId, double price, String priceCurrencyCode, String purchaseToken) {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnProductRestored(_callback, _callbackParam, productId, price, priceCurrencyCode, purchaseToken);
        }

        @Override
        public void onPurchaseRestoreCompleted() {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(_callback, _callbackParam);
        }

        @Override
        public void onPurchaseRestoreFailed(int errCode) {
            synchronized (_mutex) {
                if (_callback == 0) return;
            }

            BradeRoSdkLib.InAppPurchaseOnRestoreFailed(_callback, _callbackParam, errCode);
        }
    };

    /**
     * Starts as the native-forwarding default; the two protected setters above swap it.
     */
    private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;

    /*
	* Procedures which can be invoked from the JNI layer
	 */

    @SuppressWarnings("unused")
    private static String _getStoreCurrencyFromJNI() {
        // Creates the instance if needed, so this works before any other JNI call and then returns
        // "" from the empty cache.
        return instance().getStoreCurrency();
    } // _getStoreCurrencyFromJNI


    @SuppressWarnings("unused")
    private static boolean _initializeFromJNI(String base64EncodedPublicKey) {
        // Needs an existing instance and initializes it with the main activity from Util.
        return _instance != null ? _instance.initialize(Util.getMainActivity(), base64EncodedPublicKey) : false;
    } // _initializeFromJNI


    /**
     * Registers the native callback pair; if billing is already ready it posts an inventory
     * refresh at once so the new listener receives restored purchases, and otherwise the setup
     * callback starts that refresh later.
     */
    @SuppressWarnings("unused")
    private static void _setInAppPurchaseEventHandlerFromJNI(long handler, long handlerParam) {
        if (_instance != null) {
            synchronized (_instance._mutex) {
                _instance._callback = handler;
                _instance._callbackParam = handlerParam;
            }

            if (_instance._isReady()) {
                _refreshInventoryFromJNI();
            }
        }
    } // _setInAppPurchaseEventHandlerFromJNI


    @SuppressWarnings("unused")
    private static boolean _isReadyFromJNI() {
        return _instance != null ? _instance._isReady() : false;
    } // _isReadyFromJNI


    /**
     * Returns kUninitialized before initialize, else kNoError once the refresh is posted to the
     * main looper; its result arrives later through the restore events, including a restore
     * failure if billing is still not ready then.
     */
    @SuppressWarnings("unused")
    private static int _refreshInventoryFromJNI() {
        if (_instance == null) return Types.ErrorCode.kUninitialized.toInt();
        if (!_instance._inited) return Types.ErrorCode.kUninitialized.toInt();

        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            @Override
            public void run() {
                _instance._refreshInventory();
            }
        });

        return Types.ErrorCode.kNoError.toInt();
    } // _refreshInventoryFromJNI


    /**
     * Takes a JSON array string of ids, e.g. ["a","b"], and returns an object with "products" and
     * an empty "error"; any failure, including malformed input or billing not ready, returns the
     * fixed error object below.
     */
    @SuppressWarnings("unused")
    private static String _getProductInformationFromJNI(String productIds) {
        String result;

        try {
            JSONObject productInfo = new JSONObject();
            JSONArray productIdsArray = new JSONArray(productIds);
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < productIdsArray.length(); i++) {
                ids.add(productIdsArray.getString(i));
            }

            JSONArray products = _instance._getProductInformation(ids);
            productInfo.put("products", products);
            productInfo.put("error", "");
            result = productInfo.toString();
        } catch (Exception e) {
            Logger.error(_tag, e);
            result = "{\"error\":\"IAP error\"}";
        }

        return result;
    } // _getProductInformationFromJNI


    /**
     * True only when the product has details and the flow was launched; the native callback later
     * gets the success flag, response code and message, but not the token.
     */
    @SuppressWarnings("unused")
    private static boolean _purchaseProductFromJNI(String productId, final long callback, final long callbackData) {
        boolean ret = false;

        if (_instance != null) {
            try {
                if (_instance._getProductDetails(productId) != null) {
                    _instance._purchaseProduct(productId, new OnPurchaseFinishedListener() {
                        public void onPurchaseFinished(IapResult res) {
                            BradeRoSdkLib.InAppPurchasePurchasedProductCallback(callback, callbackData, res.success, res.errorCode, res.message);
                        }
                    });
                    ret = true;
                }
            } catch (Exception e) {
                Logger.error(_tag, e);
            }
        }

        return ret;
    } // _purchaseProductFromJNI


    /**
     * Returns kNoError whether the reset is scheduled or skipped, since resetPurchases itself does
     * nothing before initialize.
     */
    @SuppressWarnings("unused")
    private static int _resetPurchasesFromJNI() {
        if (_instance == null) return Types.ErrorCode.kUninitialized.toInt();

        _instance.resetPurchases();

        return Types.ErrorCode.kNoError.toInt();
    } // _resetPurchases


    /**
     * Reports whether a purchase succeeded since the flag was last cleared; false when there is no
     * instance.
     */
    @SuppressWarnings("unused")
    private static boolean _purchasesChangedFromJNI() {
        return _instance != null ? _instance._purchasesChanged : false;
    } // _purchasesChangedFromJNI


    /**
     * Clears the flag so that the next successful purchase raises it again.
     */
    @SuppressWarnings("unused")
    private static void _resetPurchasesChangedFromJNI() {
        if (_instance != null) _instance._purchasesChanged = false;
    } // _resetPurchasesChangedFromJNI
}
