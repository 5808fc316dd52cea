/*
 * Static entry points for Unity code, each forwarding to the BillingService singleton.
 * queryInventory and consume are posted to the UI thread of UnityPlayer's current activity and
 * return before they run, so their results arrive only through the listener. The other methods run
 * on the caller's thread.
 */
package com.mellelia.jackpot.billing;

import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    public static void enableLogging(boolean doLogging) {
        BillingService.INSTANCE.enableLogging(doLogging);
    }

    public static void enableVerifyPurchase(boolean doVerifyPurchase) {
        BillingService.INSTANCE.enableVerifyPurchase(doVerifyPurchase);
    }

    public static void startSetup(String base64EncodedPublicKey, BillingListener listener) {
        BillingService.INSTANCE.startSetup(base64EncodedPublicKey, listener);
    }

    public static void queryInventory(final String[] moreItemSkus, final String[] moreSubsSkus) {
        runOnUiThread(new Runnable() {
            public void run() {
                BillingService.INSTANCE.queryInventory(moreItemSkus, moreSubsSkus);
            }
        });
    }

    public static void purchase(String skuId, String itemType, String developerPayload) {
        BillingService.INSTANCE.purchase(skuId, itemType, developerPayload);
    }

    public static void purchase(String skuId, String itemType, String developerPayload, String extraParams) {
        BillingService.INSTANCE.purchase(skuId, itemType, developerPayload, extraParams);
    }

    /**
     * Returns the singleton's result directly: true only when an in-progress purchase was
     * cancelled.
     */
    public static boolean ensureFinishPausedPurchase() {
        return BillingService.INSTANCE.ensureFinishPausedPurchase();
    }

    public static void consume(final String sku) {
        runOnUiThread(new Runnable() {
            public void run() {
                BillingService.INSTANCE.consume(sku);
            }
        });
    }

    public static void dispose() {
        BillingService.INSTANCE.dispose();
    }

    public static void restore() {
        BillingService.INSTANCE.restore();
    }

    /**
     * Uses whatever activity UnityPlayer holds at call time, not the one captured by startSetup.
     */
    private static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}
