package com.mellelia.jackpot.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON, its signature and the
 * item type ("inapp" or "subs").
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        // The original string is kept as is, so its signature can be checked again elsewhere.
        mJson = new JSONObject().put("itemType", itemType).put("originalJson", jsonPurchaseInfo).put("signature", signature);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * What Unity gets: {"itemType", "originalJson" (the purchase data), "signature"}.
     */
    public JSONObject getJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return "Purchase:" + mJson;
    }
}
