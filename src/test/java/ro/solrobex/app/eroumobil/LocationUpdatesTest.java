/*
 * End-to-end tests of the background location path and of fixes that arrive by broadcast. The
 * first walks the whole chain: car mode, the foreground wrapper's start, the alarm reaching the
 * receiver, which holds a wake lock and starts ErouLocationService, a GPS fix sent to the portal,
 * the alarm re-armed at the car interval, and logout tearing all of it down. The second checks the
 * distance and time rule applied to fixes delivered by a location_update broadcast.
 */
package ro.solrobex.app.eroumobil;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ro.solrobex.app.eroumobil.services.BackgroundBroadcastReceiver;
import ro.solrobex.app.eroumobil.services.ErouLocationService;
import ro.solrobex.app.eroumobil.services.ForegroundServiceWrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationUpdatesTest extends AppTestBase {
    /**
     * Prefix of a recorded edit POST; the trailing space is the one RecordingWebView puts between
     * the URL and the body.
     */
    static final String EDIT = "POST " + PORTAL + "/areas/dashboard/Edit ";

    @Test
    public void alarmFixIsSentAndLogoutStopsUpdates() throws Exception {
        start();
        loginWithArea();
        // Car mode (60 s interval) is chosen before the wrapper is started, so the re-armed alarm
        // can be checked against it.
        toolbar().getMenu().performIdentifierAction(R.id.menu_mode, 0);
        // Built from the intent the app actually started; one start command posts the notification
        // and schedules the first alarm.
        ServiceController<ForegroundServiceWrapper> updates =
                Robolectric.buildService(ForegroundServiceWrapper.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The first alarm is due at once; firing it broadcasts to BackgroundBroadcastReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(ErouLocationService.class.getName(), fetch.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        ServiceController<ErouLocationService> service = Robolectric.buildService(ErouLocationService.class, fetch).create().startCommand(0, 1);
        // Accuracy 500 m is worse than the 100 m limit, so no edit is posted.
        fix(44.40, 26.10, 500);
        assertTrue("a fix worse than 100 m is passed over", requests().stream().noneMatch(r -> r.startsWith(EDIT)));

        // With 50 m accuracy the fix is sent; 44.40 and 26.10 appear in the body as 44.4 and 26.1,
        // after the area's Location and Label.
        fix(44.40, 26.10, 50);
        assertTrue(lastRequest(), lastRequest().startsWith(EDIT + "Location=ErouMobil&Label=eroumobil&Lat=44.4&Lon=26.1&"));
        assertFalse(((TextView) view(R.id.settings_last_update)).getText().toString().contains("Necunoscut"));
        assertEquals(1, MainActivityTest.map(view(R.id.mapView)).getMarkers().size());
        // The service re-armed the alarm at now plus 60 × 1000 ms, the car interval.
        assertEquals("the car mode's interval", SystemClock.elapsedRealtime() + 60 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Four seconds of looper time later the service has stopped itself, and destroying it
        // releases the receiver's wake lock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(wakeLock.isHeld());

        // Logout stops the wrapper; its onDestroy then cancels the alarm and stops
        // ErouLocationService, checked in that order.
        nav(R.id.nav_logout);
        assertEquals(ForegroundServiceWrapper.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        updates.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(ErouLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Delivers a late alarm broadcast by hand, as if one had been queued before logout.
        new BackgroundBroadcastReceiver().onReceive(app, new Intent(app, BackgroundBroadcastReceiver.class));
        assertNull("logged out, the receiver starts nothing", shadowOf(app).getNextStartedService());
        assertEquals(ErouLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fixUnder300mWithin30MinutesIsNotSent() throws Exception {
        start();
        loginWithArea();

        // 0.001 degrees of latitude is about 111 m, under the 300 m minimum, so only the first fix
        // is posted and the toast reports 111m.
        locationUpdate("44.40 26.10");
        locationUpdate("44.401 26.10");
        assertEquals(1, requests().stream().filter(r -> r.startsWith(EDIT)).count());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Te-ai miscat prea putin fata de ultima locatie (111m)"));

        // 0.01 degrees from the last sent fix is about 1.1 km, over 300 m, so this one is posted.
        locationUpdate("44.41 26.10");
        assertTrue(lastRequest().contains("&Lat=44.41&"));

        // Moving the last update 31 minutes back puts it outside the 30-minute window, so even a
        // 111 m move is posted.
        MainActivity.lastLocationUpdateTime -= 31 * 60 * 1000;
        locationUpdate("44.411 26.10");
        assertTrue(lastRequest().contains("&Lat=44.411&"));
    }

    /**
     * Hands a GPS fix with the given accuracy in meters to the listeners registered on the shadow
     * LocationManager.
     */
    void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    void locationUpdate(String coordinates) {
        // Coordinates go in one extra as latitude and longitude separated by a space; setPackage
        // limits delivery to this app.
        app.sendBroadcast(new Intent("location_update").setPackage(app.getPackageName()).putExtra("coordinates", coordinates));
        idle();
    }
}
