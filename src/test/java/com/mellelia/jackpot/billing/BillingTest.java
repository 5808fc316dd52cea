/*
 * Tests that drive billing.UnityBridge as Unity would, with Robolectric routing the bind intent to
 * StandInBillingService, and read every result as a recorded listener callback. Results arrive
 * from worker threads and the main looper, so next() idles the looper until a callback is recorded
 * and then takes the oldest one. buy() plays the Android side of a purchase by hand: it builds the
 * proxy activity from the started intent, builds the buy screen and passes that screen's result
 * back to the proxy. Each test begins with a reset service and verification on, and tearDown
 * disposes the bridge afterwards.
 */
package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** In-app billing through billing.UnityBridge, with the stand-in as Google Play's billing service. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final KeyPair KEYS = rsa();
    /**
     * A second key pair: purchases signed with it fail verification against a setup done with
     * KEYS.
     */
    private static final KeyPair OTHER_KEYS = rsa();
    /**
     * The callback expected when the buy screen finishes while no payWith key is set for the
     * service.
     */
    private static final String UNPAID = "purchaseFailed [1, Problem purchasing item.]";

    private final ComponentName playStore = new ComponentName("com.android.vending", "StandInBillingService");
    private final List<String> events = new ArrayList<>();
    /** Unity's listener: records each callback as "name [args]". */
    private final BillingListener listener = (BillingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BillingListener.class}, (p, m, a) -> {
                // Callbacks without arguments are recorded as the bare name, e.g.
                // "setupSucceeded"; the others become e.g. "setupFailed [100, Invalid API Key.]".
                events.add(m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
                return null;
            });
    private Application app;
    private IBinder binder;

    private static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // Wrapping the checked exception lets the static final key fields be set from this
            // method.
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInBillingService.reset();
        // Verification is switched back on for each test, because one test switches it off.
        UnityBridge.enableVerifyPurchase(true);
        // Android's part: the Play Store's billing service answers the bind intent.
        binder = Robolectric.setupService(StandInBillingService.class).onBind(null);
        // Maps the bind intent, by its action and package, to the service's binder, so the
        // bridge's bindService connects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), playStore, binder);
    }

    @After
    public void tearDown() {
        // Disposing after each test keeps one test's bridge state out of the next.
        UnityBridge.dispose();
    }

    /** The next callback; runs the main looper meanwhile, where worker threads answer. */
    private String next() throws InterruptedException {
        // At most 500 rounds of idling and 10 ms sleeps, about 5 seconds, before failing with "no
        // callback".
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.isEmpty()) Thread.sleep(10);
        }
        assertFalse("no callback", events.isEmpty());
        return events.remove(0);
    }

    private static String args(String callback, String event) {
        assertTrue(event, event.startsWith(callback + " ["));
        // Strips the "name [" prefix and the final "]", e.g. "purchaseSucceeded [{...}]" gives
        // "{...}".
        return event.substring(callback.length() + 2, event.length() - 1);
    }

    private String setup(KeyPair keys) throws InterruptedException {
        // The public key goes in as Base64 of its X.509 encoding.
        UnityBridge.startSetup(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), listener);
        return next();
    }

    /** Unity's purchase; then Android's part: the proxy activity, the buy screen, its result back to the proxy. */
    private String buy(String sku, String type, String extraParams) throws InterruptedException {
        UnityBridge.purchase(sku, type, "payload-1", extraParams);
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        // No proxy intent means the launch failed and the failure callback is already queued.
        if (proxyIntent == null) return next();
        PurchaseProxyActivity proxy = Robolectric.buildActivity(PurchaseProxyActivity.class, proxyIntent).setup().get();
        Intent buyIntent = shadowOf(app).getNextStartedActivity();
        if (buyIntent != null) {
            Activity screen = Robolectric.buildActivity(StandInBillingService.BuyActivity.class, buyIntent).setup().get();
            // The proxy's last intent-sender request code goes back with the screen's result code
            // and intent, as the system would deliver them.
            shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode,
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        // The proxy must finish itself once the result is handled.
        assertTrue(proxy.isFinishing());
        return next();
    }

    @Test
    public void setupQueryPurchaseConsumeRestore() throws Exception {
        StandInBillingService.addProduct("gem", "inapp", "{\"productId\":\"gem\",\"price\":\"$1\"}");
        StandInBillingService.addProduct("vip", "subs", "{\"productId\":\"vip\"}");
        UnityBridge.enableLogging(true);
        assertEquals("setupSucceeded", setup(KEYS));

        UnityBridge.queryInventory(new String[] {"gem"}, new String[] {"vip"});
        JSONObject inventory = new JSONObject(args("queryInventorySucceeded", next()));
        assertEquals(0, inventory.getJSONArray("purchases").length());
        // Details come back in the order the in-app and subscription SKUs were passed, so vip is
        // second.
        assertEquals("vip", inventory.getJSONArray("skuDetails").getJSONObject(1).getString("productId"));
        // Logging switched on earlier writes under the IabHelper tag.
        assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());

        StandInBillingService.payWith(KEYS.getPrivate());
        JSONObject bought = new JSONObject(args("purchaseSucceeded", buy("gem", "inapp", null)));
        assertEquals("inapp", bought.getString("itemType"));
        JSONObject data = new JSONObject(bought.getString("originalJson"));
        assertEquals("gem", data.getString("productId"));
        assertEquals("payload-1", data.getString("developerPayload"));
        assertFalse(bought.getString("signature").isEmpty());

        UnityBridge.consume("gem");
        // A consume reports back the same purchase JSON that the buy returned.
        assertEquals("consumeSucceeded [" + bought + "]", next());

        StandInBillingService.addOwned("subs", "vip", KEYS.getPrivate());
        UnityBridge.restore();
        JSONArray owned = new JSONObject(args("restoreSucceeded", next())).getJSONArray("purchases");
        // Only the vip subscription is left for restore to report.
        assertEquals(1, owned.length()); // the consumed gem is gone
        assertEquals("subs", owned.getJSONObject(0).getString("itemType"));
    }

    @Test
    public void badKeyUnpaidAndBadSignature() throws Exception {
        // A string that is not valid Base64 and a string that is not a key both fail with code
        // 100; a valid setup afterwards still succeeds.
        UnityBridge.startSetup("not a base64 key", listener);
        assertEquals("setupFailed [100, Invalid API Key.]", next());
        UnityBridge.startSetup("@@not-a-key@@", listener);
        assertEquals("setupFailed [100, Invalid API Key.]", next());

        assertEquals("setupSucceeded", setup(KEYS));
        assertEquals(UNPAID, buy("gem", "inapp", null));
        StandInBillingService.payWith(OTHER_KEYS.getPrivate());
        // A purchase signed with the other key fails with -1003, while with verification off the
        // same purchase succeeds.
        assertEquals("purchaseFailed [-1003, Signature verification failed for sku gem]", buy("gem", "inapp", null));
        UnityBridge.enableVerifyPurchase(false);
        args("purchaseSucceeded", buy("gem", "inapp", null));
    }

    @Test
    public void extraParamsBadJsonBadTypeThenPurchaseGoesThrough() throws Exception {
        assertEquals("setupSucceeded", setup(KEYS));
        assertEquals(UNPAID, buy("gem", "inapp", "{\"accountId\":\"a1\",\"skusToReplace\":[\"old\"]}"));
        // Extra params in JSON reach the service as a Bundle, with strings as strings and arrays
        // as string lists.
        assertEquals("a1", StandInBillingService.lastExtraParams.getString("accountId"));
        assertEquals(Arrays.asList("old"), StandInBillingService.lastExtraParams.getStringArrayList("skusToReplace"));

        // Malformed extra params and an unknown item type each fail with code 100 before the buy
        // screen.
        assertTrue(buy("gem", "inapp", "{bad").startsWith("purchaseFailed [100, "));
        assertTrue(buy("gem", "gift", null).startsWith("purchaseFailed [100, IabHelper.launchPurchaseFlow() has failed"));
        // No purchase is left in progress by the failed launch.
        assertEquals(UNPAID, buy("gem", "inapp", null));
    }

    @Test
    public void missingServiceThenPurchaseGoesThrough() throws Exception {
        assertEquals("setupSucceeded", setup(KEYS));
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        ServiceConnection connection = bound.get(bound.size() - 1);
        connection.onServiceDisconnected(playStore); // Android's part: the service stops...
        // With the service disconnected, a purchase fails with code 101.
        assertTrue(buy("gem", "inapp", null).startsWith("purchaseFailed [101, "));

        connection.onServiceConnected(playStore, binder); // ...and comes back
        // Reconnecting runs setup again and reports setupSucceeded.
        assertEquals("setupSucceeded", next());
        assertEquals(UNPAID, buy("gem", "inapp", null));
    }

    @Test
    public void consumeUnknownAndPausedPurchase() throws Exception {
        assertEquals("setupSucceeded", setup(KEYS));
        UnityBridge.consume("nope");
        // Consuming an unowned SKU fails with code 100.
        assertTrue(next().startsWith("consumeFailed [100, "));

        assertFalse(UnityBridge.ensureFinishPausedPurchase());
        UnityBridge.purchase("gem", "inapp", "p");
        // The proxy activity starts, but no buy screen result comes back, so the purchase stays
        // paused.
        Robolectric.buildActivity(PurchaseProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Returns true only while a purchase is paused, reporting it as failed with code 102; the
        // next call returns false.
        assertTrue(UnityBridge.ensureFinishPausedPurchase());
        assertEquals("purchaseFailed [102, Purchase canceled by app pausing.]", next());
        assertFalse(UnityBridge.ensureFinishPausedPurchase());
    }

    @Test
    public void disposeThenCalls() throws Exception {
        assertEquals("setupSucceeded", setup(KEYS));
        UnityBridge.dispose();
        UnityBridge.queryInventory(null, null);
        UnityBridge.purchase("gem", "inapp", "p");
        UnityBridge.consume("gem");
        UnityBridge.restore();
        // The list is read without next(), so after dispose each call reports its failure before
        // returning.
        assertEquals(Arrays.asList("queryInventoryFailed [100, BillingService Unavailable.]",
                "purchaseFailed [100, BillingService Unavailable.]",
                "consumeFailed [100, consume failed.BillingService Unavailable.]",
                "restoreFailed [100, BillingService Unavailable.]"), events);
        assertFalse(UnityBridge.ensureFinishPausedPurchase());
    }
}
