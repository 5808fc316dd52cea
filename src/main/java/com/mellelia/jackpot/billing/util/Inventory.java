/*
 * Collects what IabHelper's inventory query finds: purchases keyed by sku in insertion order, and
 * raw product-details objects in arrival order. getAllJson hands both to callers as one JSON
 * string.
 */
package com.mellelia.jackpot.billing.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owned purchases (by sku) and product details, as queried from the billing service.
 */
public class Inventory {
    /**
     * Keyed by sku alone, so a later purchase with the same sku replaces the earlier one, even
     * across item types.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();
    private final JSONArray mSkuDetails = new JSONArray();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns a new list on each call, which querySkuDetails then extends in place.
     */
    ArrayList<String> getOwnedSkus(String itemType) {
        ArrayList<String> skus = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) skus.add(p.getSku());
        }
        return skus;
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(JSONObject details) {
        mSkuDetails.put(details);
    }

    /**
     * {"purchases": [Purchase.getJSONObject()...], "skuDetails": [the service's details JSON...]}
     */
    public String getAllJson() {
        JSONArray purchases = new JSONArray();
        for (Purchase p : mPurchaseMap.values()) {
            purchases.put(p.getJSONObject());
        }
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("purchases", purchases);
        all.put("skuDetails", mSkuDetails);
        return new JSONObject(all).toString();
    }
}
