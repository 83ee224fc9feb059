package ro.solrobex.app.eroumobil.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import ro.solrobex.app.eroumobil.MainActivity;

// Receiver class for the alarm to start the ErouLocationService
public class BackgroundBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only run the location service while logged in and location checking is enabled
        if (MainActivity.getLoggedIn() && MainActivity.getCheckLocationState()) {
            // Acquires a wake lock and starts the service.
            Intent serviceIntent = new Intent(context, ErouLocationService.class);

            startWakefulService(context, serviceIntent);
        } else {
            // Before API 23 no one-shot alarm is re-armed by the service, so a pre-M repeating
            // alarm must be cancelled here; from M on it simply lapses.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Otherwise cancel the alarm and stop the service
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, BackgroundBroadcastReceiver.class);
                // Request code 1, target class and flags must match those used when scheduling, or
                // cancel() finds no matching PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
            // Runs on both branches so a service still waiting for a fix stops once logged out or
            // checking is turned off.
            context.stopService(new Intent(context, ErouLocationService.class));
        }
    }
}
