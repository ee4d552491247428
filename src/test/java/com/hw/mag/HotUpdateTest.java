/*
 * Robolectric tests of the resource update that runs at start-up. Each test launches MainActivity
 * against stub servers and waits until either the Unity player exists or an error dialog appears.
 * It then checks which files the update server was asked for, what the code package zip contains,
 * what the tip shows, and what the Unity log tag reports. setUp starts the stub servers before
 * every test. The failure test damages one file and then stops the update server, and finally
 * blocks undo both so later tests find a working server.
 */
package com.hw.mag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.welrarel.hw.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Settle;
import stubs.StubServers;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * Prefix of the data entries, used both in the request paths and in the zip entry names.
     */
    private static final String DATA = "assets/bin/Data/";

    @Before
    public void setUp() {
        StubServers.start();
    }

    @Test
    public void updateFetchesOnlyChangesAndUnityLoadsTheNewPackage() throws Exception {
        // Requests are counted before launch so that only this launch's requests are compared; the
        // server's request log is shared across tests.
        int before = UpdateServer.requests().size();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Lanucher a = c.get();
        TextView tip = a.update_tip;
        // Settle.until polls for up to 20000 ms. The player is created only after the update has
        // finished.
        assertTrue(Settle.until(() -> a.mUnityPlayer != null, 20000));

        // Only the list, the changed file and the new one are fetched; the rest came from bin/Data.
        List<String> fetched = UpdateServer.requests().subList(before, UpdateServer.requests().size());
        // The regex removes a trailing dot, 32 hex digits and .zip, so name.zip followed by that
        // ending compares as name.zip. Collecting into a TreeSet makes order and repeats
        // irrelevant.
        assertEquals(new TreeSet<>(Arrays.asList("/res/android/cf/cf.zip.vlist.zip",
                        "/res/android/cf/" + DATA + "level0.dat.zip", "/res/android/cf/" + DATA + "level1.dat.zip")),
                fetched.stream().map(p -> p.replaceAll("\\.[0-9a-f]{32}\\.zip$", "")).collect(Collectors.toCollection(TreeSet::new)));
        // cf.zip now holds version 2: boot.txt kept, level0.dat changed, level1.dat new, old.dat gone.
        Map<String, String> want = new TreeMap<>();
        for (String n : new String[] {"boot.txt", "level0.dat", "level1.dat"}) {
            // The expected text of each entry is read from the stubs/update-files tree, relative
            // to the working directory.
            want.put(DATA + n, new String(Files.readAllBytes(new File("stubs/update-files/" + DATA + n).toPath()), StandardCharsets.UTF_8));
        }
        String cf = Util.getCodePkgFilePath(a);
        assertEquals(want, entries(cf));
        // The version list in memory has the version number on its first line and each entry name
        // followed by '|'.
        String vlist = Util.getVListFromRAM(a);
        assertTrue(vlist.startsWith("2\n") && vlist.contains(DATA + "level1.dat|") && !vlist.contains("old.dat"));

        // After the download the tip shows the updating text followed by 100%(0.0M).
        assertEquals(Config.lg_cs_file_updating + "100%(0.0M)", tip.getText().toString());
        assertTrue(unityLogs().contains("player data: " + cf));
        // The rom path stays the APK's code path, while the Unity log shows the player data coming
        // from cf.zip.
        assertEquals(a.getRomPath(), a.getPackageCodePath());
        c.pause().stop().destroy();

        // The next start finds the same version: nothing is fetched, Unity loads cf.zip again.
        int after = UpdateServer.requests().size();
        // Clearing the log ensures the later contains check can only pass if the second launch
        // itself logged cf.zip.
        ShadowLog.clear();
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Settle.until(() -> c2.get().mUnityPlayer != null, 20000));
        assertEquals(after, UpdateServer.requests().size());
        assertTrue(unityLogs().contains("player data: " + cf));
        c2.pause().stop().destroy();
    }

    @Test
    public void badDownloadOrNoServerShowsTheNetworkErrorAndExitDialog() {
        // spoil makes the server send a damaged level1.dat.zip. Passing null in finally restores
        // normal serving even if the assertion fails.
        UpdateServer.spoil(DATA + "level1.dat.zip");
        try {
            assertUpdateFails("md5 verify failed");
        } finally {
            UpdateServer.spoil(null);
        }
        // With the update server stopped the connection is refused; start in finally brings it
        // back for the next tests.
        UpdateServer.stop();
        try {
            assertUpdateFails("Connection refused");
        } finally {
            UpdateServer.start();
        }
    }

    /**
     * Waits up to 20000 ms for an alert whose message contains the cause. It then checks that the
     * message begins with the network error text and an opening parenthesis, that the tip shows
     * that text alone, and that no Unity player was created.
     */
    private void assertUpdateFails(String cause) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Lanucher a = c.get();
        TextView tip = a.update_tip;
        assertTrue(Settle.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && shadowOf(d).getMessage().toString().contains(cause);
        }, 20000));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(Config.lg_net_error + "("));
        assertEquals(Config.lg_net_error, tip.getText().toString());
        assertNull(a.mUnityPlayer);
        c.pause().stop().destroy();
    }

    @Test
    public void noUpdateUrlShiftResUrlAndAssetStreams() throws Exception {
        // Line 3 of mag_urls.txt ("-|-") names no update source: Unity gets the real package.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mag_urls_proxy.txt").toPath(), new byte[] {2});
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Lanucher a = c.get();
        assertTrue(Settle.until(() -> a.mUnityPlayer != null, 20000));
        // With no update source, Unity reads player data from the rom path and no code package
        // file is written.
        assertTrue(unityLogs().contains("player data: " + a.getRomPath()));
        assertFalse(new File(Util.getCodePkgFilePath(a)).exists());

        byte[] boot = Files.readAllBytes(new File("src/main/assets/bin/Data/boot.txt").toPath());
        // LoadBytes reads the whole asset at once; the stream calls below read the same asset in
        // pieces.
        assertArrayEquals(boot, a.LoadBytes("bin/Data/boot.txt"));
        // stream_open answers 0 when the asset opens, and 1 for a missing one, as the missing.dat
        // case shows.
        assertEquals(0, a.stream_open("bin/Data/boot.txt"));
        // stream_read moves the position forward and answers the byte count, so stream_read2 then
        // starts at byte 8.
        assertEquals(8, a.stream_read(8));
        byte[] buff = new byte[boot.length];
        // stream_read2 fills buff from the current position and answers how many bytes it read; at
        // the end it answers -1.
        int n = a.stream_read2(buff);
        assertArrayEquals(Arrays.copyOfRange(boot, 8, boot.length), Arrays.copyOf(buff, n));
        assertEquals(-1, a.stream_read2(buff));
        a.stream_close();
        // A second close is called to show that closing twice does not throw.
        a.stream_close();
        assertEquals(1, a.stream_open("bin/Data/missing.dat"));
        // A missing asset gives an empty array, not null.
        assertEquals(0, a.LoadBytes("bin/Data/missing.dat").length);

        // Mode 1 picks the second line on the next start; asking for the mode already set answers 0.
        assertEquals(1, a.shift_res_url(1));
        assertEquals(0, a.shift_res_url(1));
        c.pause().stop().destroy();
        int before = UpdateServer.requests().size();
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Settle.until(() -> c2.get().mUnityPlayer != null, 20000));
        List<String> fetched = UpdateServer.requests().subList(before, UpdateServer.requests().size());
        // All three requests go under the /mirror/ prefix, so the source chosen by mode 1 served
        // the whole update.
        assertTrue(fetched.size() == 3 && fetched.stream().allMatch(p -> p.startsWith("/mirror/android/cf/")));
        c2.pause().stop().destroy();
    }

    private static List<String> unityLogs() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Reads every entry as UTF-8 text keyed by entry name. The TreeMap makes the comparison with
     * the expected map independent of entry order. Read errors inside the lambda are rethrown as
     * IllegalStateException, because forEach cannot throw checked exceptions.
     */
    private static Map<String, String> entries(String zip) throws Exception {
        Map<String, String> found = new TreeMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> {
                try {
                    found.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
            });
        }
        return found;
    }
}
