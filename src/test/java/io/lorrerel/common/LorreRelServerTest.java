/*
 * Runs the LorreRel SDK under Robolectric against the GameServer test server, through MainActivity
 * and the LorreRel singleton. It covers setup with server config, guest login over a rejected
 * stored id, the three checkAppStatus answers, linking and status checks while the server is down,
 * and purchase with no network client. Callbacks land in the Status and Outcome collectors, and
 * each test waits with Settle.until for a collector field before it asserts.
 */
package io.lorrerel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.welrarel.hw.MainActivity;

import io.lorrerel.navercafe.LorreRelNaverCafe;

import java.util.Locale;

import org.json.JSONArray;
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

/**
 * The SDK against the game's server: setup, the guest retry on a rejected id, app status checks
 * and calls made while no server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LorreRelServerTest {
    /**
     * Held so tearDown can take the activity down; it stays null when a test calls setup without
     * launching.
     */
    private ActivityController<MainActivity> controller;

    /**
     * GameServer is reached through static calls, so one test's stop or settings change would
     * reach the next; setUp and tearDown both start and reset it.
     */
    @Before
    public void setUp() {
        GameServer.start();
        GameServer.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GameServer.start();
        GameServer.reset();
    }

    /**
     * With waitReady the test fails unless LorreRel reports ready in time;
     * callsWithoutServerFailThenRecover passes false because, with the server stopped, it expects
     * the SDK to stay unready.
     */
    private MainActivity launch(boolean waitReady) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (waitReady) {
            assertTrue("not ready", Settle.until(() -> LorreRel.getInstance().isReady(), 10000));
        }
        return controller.get();
    }

    /** Collects the one outcome of checkAppStatus. */
    private static class Status implements LorreRelAppStatusResultListener {
        /**
         * Null means no callback yet, which checkAppStatus waits on; status is filled only by the
         * update and maintenance callbacks.
         */
        String outcome;
        LorreRelAppStatus status;

        @Override
        public void onNeedUpdate(LorreRelAppStatus s) {
            outcome = "update";
            status = s;
        }

        @Override
        public void onMainternance(LorreRelAppStatus s) {
            outcome = "maintenance";
            status = s;
        }

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onFailure(LorreRelError e) {
            outcome = "failure";
        }
    }

    /** Collects the one outcome of a call or a purchase: its result, "failure" or "cancel". */
    private static class Outcome implements LorreRelListener<Object>, LorreRelPurchaseListener<Object> {
        /**
         * Null until a callback arrives; failure and cancel store marker strings instead of a
         * result.
         */
        Object result;

        @Override
        public void onSuccess(Object r) {
            result = r;
        }

        @Override
        public void onFailure(LorreRelError e) {
            result = "failure";
        }

        @Override
        public void onCancel() {
            result = "cancel";
        }
    }

    /** Stops the game server once its answer waits on the main looper, before the app reads it. */
    private static void stopServerOnceAnswered() throws InterruptedException {
        // Spins while the main looper has nothing queued, for at most 1000 rounds of 10 ms (about
        // ten seconds), then stops the server even if nothing came.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        GameServer.stop();
    }

    private static Status checkAppStatus() {
        Status status = new Status();
        LorreRel.getInstance().checkAppStatus(status);
        assertTrue("no app status", Settle.until(() -> status.outcome != null, 10000));
        return status;
    }

    @Test
    public void setupMakesReadyWithServerConfig() throws Exception {
        // Set before launch so setup reads it; the configs are then compared with the server's as
        // JSON text, so both key order and values must match.
        GameServer.settings().getJSONObject("config").put("event", "autumn");
        launch(true);
        assertEquals("autumn", LorreRel.getInstance().getConfig("event"));
        assertEquals(GameServer.settings().getJSONObject("config").toString(),
                LorreRel.getInstance().getConfigs().toString());
    }

    @Test
    public void guestWithRejectedStoredIdGetsNewMember() {
        MainActivity activity = launch(true);
        Context context = RuntimeEnvironment.getApplication();
        // A stored guest id the server does not know; doGuest is then expected to get a different
        // member id, store it under the same key and hold a token for that member.
        LorreRelSharedPref.set(context, "name_gamepotcommon", "key_guestmemberid", "bogus");
        final String[] result = new String[1];
        LorreRel.getInstance().doGuest(activity, "guest", new LorreRelListener<String>() {
            @Override
            public void onSuccess(String memberId) {
                result[0] = memberId;
            }

            @Override
            public void onFailure(LorreRelError error) {
                // A failure also ends the wait, so the checks below fail showing the error text.
                result[0] = "failure " + error;
            }
        });
        assertTrue(Settle.until(() -> result[0] != null, 10000));
        assertNotEquals("bogus", result[0]);
        assertEquals(result[0], LorreRelSharedPref.get(context, "name_gamepotcommon", "key_guestmemberid", ""));
        assertEquals(result[0], GameServer.memberIdOfToken(LorreRel.getInstance().getToken()));
    }

    @Test
    public void checkAppStatusAnswersMaintenanceUpdateAndSuccess() throws Exception {
        launch(true);
        // The maintenance message is picked by the SDK's persisted language, read here with the
        // device locale as default, so the test writes its message under that language.
        String lang = LorreRelLocale.getPersistedData(RuntimeEnvironment.getApplication(), Locale.getDefault()).getLanguage();
        GameServer.settings().put("maintenance", new JSONObject()
                .put("store", new JSONObject().put("google", "1").put("one", "0"))
                .put("message", new JSONArray().put(new JSONObject().put("lang", lang).put("value", "Back at noon")))
                .put("url", "http://localhost/notice"));
        Status status = checkAppStatus();
        assertEquals("maintenance", status.outcome);
        assertEquals("Back at noon", status.status.getMessage());
        assertEquals("http://localhost/notice", status.status.getUrl());

        // Clearing maintenance and adding an update entry is expected to switch the answer to
        // NEEDUPDATE.
        GameServer.settings().put("maintenance", JSONObject.NULL).put("update", new JSONObject()
                .put("store_id", "").put("version", "9.0.0").put("version_code", "90000"));
        status = checkAppStatus();
        assertEquals("update", status.outcome);
        assertEquals(LorreRelAppStatus.Type.NEEDUPDATE, status.status.getType());

        GameServer.settings().put("update", JSONObject.NULL);
        assertEquals("success", checkAppStatus().outcome);
    }

    @Test
    public void callsWithoutServerFailThenRecover() {
        // Stopped before launch, so setup cannot reach the server; once it runs again, a
        // successful checkAppStatus is expected to leave the SDK ready with no new setup call.
        GameServer.stop();
        launch(false);
        Status status = checkAppStatus();
        assertEquals("failure", status.outcome);
        assertFalse(LorreRel.getInstance().isReady());

        GameServer.start();
        assertEquals("success", checkAppStatus().outcome);
        assertTrue(LorreRel.getInstance().isReady());
    }

    @Test
    public void linkingAnswersReachTheCallerWhenTheListRefreshFails() throws Exception {
        MainActivity activity = launch(true);
        Outcome guest = new Outcome();
        // Logs in as a guest and links g-5 to google, so the deletion below has a link.
        LorreRel.getInstance().doGuest(activity, "guest", guest);
        assertTrue(Settle.until(() -> guest.result != null, 10000));
        Outcome linked = new Outcome();
        LorreRel.getInstance().doCreateLinking("g-5", "", "google", linked);
        assertTrue(Settle.until(() -> linked.result != null, 10000));

        Outcome deleted = new Outcome();
        LorreRel.getInstance().doDeleteLinking(LorreRel.getInstance().doGetLinkedId("google"), deleted);
        // The server stops just after its answer to the delete is queued; the caller must still
        // get an answer, and it must be failure.
        stopServerOnceAnswered();
        assertTrue(Settle.until(() -> deleted.result != null, 10000));
        assertEquals("failure", deleted.result);

        GameServer.start();
        Outcome created = new Outcome();
        LorreRel.getInstance().doCreateLinking("g-5", "", "google", created);
        stopServerOnceAnswered();
        assertTrue(Settle.until(() -> created.result != null, 10000));
        assertEquals("failure", created.result);
    }

    @Test
    public void withoutApiUrlOrCafeIdPurchaseFailsAndTheCafeStaysShut() {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // An empty api url and a cafe id of 0; every other resource comes from the app.
        Resources unset = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.lorrerel_api_url ? "" : super.getString(id);
            }

            @Override
            public int getInteger(int id) {
                return id == io.lorrerel.navercafe.R.integer.lorrerel_naver_cafeid ? 0 : super.getInteger(id);
            }
        };
        LorreRelSharedPref.set(app, "name_gamepotdevice", "key_domain", "");
        // No api url, no cached domain and no license server: the SDK has no network client.
        LorreRel.getInstance().setup(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return unset;
            }
        }, "", "http://localhost:1");
        Outcome bought = new Outcome();
        LorreRel.getInstance().setPurchaseListener(bought);
        LorreRel.getInstance().purchase("gem_100");
        // Checked without waiting, so the failure must reach the listener before purchase returns.
        assertEquals("failure", bought.result);

        LorreRelNaverCafe.getInstance().init(app);
        // Cleared after init so only startHome's logs count; startHome is expected to log nothing
        // under the Glink tag.
        ShadowLog.clear();
        LorreRelNaverCafe.getInstance().startHome(app);
        assertTrue(ShadowLog.getLogsForTag("Glink").isEmpty());
    }
}
