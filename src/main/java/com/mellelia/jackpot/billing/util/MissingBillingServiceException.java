package com.mellelia.jackpot.billing.util;

/**
 * Thrown when the billing service is not connected within the wait of IabHelper.waitServiceAssignment.
 */
public class MissingBillingServiceException extends Exception {
    public MissingBillingServiceException(String message) {
        super(message);
    }
}
