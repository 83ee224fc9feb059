/*
 * Takes one accurate location fix per wake-up, reports it to the app, then schedules the next
 * wake-up and stops itself. onStartCommand registers GPS and network listeners once per instance,
 * and onLocationChanged waits for a fix with accuracy of 100 or better. On such a fix it
 * broadcasts "location_update" within this package, re-arms the alarm and stops four seconds
 * later. If no usable fix arrives, a two-minute timer started in onCreate re-arms the alarm and
 * stops the service instead. onDestroy unregisters listeners, cancels the timer and releases the
 * wake lock through the stored start intent.
 */
package ro.solrobex.app.eroumobil.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import ro.solrobex.app.eroumobil.MainActivity;

public final class ErouLocationService extends Service implements LocationListener {

    /**
     * Holds the latest start intent so onDestroy can release the wake lock taken by
     * startWakefulService; it is null when the system restarts this sticky service.
     */
    private static Intent thisIntent;

    private LocationManager locationManager = null;

    private Timer selfStopTimer;
    /**
     * Stops repeated start commands from registering the listeners a second time before the
     * service is destroyed.
     */
    private boolean alreadyStarted = false;

    @Override
    public void onCreate() {
        // set a timer for self-stopping service
        selfStopTimer = new Timer();
        // Fallback after 2 * 60 * 1000 = 120000 ms.
        selfStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setAlarm();
                stopSelf();
            }
        }, 2 * 60 * 1000);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        thisIntent = intent;

        if (!alreadyStarted && thisIntent != null) {
            alreadyStarted = true;
            if (locationManager == null) {
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            }
            try {
                // register for location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, this);

            } catch (SecurityException ex) {
                // With the manager nulled, onDestroy skips removeUpdates, and only the two-minute
                // timer ends the service.
                locationManager = null;
            }
        } else if (thisIntent == null) {
            // A null intent means a sticky restart, which carries no wake lock and no listeners,
            // so the service just stops.
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alreadyStarted = false;
        if (locationManager != null) {
            try {
                // release all resources
                locationManager.removeUpdates(this);
                locationManager = null;
            } catch (SecurityException ex) {
                locationManager = null;
            }
        }
        selfStopTimer.cancel();
        selfStopTimer.purge();

        if (thisIntent != null) {
            // Releases the WakeLock
            BackgroundBroadcastReceiver.completeWakefulIntent(thisIntent);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // If there's an inaccurate position, just leave it and get another one
        if (location.getAccuracy() > 100) {
            return;
        }

        try {
            // Release all resources
            locationManager.removeUpdates(this);
            locationManager = null;
        } catch (SecurityException ex) {
            locationManager = null;
        }

        // Create a new intent and send it out to listeners (broadcast)
        Intent i = new Intent("location_update");
        // Limits delivery to receivers inside this app.
        i.setPackage(getPackageName());
        i.putExtra("coordinates", location.getLatitude()+" "+location.getLongitude());
        sendBroadcast(i);

        // Cancel the self-stop timer
        selfStopTimer.cancel();
        selfStopTimer.purge();

        // Set a new alarm
        setAlarm();

        // Give it another 4 seconds and stop the service
        Handler handler = new Handler();
        // 4 * 1000 = 4000 ms before stopping.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 4 * 1000);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void setAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), BackgroundBroadcastReceiver.class);
            // Request code 1 and the same receiver intent match the PendingIntent the receiver
            // cancels, so FLAG_UPDATE_CURRENT replaces the pending alarm rather than adding
            // another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The interval is multiplied by 1000, so it is read as seconds; 300 would fire 300000
            // ms from now. Below Android M this method schedules nothing.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MainActivity.LOCATION_UPDATE_INTERVAL * 1000, pendingIntent);
        }
    }
}
