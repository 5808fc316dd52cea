// Stand-in for Google Play's in-app billing service (the Play Store's IInAppBillingService, Play
// Billing API v3) and its buy screen. By default it knows no products, owns nothing and answers
// every purchase unpaid (the buy screen returns RESULT_CANCELED with RESPONSE_CODE 1). Only a
// test's own calls set a product (addProduct), an owned purchase (addOwned) or a paid answer signed
// with the key the test gives (payWith). Not in the manifest: the host binds it to the action
// com.android.vending.billing.InAppBillingService.BIND and starts BuyActivity from the buy intent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StandInBillingService extends Service {
    private static final List<String[]> products = new ArrayList<>(); // {type, sku, details JSON}
    private static final List<String[]> owned = new ArrayList<>(); // {type, purchase JSON, signature, token}
    private static PrivateKey payKey;
    private static int orders;
    /** The extra params of the last getBuyIntentExtraParams call. */
    public static Bundle lastExtraParams;

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        payKey = null;
        lastExtraParams = null;
    }

    public static synchronized void addProduct(String sku, String type, String detailsJson) {
        products.add(new String[] {type, sku, detailsJson});
    }

    public static void addOwned(String type, String sku, PrivateKey key) {
        own(type, sku, "", key);
    }

    /** From now on the buy screen answers paid, the purchase signed with key. */
    public static synchronized void payWith(PrivateKey key) {
        payKey = key;
    }

    private static synchronized String[] own(String type, String sku, String payload, PrivateKey key) {
        try {
            String token = "token-" + ++orders;
            String json = new JSONObject().put("orderId", "GPA.STANDIN-" + orders).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(json.getBytes("UTF-8"));
            String[] purchase = {type, json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token};
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Bundle ok() {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                synchronized (StandInBillingService.class) {
                    for (String[] p : products) {
                        if (p[0].equals(type) && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(p[1])) details.add(p[2]);
                    }
                }
                Bundle b = ok();
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent buy = new Intent(StandInBillingService.this, BuyActivity.class)
                        .putExtra("sku", sku).putExtra("type", type).putExtra("payload", developerPayload);
                Bundle b = ok();
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, buy,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return b;
            }

            public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
                lastExtraParams = extraParams;
                return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (StandInBillingService.class) {
                    for (String[] p : owned) {
                        if (p[0].equals(type)) {
                            data.add(p[1]);
                            signatures.add(p[2]);
                        }
                    }
                }
                Bundle b = ok();
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (StandInBillingService.class) {
                    return owned.removeIf(p -> p[3].equals(purchaseToken)) ? 0 : 8; // 8: item not owned
                }
            }
        };
    }

    /** The buy screen: paid (RESULT_OK with the signed purchase) only after payWith. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            Intent data = new Intent();
            PrivateKey key;
            synchronized (StandInBillingService.class) {
                key = payKey;
            }
            if (key == null) {
                setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
            } else {
                String[] p = own(in.getStringExtra("type"), in.getStringExtra("sku"), in.getStringExtra("payload"), key);
                setResult(RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", p[1]).putExtra("INAPP_DATA_SIGNATURE", p[2]));
            }
            finish();
        }
    }
}
