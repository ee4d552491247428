/*
 * The start's driver (no part of the app). Android is the host here: Robolectric creates the
 * real MainActivity through its lifecycle, against the stub servers. Then the driver plays
 * Unity's part, reading one line at a time from standard input:
 *   <MainActivity public method> [args...]   e.g. SDKServiceLogin_Platform 0, Coupon SPRING;
 *                                 a byte[] argument is given as its size, and what was read is printed
 *   @google <id> <name> <email>   the Google sign-in screen returns that account
 *   @cancel                       the open screen of another app is cancelled
 *   @share ok|error               the Facebook share screen finishes, or fails
 *   @dialog positive|negative     press a button of the dialog the app shows
 *   @quit                         the app is destroyed and the driver ends
 * After each line it runs the main looper while the network settles, and prints each message
 * that reaches Unity, what the ad and cafe platforms receive, the screens and dialogs the app
 * opens, and each value returned.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.welrarel.hw.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityDriver {
    private static final Set<String> TAGS = new HashSet<>(Arrays.asList(UnityPlayer.TAG, "IGAW", "Glink"));

    private MainActivity activity;
    private int logsShown;
    private final Set<Dialog> dialogsShown = new HashSet<>();
    private final Deque<Intent> screens = new ArrayDeque<>();

    @Test
    public void play() throws Exception {
        StubServers.start();
        // The host decodes as a device does: a file that holds no image gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Unity shows its view once its player runs; after a failed update there is none.
        if (Settle.until(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("player data")), 30000)) {
            activity.showUnityView();
        }
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("@quit")) {
                break;
            }
            try {
                run(line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
        controller.pause().stop().destroy();
        report();
    }

    private void run(String[] words) throws Exception {
        switch (words[0]) {
            case "@google": {
                Intent account = new Intent().putExtra("id", words[1]).putExtra("displayName", words[2])
                        .putExtra("email", words.length > 3 ? words[3] : null);
                answer(android.app.Activity.RESULT_OK, account);
                return;
            }
            case "@cancel":
                answer(android.app.Activity.RESULT_CANCELED, null);
                return;
            case "@share":
                answer(android.app.Activity.RESULT_OK, words[1].equals("ok") ? new Intent() : new Intent().putExtra("error", "share failed"));
                return;
            case "@dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                int which = words[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                ((AlertDialog) dialog).getButton(which).performClick();
                return;
            }
            default:
                call(words);
        }
    }

    private void answer(int resultCode, Intent data) {
        Intent screen = screens.pollLast();
        if (screen == null) {
            System.out.println("no screen of another app is open");
            return;
        }
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    private void call(String[] words) throws Exception {
        for (Method m : MainActivity.class.getMethods()) {
            if (!m.getName().equals(words[0]) || m.getParameterCount() != words.length - 1) {
                continue;
            }
            Object[] args = new Object[words.length - 1];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String w = words[i + 1].equals("\"\"") ? "" : words[i + 1];
                args[i] = types[i] == int.class ? Integer.parseInt(w)
                        : types[i] == boolean.class ? Boolean.parseBoolean(w)
                        : types[i] == byte[].class ? new byte[Integer.parseInt(w)] : w;
            }
            Object result = m.invoke(activity, args);
            if (m.getReturnType() != void.class) {
                System.out.println("=> " + (result instanceof byte[] ? new String((byte[]) result, "UTF-8") : result));
            }
            for (Object arg : args) {
                if (arg instanceof byte[] && result instanceof Integer && (Integer) result > 0) {
                    System.out.println(new String((byte[]) arg, 0, (Integer) result, "UTF-8"));
                }
            }
            return;
        }
        System.out.println("no public method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Lets the network settle, then prints what Unity and the platforms got and what opened. */
    private void report() {
        Settle.idleFor(1500);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (TAGS.contains(item.tag)) {
                System.out.println(item.tag + " <- " + item.msg);
            }
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            screens.add(forResult.intent);
        }
        Intent screen;
        while ((screen = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("screen: " + screen.getAction() + (screen.getData() != null ? " " + screen.getData() : ""));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !dialogsShown.add(dialog)) {
                continue;
            }
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            } else if (dialog.findViewById(100) instanceof WebView) {
                System.out.println("web view: " + shadowOf((WebView) dialog.findViewById(100)).getLastLoadedUrl());
            }
        }
    }
}
