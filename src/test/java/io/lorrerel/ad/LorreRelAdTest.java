/*
 * Checks what the tracking layer writes to its log tag as MainActivity starts, reports a level and
 * a tutorial, sends named events, and is destroyed. The log is cleared before each step so each
 * assertion sees only that step's lines, in order.
 */
package io.lorrerel.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrarel.hw.MainActivity;

import io.lorrerel.ad.builders.LorreRelAdEventBuilder;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServers;

/**
 * Tracking as the IGAW platform receives it, through MainActivity and LorreRelAd.
 */
@RunWith(RobolectricTestRunner.class)
public class LorreRelAdTest {

    /**
     * Messages of that tag, in the order they were logged.
     */
    private static List<String> igaw() {
        return ShadowLog.getLogsForTag("IGAW").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void levelTutorialAndEventsReachIgaw() {
        StubServers.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Start-up logs the application start twice, then a session start.
        assertEquals("[firstTimeExperience application_start, retention application_start, startSession]", igaw().toString());
        ShadowLog.clear();

        // Type 1 reports level 12 and type 2 reports tutorial completion 3. The lines appear only
        // after the main looper runs its queued work.
        activity.TrackData(1, "12");
        activity.TrackData(2, "3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[firstTimeExperience level_12, retention level_12,"
                + " firstTimeExperience tutorial_complete_3, retention tutorial_complete_3]", igaw().toString());

        // Event names starting with "event", or not 2-40 letters, digits, '-' or '_', are dropped.
        ShadowLog.clear();
        // Of the four names only stage_clear gets through: EventBonus starts with event in another
        // letter case, stage clear contains a space, and x is a single character.
        for (String name : new String[] {"EventBonus", "stage clear", "x", "stage_clear"}) {
            LorreRelAd.getInstance().tracking(LorreRelAdActions.EVENT, new LorreRelAdEventBuilder().setEvent(name).build());
        }
        assertEquals("[firstTimeExperience stage_clear, retention stage_clear]", igaw().toString());

        ShadowLog.clear();
        controller.pause().stop().destroy();
        // Destroying the activity logs only the end of the session.
        assertEquals("[endSession]", igaw().toString());
    }
}
