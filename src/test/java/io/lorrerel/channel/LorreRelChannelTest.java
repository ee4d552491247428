/*
 * Exercises LorreRelChannel through MainActivity: Google sign-in for a result, routing by request
 * code, linking to a member on GameServer, logout, the failure when no channel is registered, and
 * the last login type across a new activity. Each test starts the servers and an activity through
 * start(), which waits until LorreRel reports ready. tearDown destroys any controller that is left
 * and resets GameServer. Every callback of the shared listener is written to heard as a string, so
 * a test checks both outcomes and their order by comparing the list's text.
 */
package io.lorrerel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.welrarel.hw.MainActivity;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.Settle;
import stubs.StubServers;

/**
 * The login channel layer as MainActivity drives it: a channel's sign-in joined to the member on
 * the game server, results routed by request code, and the last login type.
 */
@RunWith(RobolectricTestRunner.class)
public class LorreRelChannelTest {
    private ActivityController<MainActivity> controller;
    private final List<String> heard = new ArrayList<>();
    /**
     * Success records the user id and token, failure records the error code, and cancel records a
     * plain word. For example, a Google sign-in as g-1001 gives "success g-1001 <token>".
     */
    private final LorreRelChannelListener<LorreRelUserInfo> listener = new LorreRelChannelListener<LorreRelUserInfo>() {
        @Override
        public void onSuccess(LorreRelUserInfo user) {
            heard.add("success " + user.getUserId() + " " + user.getToken());
        }

        @Override
        public void onFailure(LorreRelError error) {
            heard.add("failure " + error.getCode());
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    };

    /**
     * Each test calls this itself. The ready wait keeps channel calls from starting before
     * LorreRel has finished starting.
     */
    private MainActivity start() {
        StubServers.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Settle.until(() -> LorreRel.getInstance().isReady(), 20000));
        return controller.get();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the activity and cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GameServer.reset();
    }

    @Test
    public void googleLoginCancelsOrLinksTheAccountUntilLogout() {
        MainActivity activity = start();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GOOGLE, listener);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Sign-in is launched for a result; its action and request code are compared as one
        // string.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN + " 39720", screen.intent.getAction() + " " + screen.requestCode);

        // A result that no channel owns (the games screen's code) is left alone.
        assertFalse(LorreRelChannel.getInstance().onActivityResult(activity, 9917, Activity.RESULT_OK, null));
        assertTrue(heard.isEmpty());

        // The cancelled result is delivered through the activity. The callback must already have
        // run when this returns, since heard is checked with no wait.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[cancel]", heard.toString());

        // Signed in: the account is linked to a member, whose token comes back.
        heard.clear();
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GOOGLE, listener);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // The result carries the account's id and display name as extras, and the reported user id
        // equals the id extra.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1001").putExtra("displayName", "Kim"));
        // Polled because linking the account to a member goes through the server.
        assertTrue(Settle.until(() -> !heard.isEmpty(), 10000));
        // The token in the callback is the one LorreRel now holds and GameServer accepts.
        String token = LorreRel.getInstance().getToken();
        assertEquals("success g-1001 " + token, heard.get(0));
        assertTrue(GameServer.isValidToken(token));
        assertEquals(LorreRelChannelType.GOOGLE, LorreRelChannel.getInstance().getLastLoginType());
        assertTrue(LorreRelChannel.getInstance().isLinked(LorreRelChannelType.GOOGLE));

        // Logout signs out on the server and out of Google.
        final List<String> out = new ArrayList<>();
        LorreRelChannel.getInstance().logout(activity, new LorreRelCommonListener() {
            @Override
            public void onSuccess() {
                out.add("ok");
            }

            @Override
            public void onFailure(LorreRelError error) {
                out.add("failure " + error.getCode());
            }
        });
        assertTrue(Settle.until(() -> !out.isEmpty(), 10000));
        assertEquals("[ok]", out.toString());
        // After logout the server no longer accepts the token, and both the last login type and
        // the Google account are cleared.
        assertFalse(GameServer.isValidToken(token));
        assertNull(LorreRelChannel.getInstance().getLastLoginType());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void loginOnATypeWithoutChannelFails() {
        MainActivity activity = start();
        // The activity is destroyed before use, and the field is nulled so tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;
        // The destroyed activity let go of its channels.
        activity.SDKLogin(LorreRelChannelType.GOOGLE);
        assertTrue(Settle.until(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.startsWith("SDKService.OnMessageTip: channel was not added - GOOGLE")), 5000));
        LorreRelChannel.getInstance().login(activity, LorreRelChannelType.GOOGLEPLAY, listener);
        // The failure reached the listener before login returned, since heard is checked with no
        // wait, and no sign-in screen was started.
        assertEquals("[failure 2001]", heard.toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void lastLoginTypeSurvivesARestart() {
        MainActivity activity = start();
        // A fresh start has no last login type.
        assertNull(LorreRelChannel.getInstance().getLastLoginType());
        // Platform 2 logs in. After the activity is rebuilt the type reads as NAVER, and
        // SDKGetLastLoginType gives 2 back.
        activity.SDKServiceLogin_Platform(2);
        assertTrue(Settle.until(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.startsWith("SDKService.OnLoginCallback")), 20000));

        // The new MainActivity runs in the same process and reads the same LorreRelChannel
        // instance.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LorreRelChannelType.NAVER, LorreRelChannel.getInstance().getLastLoginType());
        assertEquals(2, controller.get().SDKGetLastLoginType());
    }
}
