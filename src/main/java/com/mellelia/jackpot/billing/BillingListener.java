/*
 * Callback contract for BillingService results: setup, inventory query, purchase, consume and
 * restore each have a success method, mostly carrying JSON text, and a failure method carrying an
 * error code and message.
 */
package com.mellelia.jackpot.billing;

public interface BillingListener {
    void setupSucceeded();

    void setupFailed(int errorCode, String errorMessage);

    void queryInventorySucceeded(String inventoryJson);

    void queryInventoryFailed(int errorCode, String errorMessage);

    void purchaseSucceeded(String purchaseJson);

    void purchaseFailed(int errorCode, String errorMessage);

    void consumeSucceeded(String purchaseJson);

    void consumeFailed(int errorCode, String errorMessage);

    void restoreSucceeded(String purchaseJson);

    void restoreFailed(int errorCode, String errorMessage);
}
