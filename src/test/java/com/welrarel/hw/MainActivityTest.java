package com.welrarel.hw;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.Settle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static boolean unity(String line) {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.startsWith(line));
    }

    @Test
    public void initAnswersUnityWithoutAnyServer() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().SDKServiceInit();
        assertTrue(Settle.until(() -> unity("SDKService.OnInitCallback: init success,23"), 5000));
        app.pause().stop().destroy();
    }
}
