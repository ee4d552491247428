/*
 * Drives Google Play purchases end to end through MainActivity's SDKService calls, against
 * StubServers, GameServer and BillingClient's testing switch. Each test begins with start(), which
 * logs in and waits until two products are loaded, and ends with stop(), which turns the paid
 * switch off and resets the server records. Results are read three ways: Unity-tagged log lines
 * through unity(), purchases recorded on GameServer, and the store's owned list through owned().
 * setPaidForTesting with a private key lets store purchases complete, signed with that key; null
 * leaves them unpaid.
 */
package io.lorrerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.welrarel.hw.MainActivity;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelPaymentType;
import io.lorrerel.common.LorreRelPurchaseDetailList;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;

/** Google Play billing as MainActivity drives it, against the game server and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Generated once per class. Its public half goes into the server settings in start() and its
     * private half is handed to the store, so signatures the store makes verify in the app.
     */
    static final KeyPair APP_KEY = keyPair();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Makes a fresh 2048-bit RSA pair on each call. The checked exceptions of key generation
     * become an IllegalStateException so the method can initialise a static field. A second call
     * gives a key the app does not know, which the bad-signature test uses.
     */
    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the text after "SDKService.<method>: " of the latest Unity-tagged log line for that
     * method, or null if none was logged. The offset is the method name plus 13, the 11 characters
     * of "SDKService." and 2 for ": "; for OnPayCallback that is 13 + 13 = 26. Because the last
     * line wins, an older line for the same method stays visible until a newer one arrives.
     */
    static String unity(String method) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("SDKService." + method + ": ")) {
                lines.add(item.msg.substring(method.length() + 13));
            }
        }
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    @Before
    public void start() throws Exception {
        StubServers.start();
        // The X.509 encoding of APP_KEY's public half, in Base64 without line breaks, is placed
        // under public_key.google before the activity is built and logs in.
        GameServer.settings().getJSONObject("public_key")
                .put("google", Base64.encodeToString(APP_KEY.getPublic().getEncoded(), Base64.NO_WRAP));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.SDKServiceLogin_Platform(0);
        assertTrue(Settle.until(() -> unity("OnLoginCallback") != null, 20000));
        // Billing is set up after the login: the store's products are loaded.
        assertTrue(Settle.until(() -> {
            LorreRelPurchaseDetailList list = LorreRel.getInstance().getPurchaseDetailList();
            return list != null && list.size() == 2;
        }, 10000));
        // Drops the activities started during login and product loading, so storeScreenOpened sees
        // only what the test itself triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        // Returns the store to unpaid so that a key set by one test does not reach the next.
        BillingClient.setPaidForTesting(null);
        GameServer.reset();
        controller.pause().stop().destroy();
    }

    /** A client of the store of its own, as another app on the device would have. */
    private static BillingClient store() {
        // Each call builds and connects a new client whose purchase listener ignores updates. It
        // is used only to query or drive the store directly, apart from the app's own client.
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((code, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return store;
    }

    /** The device's owned purchases, as the store keeps them. */
    private static List<Purchase> owned() {
        // Queries in-app purchases through a fresh client each time, so every poll inside
        // Settle.until reads the store's current list.
        return store().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /**
     * Drains the whole queue of started activities and reports whether any of them was the
     * purchase screen. Because it empties the queue, a later call sees only activities started
     * after it.
     */
    private boolean storeScreenOpened() {
        Intent started;
        boolean opened = false;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            opened |= BillingClient.ACTION_PURCHASE_SCREEN.equals(started.getAction());
        }
        return opened;
    }

    @Test
    public void purchaseUnpaidFailsAndPaidIsRecordedConsumedAndReported() throws Exception {
        // Baseline count, so the test can show that the unpaid attempt adds no server record.
        int recorded = GameServer.purchases().size();
        activity.SDKServicePurchase("gem_100", "", "", "", "order-1", "");
        // With the store unpaid, the purchase ends in an OnMessageTip after the purchase screen
        // was opened.
        assertTrue(Settle.until(() -> unity("OnMessageTip") != null, 10000));
        assertTrue(storeScreenOpened());
        assertEquals(recorded, GameServer.purchases().size());

        // From here the store completes purchases and signs them with APP_KEY's private half.
        BillingClient.setPaidForTesting(APP_KEY.getPrivate());
        activity.SDKServicePurchase("gem_100", "", "", "", "order-2", "");
        assertTrue(Settle.until(() -> unity("OnPayCallback") != null, 10000));
        JSONObject pay = new JSONObject(unity("OnPayCallback"));
        // The newest server record is the one this purchase sent. Its receipt field is itself a
        // JSON string carrying the store's orderId and purchaseToken.
        JSONObject sent = GameServer.purchases().get(GameServer.purchases().size() - 1);
        JSONObject receipt = new JSONObject(sent.getString("receipt"));
        assertEquals("gem_100", pay.getString("productid"));
        assertEquals(receipt.getString("orderId"), pay.getString("order"));
        // Four fields are joined with | in one assertion, so a mismatch shows them all: the
        // product id, the order-2 payload passed to SDKServicePurchase, and the store's orderId
        // and purchaseToken.
        assertEquals("gem_100|order-2|" + receipt.getString("orderId") + "|" + receipt.getString("purchaseToken"),
                sent.getString("product_id") + "|" + sent.getString("developer_payload") + "|"
                        + sent.getString("purchase_id") + "|" + sent.getString("purchase_token"));
        assertEquals(pay.getString("otherParam"), sent.getString("signature"));
        // Compared with zero tolerance. The value is a million times the 1100 that the ONE store
        // test expects for the same product.
        assertEquals(1100000000.0, sent.getDouble("price"), 0);
        assertEquals("KRW", sent.getString("currency"));
        // An empty owned list means the app consumed the purchase after the server recorded it.
        assertTrue(Settle.until(() -> owned().isEmpty(), 5000));
    }

    @Test
    public void badSignatureIsNotSentAndPurchaseTheServerHasIsConsumedSilently() throws Exception {
        int recorded = GameServer.purchases().size();
        // The store signs with a key that is not the app's: nothing is sent, nothing consumed.
        BillingClient.setPaidForTesting(keyPair().getPrivate());
        activity.SDKServicePurchase("gem_500", "", "", "", "order-3", "");
        // The store holds the purchase, yet after a further second of idling nothing has reached
        // the server, nothing was consumed and no OnPayCallback was logged.
        assertTrue(Settle.until(() -> owned().size() == 1, 10000));
        Settle.idleFor(1000);
        assertEquals(recorded, GameServer.purchases().size());
        assertEquals(1, owned().size());
        assertEquals(null, unity("OnPayCallback"));

        // The store's copy of that purchase is gone; a valid one the server already has is left.
        BillingClient store = store();
        // Consumes the rejected purchase through a separate client, then buys gem_500 again
        // through that client with the right key. This leaves a validly signed purchase in the
        // store that the app has not handled.
        store.consumeAsync(owned().get(0).getPurchaseToken(), (code, token) -> { });
        BillingClient.setPaidForTesting(APP_KEY.getPrivate());
        store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku("gem_500")
                .setType(BillingClient.SkuType.INAPP).build());
        assertTrue(Settle.until(() -> owned().size() == 1, 5000));
        Purchase left = owned().get(0);
        AtomicBoolean sent = new AtomicBoolean();
        // Sends the leftover purchase to the server directly, with its order id, token, signature
        // and original JSON. onSuccess marks that the server recorded it; onFailure leaves the
        // flag unset, so a failure shows up as a timeout below.
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.GOOGLE, "gem_500", "", left.getOrderId(), left.getPurchaseToken(),
                left.getSignature(), left.getOriginalJson(), 0, "", new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        sent.set(true);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                    }
                });
        assertTrue(Settle.until(sent::get, 10000));
        // Called only to drain the queue, so the assertFalse after the next purchase sees only
        // what that purchase opens.
        storeScreenOpened();

        // Buying it again finds the left purchase; the server answers 405, and it is consumed.
        activity.SDKServicePurchase("gem_500", "", "", "", "order-4", "");
        assertTrue(Settle.until(() -> owned().isEmpty(), 10000));
        assertTrue(Settle.until(() -> unity("OnPayCallback") != null, 5000));
        // No tip and no purchase screen: the leftover purchase was handled without a new store
        // purchase.
        assertEquals(null, unity("OnMessageTip"));
        assertFalse(storeScreenOpened());
        // Only the direct doPurchase added a record; the repeated buy added none.
        assertEquals(recorded + 1, GameServer.purchases().size());
    }

    @Test
    public void unknownOrEmptyProductFailsBeforeTheStore() throws Exception {
        LorreRelPurchaseDetailList list = LorreRel.getInstance().getPurchaseDetailList();
        // Both products that start() waited for appear in the list's text.
        assertTrue(list.toString().contains("productId='gem_100'") && list.toString().contains("productId='gem_500'"));

        // Paid mode is on, so nothing below can fail for lack of payment.
        BillingClient.setPaidForTesting(APP_KEY.getPrivate());
        activity.SDKServicePurchase("gem_999", "", "", "", "order-5", "");
        assertTrue(Settle.until(() -> unity("OnMessageTip") != null, 5000));
        assertEquals("productid was wrong!", unity("OnMessageTip"));
        activity.SDKServicePurchase("", "", "", "", "order-6", "");
        // Compared by content, because unity returns the latest tip and the gem_999 tip would
        // satisfy a plain non-null wait at once.
        assertTrue(Settle.until(() -> "productId is not empty!".equals(unity("OnMessageTip")), 5000));
        assertFalse(storeScreenOpened());
        // Neither bad id reached the store: no purchase screen was opened and nothing is owned.
        assertTrue(owned().isEmpty());
    }
}
