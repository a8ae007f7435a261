/*
 * Schedules a single local notification with AlarmManager and posts it when the alarm fires. Being
 * a PermissionsRequestUtil for POST_NOTIFICATIONS, calling request(activity) and passing the
 * permission result to onResult ends in onGranted, which schedules. createAndScheduleNotification
 * can also be called directly and returns false without the permission. The alarm's broadcast
 * carries title, message and URL as extras and the key as its action. Receiver reads them to build
 * a notification that opens the app's launch screen with the URL as data.
 */
package com.ixravio.healthelife_android.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

/**
 * A local notification scheduled `delay` days from now at `hour` o'clock; tapping it opens the app on `url`.
 * Scheduling needs the notification permission; as a permission request it schedules once that is granted.
 */
public class LocalNotificationUtil extends PermissionsRequestUtil {
    public enum NotificationType { CHALLENGE_NOTIFICATION }

    /**
     * The channel Receiver creates and the notification it builds both use this id.
     */
    private static final String CHANNEL_ID = "local_notifications";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_URL = "url";

    private final Context context;
    private final NotificationType type;
    private final String title;
    private final String message;
    private final int delay;
    private final int hour;
    private final String url;
    private final String key;

    public LocalNotificationUtil(Context context, NotificationType type, String title, String message, int delay,
                                 int hour, String url, String key) {
        // The activity must route its permission result with this request code to onResult.
        super(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 131);
        this.context = context;
        this.type = type;
        this.title = title;
        this.message = message;
        this.delay = delay;
        this.hour = hour;
        this.url = url;
        this.key = key;
    }

    /** False when notifications aren't allowed yet (nothing is scheduled then). */
    public boolean createAndScheduleNotification() {
        // Below API 33 posting needs no runtime permission, so only newer systems are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Example: called at 15:40 with delay 2 and hour 9, the alarm is set for two days later at
        // 09:00:00; with delay 0 and an hour already past, the time lies earlier today and
        // AlarmManager fires it at once.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, delay);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);

        // The key as action makes alarms with different keys distinct PendingIntents; the same
        // type and key again replaces the pending alarm and, through FLAG_UPDATE_CURRENT, its
        // extras.
        Intent alarm = new Intent(context, Receiver.class).setAction(key)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_URL, url);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type.ordinal(), alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set is inexact on current Android, so delivery can come somewhat after the computed
        // time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        return true;
    }

    @Override
    protected void onGranted() {
        createAndScheduleNotification();
    }

    /** Posts the notification when its alarm goes off. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(com.ixravio.healthelife_android.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (open != null) open.setData(Uri.parse(intent.getStringExtra(EXTRA_URL)));
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(com.ixravio.healthelife_android.R.drawable.nav_notifications)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                // Using the key's hash as id lets a later notification with the same key replace
                // the one shown.
                manager.notify(intent.getAction().hashCode(), notification.build());
            }
        }
    }
}
