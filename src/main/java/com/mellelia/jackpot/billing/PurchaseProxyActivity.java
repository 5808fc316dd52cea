package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one purchase flow: started by BillingService with the PURCHASE_INTENT_* extras, it starts
 * the buy intent for result and hands that result back to BillingService, which finishes it.
 */
public class PurchaseProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        BillingService.INSTANCE.launchPurchaseFlow(this,
                intent.getStringExtra(BillingService.PURCHASE_INTENT_SKU),
                intent.getStringExtra(BillingService.PURCHASE_INTENT_TYPE),
                intent.getStringExtra(BillingService.PURCHASE_INTENT_DEVELOPER_PAYLOAD),
                intent.getBundleExtra(BillingService.PURCHASE_INTENT_EXTRA_PARAMS));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingService.INSTANCE.handleActivityResult(requestCode, resultCode, data);
    }
}
