/*
 * Robolectric tests of MainActivity's user flows on top of AppTestBase: start-up state and the
 * permission request, login through the portal WebView and reading the dashboard's areas, the
 * alerts and location switches, long presses on the map, travel mode, logout, permission results
 * and the back button. Portal replies are played with page, and outgoing traffic is checked
 * through the recorded GET and POST strings. Service starts and stops come from the shadow
 * application's queues, and each getNext call consumes one entry.
 */
package ro.solrobex.app.eroumobil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import ro.solrobex.app.eroumobil.services.ForegroundServiceWrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * Class name of the foreground wrapper, compared against intents the shadow application
     * recorded.
     */
    static final String UPDATES = ForegroundServiceWrapper.class.getName();

    @Test
    public void startShowsSettingsAndDrawerAndAsksForLocation() {
        // Permission denied and the saved location preference off: the location switch must start
        // unchecked and the app must ask for the permission.
        shadowOf(app).denyPermissions(FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_location_check", false).commit();
        start();

        assertTrue(settings().isVisible());
        assertFalse(((Switch) view(R.id.settings_update_location)).isChecked());
        // The alerts switch stays disabled until a dashboard with the area has been read.
        assertFalse(view(R.id.settings_receive_alerts).isEnabled());
        // 'Pe jos' is the on-foot mode, the default, with a 180 s interval.
        assertEquals("Pe jos", toolbar().getMenu().findItem(R.id.menu_mode).getTitle());
        assertArrayEquals(new String[]{FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        tapDrawerButton();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        // While logged out the drawer lists only login and settings.
        assertEquals(Arrays.asList("Autentificare", "Setari"), drawerRows());
    }

    @Test
    public void loginShowsPortalAndDashboardSwapsLoginForLogout() throws Exception {
        start();
        tapDrawerButton();
        // Choosing the row closes the drawer, shows the WebView and loads the portal root.
        tapDrawerRow("Autentificare");
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("GET " + PORTAL, lastRequest());

        // A link within the portal is loaded in the WebView; one to another host is handed to
        // another activity with the URL as its data.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PORTAL + "/account/login");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/help");
        assertEquals("GET " + PORTAL + "/account/login", lastRequest());
        assertEquals("a link off the portal opens in the browser", "http://other.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // A finished login page does not count as logged in; only the dashboard URL does, which
        // also hides the WebView and shows settings again.
        page(PORTAL + "/account/login", "<html></html>");
        assertFalse(MainActivity.getLoggedIn());

        page(DASHBOARD, "<html></html>");
        assertTrue(MainActivity.getLoggedIn());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(settings().isVisible());
        tapDrawerButton();
        assertEquals(Arrays.asList("Deconectare", "Setari"), drawerRows());
    }

    @Test
    public void dashboardWithAreaSetsAlertsSwitchAndStartsUpdates() throws Exception {
        start();
        loginWithArea();

        // 42 is the id of the eroumobil row in AREA_PAGE, and the row labelled acasa is ignored;
        // the row's 'true' flag checks the alerts switch.
        assertEquals(42, (int) MainActivity.erouAreaId);
        Switch alerts = view(R.id.settings_receive_alerts);
        assertTrue(alerts.isEnabled());
        assertTrue(alerts.isChecked());
        // Finding the area starts the foreground updates, and with GPS on no settings prompt is
        // opened.
        assertEquals(UPDATES, shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull("GPS is on: no prompt", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void dashboardWithoutAreaCreatesItThenWarnsItWasPlacedAtRandom() throws Exception {
        start();
        nav(R.id.nav_login);
        // With no eroumobil row, the app posts a Create for it and leaves the id at -1 meanwhile.
        page(DASHBOARD, "<a onclick=\"edit('7', 'Acasa', 'acasa', 'false')\">x</a>");
        assertTrue(lastRequest(), lastRequest().startsWith("POST " + PORTAL + "/areas/dashboard/Create Location=ErouMobil&Label=eroumobil&"));
        assertEquals(-1, (int) MainActivity.erouAreaId);

        // Six seconds of looper time are enough for the app's delayed reload of the portal root.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("GET " + PORTAL, lastRequest());

        page(DASHBOARD, AREA_PAGE);
        assertEquals(42, (int) MainActivity.erouAreaId);
        // The warning about random placement appears once the created area shows up on the next
        // dashboard.
        assertTrue(latestDialogMessage().contains("aleatoare"));
    }

    @Test
    public void areaIdThatIsNoNumberShowsErrorAndStartsNothing() throws Exception {
        start();
        nav(R.id.nav_login);
        // A non-numeric id leaves erouAreaId at -1, shows the error dialog and starts no service.
        page(DASHBOARD, "<a onclick=\"edit('abc', 'ErouMobil', 'eroumobil', 'true')\">x</a>");

        assertEquals("Nu s-a putut obtine ID-ul zonei", latestDialogMessage());
        assertEquals(-1, (int) MainActivity.erouAreaId);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alertsSwitchTogglesAreaWhenPortalStillShowsOldState() throws Exception {
        start();
        loginWithArea();
        Switch alerts = view(R.id.settings_receive_alerts);

        // Tapping disables the switch and reloads the portal root so the area's current state can
        // be read before acting.
        alerts.performClick();
        assertFalse(alerts.isEnabled());
        assertEquals("GET " + PORTAL, lastRequest());

        // The portal still shows 'true', the old state, so the app posts ToggleAvailability for
        // eroumobil and turns the switch off.
        page(DASHBOARD, AREA_PAGE);
        assertEquals("POST " + PORTAL + "/areas/dashboard/ToggleAvailability area=eroumobil", lastRequest());
        assertFalse(MainActivity.getReceiveAlertsState());
        assertFalse(alerts.isChecked());
        assertTrue(alerts.isEnabled());
    }

    @Test
    public void alertsSwitchIsOnlyCorrectedWhenPortalShowsNewState() throws Exception {
        start();
        loginWithArea();
        Switch alerts = view(R.id.settings_receive_alerts);

        alerts.performClick();
        // Here the portal already shows 'false', the state the tap asked for, so no toggle is
        // posted; the reload stays the last request and a toast reports the correction.
        page(DASHBOARD, AREA_PAGE.replace("'true'", "'false'"));
        assertEquals("GET " + PORTAL, lastRequest());
        assertFalse(MainActivity.getReceiveAlertsState());
        assertFalse(alerts.isChecked());
        assertTrue(alerts.isEnabled());
        assertEquals("Starea zonei a fost corectata automat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationSwitchSavesStateAndStopsOrStartsUpdates() throws Exception {
        start();
        loginWithArea();
        // Starts recorded during login are cleared so the checks below see only the switch's
        // effect; GPS off makes turning it back on open location settings.
        shadowOf(app).clearStartedServices();
        setGps(false);
        Switch location = view(R.id.settings_update_location);

        // First tap turns updates off: the preference is saved as false and the wrapper is
        // stopped.
        location.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_location_check", true));
        assertEquals(UPDATES, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Ai dezactivat actualizarea locatiei", ShadowToast.getTextOfLatestToast());

        // Second tap turns them on again, and with GPS off the app also opens the location source
        // settings.
        location.performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_location_check", false));
        assertEquals(UPDATES, shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("Ai activat actualizarea locatiei", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithGpsOffOpensLocationSettings() throws Exception {
        setGps(false);
        start();
        loginWithArea();

        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.getAction());
        // onActivityResult gets this request code back when the settings screen closes.
        assertEquals(111, prompt.requestCode);
    }

    @Test
    public void longPressOnMapSendsThatPointAndMarksIt() throws Exception {
        start();
        loginWithArea();
        MapView mapView = view(R.id.mapView);

        // The press lands on the view's center; these are the coordinates the map gives for that
        // point, compared within 1e-4 degrees.
        longPress(mapView);
        assertEquals(44.435512, MainActivity.lastSentLocation.getLatitude(), 1e-4);
        assertEquals(26.102536, MainActivity.lastSentLocation.getLongitude(), 1e-4);
        // The body writes coordinates as floats, so the expected string casts the doubles the same
        // way; Id 42 and IsActive true come from AREA_PAGE.
        assertTrue(lastRequest(), lastRequest().startsWith("POST " + PORTAL + "/areas/dashboard/Edit Location=ErouMobil&Label=eroumobil&Lat="
                + (float) MainActivity.lastSentLocation.getLatitude() + "&Lon=" + (float) MainActivity.lastSentLocation.getLongitude() + "&"));
        assertTrue(lastRequest().contains("&Id=42&IsActive=true"));
        assertFalse(((TextView) view(R.id.settings_last_update)).getText().toString().contains("Necunoscut"));

        GoogleMap map = map(mapView);
        // One marker and one 1000 m circle, both placed on the sent point.
        assertEquals(1, map.getMarkers().size());
        assertEquals(MainActivity.lastSentLocation.getLatitude(), map.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(1, map.getCircles().size());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(MainActivity.lastSentLocation.getLongitude(), map.getCircles().get(0).getCenter().longitude, 0);
    }

    @Test
    public void longPressOnMapWithoutAreaOrConnectionSendsNothing() {
        start();
        MapView mapView = view(R.id.mapView);

        // Not logged in, so the press is refused before any network check.
        longPress(mapView);
        assertEquals("Eroare: Asigura-te ca te-ai autentificat", ShadowToast.getTextOfLatestToast());

        // No active network: the press fails with the connection message, and neither case records
        // a request or sets lastSentLocation.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        longPress(mapView);
        assertEquals("Actualizare esuata: Nu exista conexiune la internet", ShadowToast.getTextOfLatestToast());
        assertTrue(requests().isEmpty());
        assertNull(MainActivity.lastSentLocation);
    }

    /**
     * Down at the center, one second of looper time so the platform's long-press timeout passes,
     * then up at the same point.
     */
    static void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static GoogleMap map(MapView mapView) {
        // A one-element array lets the lambda store the map; idle lets a callback posted to the
        // main looper run before the array is read, and null is returned if it has not run.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    @Test
    public void modeItemSwitchesBetweenOnFootAndCar() {
        start();

        // Each call flips the mode: car sets 60 s and the car icon, and on foot restores 180 s and
        // its icon.
        toolbar().getMenu().performIdentifierAction(R.id.menu_mode, 0);
        idle();
        MenuItem mode = toolbar().getMenu().findItem(R.id.menu_mode);
        assertEquals("Cu masina", mode.getTitle());
        assertEquals(R.drawable.ic_menu_car, shadowOf(mode.getIcon()).getCreatedFromResId());
        assertEquals(60, MainActivity.LOCATION_UPDATE_INTERVAL);

        toolbar().getMenu().performIdentifierAction(R.id.menu_mode, 0);
        idle();
        mode = toolbar().getMenu().findItem(R.id.menu_mode);
        assertEquals("Pe jos", mode.getTitle());
        assertEquals(R.drawable.ic_menu_onfoot, shadowOf(mode.getIcon()).getCreatedFromResId());
        assertEquals(180, MainActivity.LOCATION_UPDATE_INTERVAL);
    }

    @Test
    public void logoutStopsUpdatesAndClearsSession() throws Exception {
        start();
        loginWithArea();
        // Car mode first, so the test can check that logout puts the interval back to 180.
        toolbar().getMenu().performIdentifierAction(R.id.menu_mode, 0);

        nav(R.id.nav_logout);
        assertEquals(UPDATES, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Logout loads the portal's logout page and resets the alerts switch, login flag and area
        // id.
        assertEquals("GET " + PORTAL + "/logout/index", lastRequest());
        assertFalse(view(R.id.settings_receive_alerts).isEnabled());
        assertFalse(MainActivity.getLoggedIn());
        assertEquals(-1, (int) MainActivity.erouAreaId);
        assertEquals(180, MainActivity.LOCATION_UPDATE_INTERVAL);
        tapDrawerButton();
        assertEquals(Arrays.asList("Autentificare", "Setari"), drawerRows());
    }

    @Test
    public void permissionGrantedStartsUpdatesAndRefusedShowsError() throws Exception {
        shadowOf(app).denyPermissions(FINE_LOCATION);
        start();
        loginWithArea();
        // Permission denied, so finding the area starts no updates until a grant arrives.
        assertNull(shadowOf(app).getNextStartedService());

        // Request code 1 is the one the app's permission request uses; a grant starts the wrapper.
        activity.onRequestPermissionsResult(1, new String[]{FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(UPDATES, shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A refusal shows an error dialog, and confirming it stops the wrapper.
        activity.onRequestPermissionsResult(1, new String[]{FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Nu s-a primit permisiune pentru accesarea locatiei", latestDialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(UPDATES, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backClosesOpenDrawerElseMovesTaskToBack() {
        start();
        tapDrawerButton();

        // The first press only closes the open drawer; the second, with the drawer closed, moves
        // the task to the back.
        activity.onBackPressed();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
