/*
 * Checks LorreRelBillingOnestore end to end against GameServer and PurchaseClient's testing
 * switch, and checks the Security helper's signature verification on its own. The purchase test
 * logs in, builds the billing object with a fresh public key and waits for two product details. It
 * then buys once unpaid and once paid, checking the listener results, the server record and that a
 * later query sends nothing. The signature test signs data with SHA512withRSA and runs
 * verifyPurchase against changed data, bad signatures and other keys.
 */
package io.lorrerel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.onestore.iap.api.PurchaseClient;
import com.welrarel.hw.MainActivity;

import io.lorrerel.billing.onestore.Security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;

/** ONE store billing as LorreRel builds it for the store "one", against the game server and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LorreRelBillingOnestoreTest {

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Base64 without line breaks, the form given here to both the billing constructor and
     * Security.setPublicKey.
     */
    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void purchaseUnpaidFailsAndPaidIsRecordedConsumedAndReported() throws Exception {
        StubServers.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().SDKServiceLogin_Platform(0);
        assertTrue(Settle.until(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.startsWith("SDKService.OnLoginCallback")), 20000));
        KeyPair key = keyPair();
        // A concurrent list, since billing callbacks may add to it on other threads while the test
        // polls its size. Successes, errors and the cancel word land in the order they arrive.
        List<Object> heard = new CopyOnWriteArrayList<>();
        LorreRelBillingOnestore one = new LorreRelBillingOnestore(c.get(), base64(key.getPublic().getEncoded()),
                new LorreRelPurchaseListener<LorreRelPurchaseInfo>() {
                    @Override
                    public void onSuccess(LorreRelPurchaseInfo info) {
                        heard.add(info);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        heard.add(error);
                    }

                    @Override
                    public void onCancel() {
                        heard.add("cancel");
                    }
                });
        // There is no @After here, so the finally block turns paid mode off, releases the billing
        // object and destroys the activity even when an assertion fails.
        try {
            assertTrue(Settle.until(() -> one.getDetails().size() == 2, 10000));
            int recorded = GameServer.purchases().size();

            one.purchase("gem_100", "order-1");
            // Unpaid, the listener gets a single error with code 5000 and no server record
            // appears.
            assertTrue(Settle.until(() -> heard.size() == 1, 10000));
            assertEquals(5000, ((LorreRelError) heard.get(0)).getCode());
            assertEquals(recorded, GameServer.purchases().size());

            PurchaseClient.setPaidForTesting(key.getPrivate());
            one.purchase("gem_100", "order-2");
            assertTrue(Settle.until(() -> heard.size() == 2, 10000));
            LorreRelPurchaseInfo info = (LorreRelPurchaseInfo) heard.get(1);
            // Index recorded is the first record added after the baseline. Its receipt holds
            // originPurchaseData as a JSON string inside a JSON string, hence the double parse.
            JSONObject sent = GameServer.purchases().get(recorded);
            JSONObject data = new JSONObject(new JSONObject(sent.getString("receipt")).getString("originPurchaseData"));
            assertEquals("gem_100|" + data.getString("orderId"), info.getProductId() + "|" + info.getOrderId());
            // The listener's order id and the server's purchase_id both come from the same
            // originPurchaseData, and payment_type is one.
            assertEquals("gem_100|order-2|one|" + data.getString("purchaseId") + "|KRW",
                    sent.getString("product_id") + "|" + sent.getString("developer_payload") + "|"
                            + sent.getString("payment_type") + "|" + sent.getString("purchase_id") + "|" + sent.getString("currency"));
            assertEquals(1100, sent.getDouble("price"), 0);

            // It was consumed: the next query of the store's purchases finds nothing to send.
            one.queryPurchases();
            Settle.idleFor(1000);
            assertEquals(2, heard.size());
            assertEquals(recorded + 1, GameServer.purchases().size());
        } finally {
            PurchaseClient.setPaidForTesting(null);
            one.onDestroy();
            c.pause().stop().destroy();
        }
    }

    @Test
    public void signatureChecksOnlyWithTheKeyAndTheData() throws Exception {
        KeyPair key = keyPair();
        String data = "{\"productId\":\"gem_100\"}";
        // Signs the UTF-8 bytes of the data, the same bytes verifyPurchase is given.
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = base64(signer.sign());

        // setPublicKey is called on the class, so each call replaces the key that every later
        // verifyPurchase uses.
        Security.setPublicKey(base64(key.getPublic().getEncoded()));
        assertTrue(Security.verifyPurchase(data, signature));
        // Changing 100 to 500 in the data breaks the match with the same signature.
        assertFalse(Security.verifyPurchase(data.replace("100", "500"), signature));
        assertFalse(Security.verifyPurchase(data, ""));
        // Empty and non-Base64 signatures give false rather than an exception, and so does an
        // unreadable key below.
        assertFalse(Security.verifyPurchase(data, "not base64 !"));
        Security.setPublicKey(base64(keyPair().getPublic().getEncoded()));
        assertFalse(Security.verifyPurchase(data, signature));
        Security.setPublicKey("bad key");
        assertFalse(Security.verifyPurchase(data, signature));
    }
}
