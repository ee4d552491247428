package io.lorrerel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrarel.hw.MainActivity;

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

import stubs.GameServer;
import stubs.Settle;

/**
 * The SDK against the game's server: setup, the guest retry on a rejected id, app status checks
 * and calls made while no server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LorreRelServerTest {
    private ActivityController<MainActivity> controller;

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

    private MainActivity launch(boolean waitReady) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (waitReady) {
            assertTrue("not ready", Settle.until(() -> LorreRel.getInstance().isReady(), 10000));
        }
        return controller.get();
    }

    /** Collects the one outcome of checkAppStatus. */
    private static class Status implements LorreRelAppStatusResultListener {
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

    private static Status checkAppStatus() {
        Status status = new Status();
        LorreRel.getInstance().checkAppStatus(status);
        assertTrue("no app status", Settle.until(() -> status.outcome != null, 10000));
        return status;
    }

    @Test
    public void setupMakesReadyWithServerConfig() throws Exception {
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
        LorreRelSharedPref.set(context, "name_gamepotcommon", "key_guestmemberid", "bogus");
        final String[] result = new String[1];
        LorreRel.getInstance().doGuest(activity, "guest", new LorreRelListener<String>() {
            @Override
            public void onSuccess(String memberId) {
                result[0] = memberId;
            }

            @Override
            public void onFailure(LorreRelError error) {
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
        String lang = LorreRelLocale.getPersistedData(RuntimeEnvironment.getApplication(), Locale.getDefault()).getLanguage();
        GameServer.settings().put("maintenance", new JSONObject()
                .put("store", new JSONObject().put("google", "1").put("one", "0"))
                .put("message", new JSONArray().put(new JSONObject().put("lang", lang).put("value", "Back at noon")))
                .put("url", "http://localhost/notice"));
        Status status = checkAppStatus();
        assertEquals("maintenance", status.outcome);
        assertEquals("Back at noon", status.status.getMessage());
        assertEquals("http://localhost/notice", status.status.getUrl());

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
        GameServer.stop();
        launch(false);
        Status status = checkAppStatus();
        assertEquals("failure", status.outcome);
        assertFalse(LorreRel.getInstance().isReady());

        GameServer.start();
        assertEquals("success", checkAppStatus().outcome);
        assertTrue(LorreRel.getInstance().isReady());
    }
}
