/*
 * Tests SDK features reached through LorreRel.getInstance() with a running MainActivity: local
 * push alarms and notifications, the chosen language, web view dialogs and their clients, the
 * notice popup, the app status popup and the update prompt. start() brings up StubServers and a
 * MainActivity, and tearDown destroys the activity if present and resets GameServer. Dialogs are
 * found through ShadowDialog.getLatestDialog and their parts by numeric view id. Clicks whose
 * handling is posted are followed by idling the main looper before results are checked.
 */
package io.lorrerel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.welrarel.hw.MainActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;

/**
 * The SDK's own parts as the game reaches them through LorreRel: local push, language, web views
 * and the app status popup.
 */
@RunWith(RobolectricTestRunner.class)
public class LorreRelCoreTest {
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        StubServers.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GameServer.reset();
    }

    @Test
    public void localPushIsScheduledPostedAndCancelled() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Taken before scheduling, so the hour alarm's due time is at least 3,600,000 ms past it.
        long now = System.currentTimeMillis();

        // Each call returns the id the push is scheduled under. That id is used to cancel it and
        // later to find its notification.
        int hour = LorreRel.getInstance().sendLocalPush(new LorreRelLocalPushBuilder().setTitle("Energy").setMessage("Full").setSeconds(3600));
        int minute = LorreRel.getInstance().sendLocalPush(new LorreRelLocalPushBuilder().setTitle("Raid").setMessage("Open").setSeconds(60));
        assertNotEquals(hour, minute);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // Cancelling one id leaves the other alarm, due an hour from now.
        LorreRel.getInstance().cancelLocalPush(activity, minute);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        long due = alarms.get(0).triggerAtTime - now;
        // The lower bound of 3,600,000 ms is the 3600 s asked for; the upper bound allows 60,000
        // ms of slack between now and scheduling.
        assertTrue("due in " + due, due >= 3_600_000 && due < 3_660_000);

        // When it goes off, the receiver posts the push under its id.
        shadowOf(alarmManager).fireAlarm(alarms.get(0));
        // Runs the receiver the alarm delivered before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(hour);
        assertNotNull(notification);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel exists, and only one notification was posted, because the
        // Raid push was cancelled.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void chosenLanguageIsKeptAndWrapsTheNextActivity() {
        start();
        // setLanguage stores the tag ja-JP, which both getLanguage and the server language read
        // back.
        LorreRel.getInstance().setLanguage(Locale.JAPAN);
        assertEquals("ja-JP", LorreRel.getInstance().getLanguage());
        assertEquals("ja-JP", LorreRelLocale.getServerLanguage(RuntimeEnvironment.getApplication()));

        // The next MainActivity attaches its base context through LorreRelLocale.onAttach.
        controller.pause().stop().destroy();
        // A fresh activity gets Japanese as its first configured locale.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Locale.JAPAN, controller.get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void webViewShowsTheBackButtonOnlyWhenAsked() {
        MainActivity activity = start();
        LorreRel.getInstance().showWebView(activity, "http://localhost/notice", true);
        Dialog withBack = ShadowDialog.getLatestDialog();
        assertTrue(withBack.isShowing());
        // View 104 is shown only when the third argument is true; without it, it is INVISIBLE, not
        // GONE.
        assertEquals(View.VISIBLE, withBack.findViewById(104).getVisibility());
        // Clicking view 102 dismisses the dialog.
        withBack.findViewById(102).performClick();
        assertFalse(withBack.isShowing());

        LorreRel.getInstance().showWebView(activity, "http://localhost/notice");
        Dialog plain = ShadowDialog.getLatestDialog();
        // Each call creates a new dialog rather than reusing the one just closed.
        assertTrue(plain != withBack && plain.isShowing());
        assertEquals(View.INVISIBLE, plain.findViewById(104).getVisibility());
    }

    @Test
    public void webPageKeepsOtherHostsOutAndGetsItsWindowsAndAlertsAnswered() {
        MainActivity activity = start();
        LorreRel.getInstance().showWebView(activity, "http://localhost/notice");
        WebView web = ShadowDialog.getLatestDialog().findViewById(100);

        // A link to another host opens in the browser, not in the view that holds the bridge.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://localhost/notice", shadowOf(web).getLastLoadedUrl());

        // A new window gets a view of its own.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, open));
        assertNotSame(web, ((WebView.WebViewTransport) open.obj).getWebView());

        boolean[] answered = {false};
        // The JsResult's receiver sets the flag when the client confirms or cancels the alert, so
        // the alert is answered rather than left pending.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://localhost/notice", "Hi", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);
    }

    @Test
    public void noticeStaysAwayForTheDayOnceClosedWithItsBoxTicked() {
        MainActivity activity = start();
        LorreRel.getInstance().showNoticeWebView(activity);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The notice dialog loads the notice page into its WebView, view 100.
        assertEquals("http://localhost/notice", shadowOf((WebView) notice.findViewById(100)).getLastLoadedUrl());

        // Unticked, the close button only asks the page to close.
        notice.findViewById(102).performClick();
        assertTrue(notice.isShowing());
        // Clicking view 101 before 102 is what lets 102 dismiss the dialog.
        notice.findViewById(101).performClick();
        notice.findViewById(102).performClick();
        assertFalse(notice.isShowing());

        LorreRel.getInstance().showNoticeWebView(activity);
        // The same dialog is still the latest and stays hidden, so showing the notice again
        // displayed nothing.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertFalse(notice.isShowing());
    }

    @Test
    public void maintenancePopupOffersTheDetailPageOnlyWithAUrl() {
        MainActivity activity = start();
        int[] closed = {0};
        LorreRelAppCloseListener onClose = () -> closed[0]++;

        LorreRel.getInstance().showAppStatusPopup(activity, new LorreRelAppStatus("Checking the game.", ""), onClose);
        AlertDialog noUrl = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty URL the positive button is GONE.
        assertEquals(View.GONE, noUrl.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        noUrl.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through the main looper, so it idles before onClose is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);

        LorreRel.getInstance().showAppStatusPopup(activity, new LorreRelAppStatus("Checking the game.", "http://localhost/maintenance"), onClose);
        AlertDialog withUrl = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, withUrl.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        shadowOf(activity).clearNextStartedActivities();
        withUrl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost/maintenance", browse.getDataString());
        // The positive button opens the URL in a browser intent and also closes the popup,
        // bringing onClose's count to 2.
        assertEquals(2, closed[0]);
    }

    @Test
    public void newerStoreVersionCodeOpensTheStorePageAndCloses() throws Exception {
        // The installed app is 2.1.313 (code 313); the server announces code 400.
        GameServer.settings().put("update", new JSONObject().put("store_id", "").put("version", "2.1.400").put("version_code", "400"));
        MainActivity activity = start();
        // Waits for an AlertDialog whose message names 2.1.400, since the prompt appears only
        // after the server answers.
        assertTrue(Settle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("2.1.400"), 15000));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());

        shadowOf(activity).clearNextStartedActivities();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        String appId = GameServer.settings().getJSONObject("app_id").getString("google");
        // The store intent targets the app id from the server settings, and the activity is
        // finishing after it.
        assertEquals("market://details?id=" + appId, store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
