package io.lorrerel.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules a local push as an alarm that wakes LorreRelLocalReceiver. Each push gets a new id
 * from a counter in the device preferences; the id is the alarm's request code, so cancel finds
 * the alarm by the id and the receiver class.
 */
public class LorreRelLocalAlarm {
    static final String EXTRA_ID = "lorrerel_localpush_id";
    static final String EXTRA_TITLE = "lorrerel_localpush_title";
    static final String EXTRA_MESSAGE = "lorrerel_localpush_message";

    private int id;

    /**
     * Schedules the push builder.getSeconds() seconds from now. Needs LorreRel set up, because the
     * alarm is made with its application context.
     */
    public void registerRelativeTime(LorreRelLocalPushBuilder builder) {
        Context context = LorreRel.getInstance().getApplicationContext();
        id = (int) (LorreRelSharedPref.get(context, "name_gamepotdevice", "key_localpush_id", 0L) + 1);
        LorreRelSharedPref.set(context, "name_gamepotdevice", "key_localpush_id", (long) id);

        Intent intent = new Intent(context, LorreRelLocalReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, builder.getTitle());
        intent.putExtra(EXTRA_MESSAGE, builder.getMessage());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        long triggerAtMillis = System.currentTimeMillis() + builder.getSeconds() * 1000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        LorreRelLog.d("local push registered - " + id + " at " + triggerAtMillis);
    }

    public int getId() {
        return id;
    }

    /**
     * Removes the alarm with this id for this receiver class; nothing happens when there is none.
     */
    public void cancel(Context context, int id, Class<?> receiver) {
        Intent intent = new Intent(context, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | immutable());
        if (pendingIntent == null) {
            LorreRelLog.w("local push not found - " + id);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        LorreRelLog.d("local push canceled - " + id);
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
