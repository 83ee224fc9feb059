/*
 * Runs as a foreground service with a low-importance, ongoing notification and schedules a wakeup
 * alarm aimed at BackgroundBroadcastReceiver, due at once. From Android M a single exact alarm is
 * set, and on older versions a repeating one at MainActivity.LOCATION_UPDATE_INTERVAL seconds.
 * Destroying the service cancels that alarm, stops ErouLocationService and removes the
 * notification.
 */
package ro.solrobex.app.eroumobil.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import ro.solrobex.app.eroumobil.MainActivity;

/**
 * Keeps the location checks going in the background: runs in the foreground and sets the alarm
 * that BackgroundBroadcastReceiver answers by starting ErouLocationService.
 */
public final class ForegroundServiceWrapper extends Service {
    private static final String CHANNEL_ID = "eroumobil_location";
    /**
     * Id passed to startForeground; Android requires it to be nonzero.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;

        // Notification channels exist only from API 26, so older builders take no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Repeated on every start command; creating a channel with an id that already exists
            // does not add a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Actualizarea locatiei", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // setOngoing keeps the user from swiping the notification away while the service runs.
        startForeground(NOTIFICATION_ID, builder
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Eroumobil")
            .setContentText("Zona 'eroumobil' urmeaza locatia ta")
            .setOngoing(true)
            .build());

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // setExactAndAllowWhileIdle exists from API 23 and may fire while the device idles, but it
        // fires once, unlike the repeating alarm below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // First check now; ErouLocationService re-arms the alarm after each run
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), getAlarmIntent());
        } else {
            // The interval is in seconds, so it is multiplied by 1000: 180 on foot gives 180000
            // ms, and 60 by car gives 60000 ms. It is read only here, so a later mode change
            // reaches this alarm only on the next start command.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                MainActivity.LOCATION_UPDATE_INTERVAL * 1000, getAlarmIntent());
        }

        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The alarm is cancelled with a rebuilt PendingIntent that equals the scheduled one, since
        // getAlarmIntent always builds it the same way.
        super.onDestroy();
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent());
        // Also stops a check that may be running, so no fix is taken after updates are turned off.
        stopService(new Intent(this, ErouLocationService.class));
        stopForeground(true);
    }

    // Request code 1, target class and flags match ErouLocationService.setAlarm and BackgroundBroadcastReceiver
    private PendingIntent getAlarmIntent() {
        Intent i = new Intent(getApplicationContext(), BackgroundBroadcastReceiver.class);
        return PendingIntent.getBroadcast(getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
