/*
 * Keeps two separate maps keyed by sku, one of store details and one of owned purchases, so a sku
 * can have either, both or neither. addSkuDetails and addPurchase fill them, and a second add for
 * the same sku replaces the first. The list getters return new copies, so callers can change them
 * without touching the maps.
 */
package com.bradero.ghsdk.vending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store details and the owned purchases known for a set of skus.
 */
public class Inventory {
    private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

    public Inventory() {
    }

    /**
     * Returns null when no details were added for the sku. hasDetails tells that case apart
     * without a null check.
     */
    public SkuDetails getSkuDetails(String sku) {
        return _skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return _purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return _purchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return _skuMap.containsKey(sku);
    }

    /**
     * Forgets the purchase only; the sku's details stay.
     */
    public void erasePurchase(String sku) {
        _purchaseMap.remove(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(_purchaseMap.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(_purchaseMap.values());
    }

    public void addSkuDetails(SkuDetails details) {
        _skuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        _purchaseMap.put(purchase.getSku(), purchase);
    }
}
