/*
 * Reads the id, title and message that LorreRelLocalAlarm put in the alarm's intent. It builds the
 * notification through the channel constructor on Android O and later, or the plain builder before
 * that, then posts it with NotificationManager.
 */
package io.lorrerel.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Woken by a local push alarm: posts the notification with the push's title and message under
 * the push's id. Touching it opens the app.
 */
public class LorreRelLocalReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "lorrerel_localpush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0. The id serves as both the notification id and the touch
        // intent's request code, so a later push with the same id replaces the shown one.
        int id = intent.getIntExtra(LorreRelLocalAlarm.EXTRA_ID, 0);
        String title = intent.getStringExtra(LorreRelLocalAlarm.EXTRA_TITLE);
        String message = intent.getStringExtra(LorreRelLocalAlarm.EXTRA_MESSAGE);
        LorreRelLog.d("local push received - " + id + ", " + title + ", " + message);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification is dropped unless it names a channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // An icon of 0 means the application declares none, so the system info drawable is used
        // instead.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        // This is null when the package has no launcher activity; the notification is then shown
        // without a touch action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is added from Android M on, as LorreRelLocalAlarm does for its alarm.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        manager.notify(id, builder.build());
    }
}
