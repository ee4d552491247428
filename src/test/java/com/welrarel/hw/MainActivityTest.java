/*
 * Robolectric tests of the methods Unity calls on MainActivity, run against stub game, chat and
 * update servers. They cover init, the three logins, logout, account deletion, linking, coupons,
 * push flags, achievements, sharing, the cafe, the help desk and the maintenance popup. Answers to
 * Unity are read back from the Unity log tag through next, which remembers how far it has read so
 * each wait consumes a fresh line. answer supplies the result of the last screen started for a
 * result. tearDown destroys the activity and resets the game server after every test.
 */
package com.welrarel.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import io.lorrerel.channel.google.playgame.LorreRelGooglePlaygame;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.ChatServer;
import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;
import stubs.UpdateServer;

/** Unity's jobs, through MainActivity as the app joins it, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set either by start or directly by a test; tearDown destroys it only when it was set.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    /**
     * Index just past the last Unity line consumed, so waiting twice for the same callback returns
     * two different answers. Other tags are always searched from their first line.
     */
    private int seen;

    private MainActivity start() {
        StubServers.start();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // Waits up to 10 s for the SDK to report ready before a test calls into it.
        assertTrue(Settle.until(() -> LorreRel.getInstance().isReady(), 10000));
        return activity;
    }

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            app.pause().stop().destroy();
        }
        GameServer.reset();
    }

    /** Waits for the next line of this tag that starts with the prefix, and gives its rest. */
    private String next(String tag, String prefix) {
        AtomicReference<String> found = new AtomicReference<>();
        Settle.until(() -> {
            java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            // Example: if an OnLoginCallback line is found at index 4, seen becomes 5, so the next
            // wait for OnLoginCallback skips that line.
            for (int i = tag.equals("Unity") ? seen : 0; i < logs.size(); i++) {
                if (logs.get(i).msg.startsWith(prefix)) {
                    if (tag.equals("Unity")) {
                        seen = i + 1;
                    }
                    found.set(logs.get(i).msg.substring(prefix.length()));
                    return true;
                }
            }
            return false;
        }, 10000);
        // The result of Settle.until is ignored. A timeout shows up here as a null value, with the
        // tag and prefix in the failure message.
        assertNotNull(tag + " never got " + prefix, found.get());
        return found.get();
    }

    private String unity(String method) {
        return next("Unity", "SDKService." + method + ": ");
    }

    /** The screen of another app that the activity opened last answers with this result. */
    private void answer(int resultCode, Intent data) {
        // Idling 100 ms lets the activity start the other app's screen first. If no screen was
        // started, the lookup gives null and reading intent throws.
        Settle.idleFor(100);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    private JSONObject login(int type) throws Exception {
        activity.SDKServiceLogin_Platform(type);
        // Only type 1 waits for an answer from another app's screen, and the test supplies a
        // signed-in account for it. Types 0 and 2 answer Unity without one.
        if (type == 1) {
            answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("displayName", "Gil").putExtra("email", "gil@example.com"));
        }
        return new JSONObject(unity("OnLoginCallback"));
    }

    @Test
    public void initAnswersUnityWithoutAnyServer() {
        GameServer.stop();
        ChatServer.stop();
        UpdateServer.stop();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // SDKServiceInit is called directly because start would wait for SDK readiness.
        app.get().SDKServiceInit();
        assertEquals("init success,23", next("Unity", "SDKService.OnInitCallback: "));
    }

    @Test
    public void loginsAnswerUnityAndOpenTheCafe() throws Exception {
        start();
        JSONObject guest = login(0);
        // A guest login also reports its member id on the Glink tag and opens the home screen
        // there.
        assertEquals(guest.getString("memberid"), next("Glink", "syncGameUserId "));
        assertTrue(ShadowLog.getLogsForTag("Glink").stream().anyMatch(l -> l.msg.equals("startHome")));
        assertEquals(guest.getString("memberid"), guest.getString("userid"));
        assertTrue(guest.getString("token").length() > 0);
        assertEquals(0, activity.SDKGetLastLoginType());

        JSONObject google = login(1);
        assertEquals("g-1", google.getString("userid"));
        assertEquals("Gil", google.getString("username"));
        // A Google login gets a different member id from the guest's, and the last login type
        // follows each login.
        assertNotEquals(guest.getString("memberid"), google.getString("memberid"));
        assertEquals(1, activity.SDKGetLastLoginType());

        JSONObject naver = login(2);
        assertTrue(naver.getString("userid").length() > 0);
        assertEquals(2, activity.SDKGetLastLoginType());

        activity.SDKServiceLogin_Platform(1);
        // A result that carries statusCode 7 instead of an account is passed on to Unity as a
        // message tip with that code.
        answer(Activity.RESULT_OK, new Intent().putExtra("statusCode", 7));
        assertEquals("7", unity("OnMessageTip"));
    }

    @Test
    public void logoutExitAndDeleteMember() throws Exception {
        start();
        // Logging out before any login answers with a message tip instead of the logout callback.
        activity.SDKServiceLogout();
        unity("OnMessageTip");
        String first = login(0).getString("memberid");
        activity.SDKServiceLogout();
        assertEquals("success", unity("OnLogoutCallback"));
        // A guest login after logout gets back the same member id; after SDKDelete a new guest
        // gets a different one.
        assertEquals(first, login(0).getString("memberid"));
        // SDKServiceExitSDK answers Unity with the same logout callback as logout.
        activity.SDKServiceExitSDK();
        assertEquals("success", unity("OnLogoutCallback"));

        login(0);
        activity.SDKDelete();
        unity("OnCancelAccountSuccess");
        assertNotEquals(first, login(0).getString("memberid"));
    }

    @Test
    public void linkingsAreCreatedListedAndDeleted() throws Exception {
        start();
        login(0);
        activity.CreateLink(1);
        // CreateLink(1) needs the account screen answered; CreateLink(2) completes without it.
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-2").putExtra("displayName", "Gil"));
        assertEquals("createlinksuccess", unity("OnLinkingCallback"));
        activity.CreateLink(2);
        assertEquals("createlinksuccess", unity("OnLinkingCallback"));
        // GetLinkedList answers a JSON object with one flag per provider, which turns false once
        // that link is deleted.
        assertEquals("{\"google\":true,\"naver\":true}", activity.GetLinkedList());

        activity.DeleteLink(1);
        assertEquals("deletelinksuccess", unity("OnLinkingCallback"));
        assertEquals("{\"google\":false,\"naver\":true}", activity.GetLinkedList());
        activity.DeleteLink(2);
        assertEquals("deletelinksuccess", unity("OnLinkingCallback"));
        assertEquals("{\"google\":false,\"naver\":false}", activity.GetLinkedList());
    }

    @Test
    public void couponsAndPushSettings() throws Exception {
        start();
        login(0);
        // The stub accepts SPRING and answers with the coupon callback. WINTER and the empty code
        // are refused with a message tip.
        activity.Coupon("SPRING");
        unity("OnCouponCallback");
        activity.Coupon("WINTER");
        unity("OnMessageTip");
        activity.Coupon("");
        unity("OnMessageTip");

        activity.SetPushEnable(false);
        unity("OnSetPushSuccess");
        // Each push setter answers OnSetPushSuccess, and GetAllPushStatus shows the change at once
        // under enable, night and ad.
        assertEquals(false, new JSONObject(activity.GetAllPushStatus()).getBoolean("enable"));
        activity.SetNightPushEnable(false);
        unity("OnSetPushSuccess");
        activity.SetAdPushEnable(true);
        unity("OnSetPushSuccess");
        assertEquals("{\"enable\":false,\"night\":false,\"ad\":true}", activity.GetAllPushStatus());
        // SetAllPushEnable sets all three flags in one call, in the order push, night, ad.
        activity.SetAllPushEnable(true, true, false);
        unity("OnSetPushSuccess");
        assertEquals("{\"enable\":true,\"night\":true,\"ad\":false}", activity.GetAllPushStatus());
    }

    @Test
    public void achievementsAfterGoogleLogin() throws Exception {
        start();
        login(1);
        activity.ShowPGS();
        Settle.idleFor(100);
        // ShowPGS opens the achievements screen by its view action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.UnlockAchievement("first_win");
        Settle.idleFor(100);
        AtomicReference<Object> unlocked = new AtomicReference<>();
        // A new channel object loads the achievements back. The answer maps each achievement id to
        // whether it is unlocked.
        new LorreRelGooglePlaygame().doLoadAchievements(activity, new LorreRelChannelListener<Object>() {
            public void onSuccess(Object o) { unlocked.set(o); }
            public void onFailure(LorreRelError e) { }
            public void onCancel() { }
        });
        assertEquals("{\"first_win\":true}", String.valueOf(unlocked.get()));
    }

    @Test
    public void shareImageAnswersUnity() throws Exception {
        start();
        // The host decodes as a device does: a file that holds no image gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        Files.copy(Paths.get("src/main/res/drawable/splash.png"), image.toPath());
        // A shared image that is confirmed answers 1 and a cancelled share answers 3. A file that
        // holds no image answers 2 without opening any screen, so no answer call is needed.
        activity.ShareImage(image.getPath());
        answer(Activity.RESULT_OK, new Intent());
        assertEquals("1", unity("OnShareCallBack"));
        activity.ShareImage(image.getPath());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("3", unity("OnShareCallBack"));
        activity.ShareImage("README.md");
        assertEquals("2", unity("OnShareCallBack"));
    }

    @Test
    public void cafeAndHelpDesk() throws Exception {
        start();
        String member = login(0).getString("memberid");
        // Resetting the log makes next find the startHome written by the cafe call, not the one
        // written at login.
        ShadowLog.reset();
        activity.SDKNaverCafe();
        next("Glink", "startHome");
        activity.SDKCSWebView();
        Settle.idleFor(100);
        // The help desk opens in a dialog whose WebView has view id 100.
        WebView web = ShadowDialog.getLatestDialog().findViewById(100);
        // The URL carries the project id, the store, the signed-in member's id and the device.
        assertEquals("http://localhost:8080/cs/question?projectid=welrarel-hw&store=google&memberid=" + member + "&device=android",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void maintenancePopupAtStartClosesTheApp() throws Exception {
        StubServers.start();
        // Maintenance is set for the google store before start, so the popup appears during
        // start-up.
        GameServer.settings().put("maintenance", new JSONObject("{\"store\":{\"google\":\"1\"},\"message\":[],\"url\":\"\"}"));
        start();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Checking the game.", shadowOf(popup).getMessage().toString());
        // Clicking the popup's negative button finishes the activity.
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Settle.idleFor(100);
        assertTrue(activity.isFinishing());
    }
}
