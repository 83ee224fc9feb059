/*
 * Connects a portal web page, a settings screen with a map and a background location service
 * through static session fields that outlive any one instance of the activity. After login, the
 * page loaded in the WebView is read back through a JavaScript bridge. The bridge either reads the
 * area id and alert state from it or asks for the area to be created, and once an id is known,
 * location updates are started. Coordinates arrive as "location_update" broadcasts and are passed
 * to RequestManager.editLocation unless the distance and time moved are too small. A long press on
 * the map sends a point the same way. Logout resets the session through clearSession.
 */
package ro.solrobex.app.eroumobil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.solrobex.app.eroumobil.fragments.SettingsFragment;
import ro.solrobex.app.eroumobil.requests.RequestManager;
import ro.solrobex.app.eroumobil.services.ForegroundServiceWrapper;

/**
 * Acts as the drawer's item listener and as the map callback for the settings fragment's MapView,
 * so every map redraw after a successful location send comes back to onMapReady here.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * Copied into LOCATION_UPDATE_INTERVAL when the travel mode is toggled; the car value is the
     * smaller of the two.
     */
    public static final int UPDATE_INTERVAL_CAR = 60;
    public static final int UPDATE_INTERVAL_ONFOOT = 180;

    /**
     * Set on every finished page load and read by the bridge to act only on dashboard pages;
     * clearSession sets it to an empty string.
     */
    private static String lastAccessedUrl;
    /**
     * Id of the last drawer item that was handled, so tapping the same item again does nothing; -1
     * means none yet, and clearSession restores that value.
     */
    private static int lastNavMenuItem = -1;
    /**
     * Request code that onRequestPermissionsResult matches to tell the fine-location request
     * apart.
     */
    private final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    /**
     * Current update interval, switched by the options-menu mode item and reset to the on-foot
     * value by clearSession.
     */
    public static int LOCATION_UPDATE_INTERVAL = UPDATE_INTERVAL_ONFOOT;

    /**
     * Static so the static showGPSEnableDialog can use it; rebuilt on every onCreate and
     * disconnected in onDestroy.
     */
    private static GoogleApiClient mGoogleApiClient;
    private MapView mapView;

    // Eroumobil data
    public static Integer erouAreaId = -1;
    /**
     * Null until the portal page has reported the area's alert state; the bridge then keeps it in
     * step with the settings switch.
     */
    private static Boolean erouAreaActive = null;
    /**
     * Set true on the first dashboard load of a session; starting the location service requires
     * it.
     */
    private static boolean isLoggedIn = false;
    /**
     * Cleared at the end of every bridge pass that reaches the dashboard check, so each requested
     * re-check runs once.
     */
    public static boolean checkAreaActive = false;    // Force Javascript interface to check area state on page load
    /**
     * Tracks whether toggleLocationUpdates last started or stopped the service, so repeated calls
     * with the same state do nothing.
     */
    private static boolean isServiceStarted = false;

    /**
     * Seeded in onCreate from the "key_location_check" preference, which defaults to true;
     * clearSession forces it back to true.
     */
    private static boolean checkForLocation = true;
    /**
     * Last point that editLocation accepted; null means nothing has been sent, which skips the
     * distance check and centres the map on the default view.
     */
    public static Location lastSentLocation = null;
    private static boolean mode_onFoot = true;
    /**
     * Milliseconds since the epoch of the last accepted send, 0 before any; the broadcast
     * receiver's 30-minute window is measured from it.
     */
    public static long lastLocationUpdateTime = 0;

    /**
     * Holds the result of RequestManager.createArea; when the area is found later, it triggers a
     * one-time dialog and is then cleared.
     */
    private static boolean erouAreaJustCreated = false;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Created while the activity is constructed on the main thread, so work that the bridge posts
     * here runs on the UI thread rather than on the WebView's bridge thread.
     */
    private Handler handlerForJavascriptInterface = new Handler();

    /**
     * Sets up the drawer, opens the settings screen, loads the location-check preference, asks for
     * location permission and wires the WebView, bridge, broadcast receiver and location client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }

        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        // Stop location updates on app restart
        if (savedInstanceState != null) {
            stopService(new Intent(getApplicationContext(), ForegroundServiceWrapper.class));
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final Menu nav_menu = navigationView.getMenu();
        // Logout stays hidden until onPageFinished detects the dashboard.
        nav_menu.findItem(R.id.nav_logout).setVisible(false);
        // Uses the same path as a drawer tap, so lastNavMenuItem records the choice; if that
        // static field already holds the settings id, as after a recreation without logout, the
        // call changes nothing.
        onNavigationItemSelected(nav_menu.findItem(R.id.nav_settings));

        // Read checkLocation state from preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        setCheckLocationState(sp.getBoolean("key_location_check", true));
        // Writes the value back so the key exists with its default on first launch.
        sp.edit().putBoolean("key_location_check", checkForLocation).apply();

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which either tries to start
            // updates or, on denial, ends the process.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }

        WebView wv = findViewById(R.id.webview_main);
        // The bridge is registered as "HtmlViewer", the name that the script injected in
        // onPageFinished calls.
        wv.addJavascriptInterface(new ErouJSInterface(this), "HtmlViewer");

        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the portal's pages are opened here, where the HtmlViewer interface is exposed; other links open in the browser
                Uri uri = Uri.parse(url);

                // An exact host match: subdomains, other hosts and URLs without a host (null from
                // getHost) all go to an external viewer.
                if ("portal.example".equals(uri.getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }

                // Returning true stops the WebView from loading the URL itself; the portal case
                // was already loaded explicitly above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Execute some JS on web page load
                lastAccessedUrl = url;
                // Runs after every load; the script sends the whole document markup to showHTML,
                // which parses it later on the UI thread.
                view.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

                // isLoggedIn makes this run only once per session, even though dashboard pages may
                // load many times.
                if (lastAccessedUrl.toLowerCase().contains("/dashboard") && !isLoggedIn) {
                    // Hiding the page exposes the settings fragment that is reopened just below.
                    view.setVisibility(View.GONE);

                    // User has just logged in; switch navigation items
                    nav_menu.findItem(R.id.nav_login).setVisible(false);
                    nav_menu.findItem(R.id.nav_logout).setVisible(true);
                    onNavigationItemSelected(nav_menu.findItem(R.id.nav_settings));

                    Toast.makeText(MainActivity.this, "Se cauta label-ul 'eroumobil'...", Toast.LENGTH_SHORT).show();
                    isLoggedIn = true;
                }
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);

        // A fresh instance always has a null receiver, so this registers one per activity
        // instance; onDestroy unregisters it.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checked before anything is parsed, so an offline fix is dropped without
                    // touching lastSentLocation or the timer.
                    if (!getInternetConnection(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "Actualizare esuata: Nu exista conexiune la internet", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Bundle extras = intent.getExtras();
                    // Expects "lat lon" separated by whitespace; for example "44.43 26.02" gives
                    // lat 44.43 and lon 26.02, parsed as floats.
                    String coords = (String) extras.get("coordinates");

                    if (coords != null) {
                        String[] latLon = coords.split("\\s+");
                        float lat = Float.valueOf(latLon[0]);
                        float lon = Float.valueOf(latLon[1]);
                        long currentTime = Calendar.getInstance().getTime().getTime();
                        float travelDistance;

                        // Do not make new location update requests if there isn't enough travel distance or elapsed time
                        if (lastSentLocation != null) {
                            // A Location with an empty provider name serves only as the target of
                            // the distance calculation.
                            Location tmp = new Location("");
                            tmp.setLongitude(lon);
                            tmp.setLatitude(lat);

                            travelDistance = lastSentLocation.distanceTo(tmp);

                            // Skips the send only when both limits hold. A 250 m move after 600 s
                            // is skipped. A 400 m move is sent. A 250 m move after 1860 s is also
                            // sent. Integer division drops leftover milliseconds.
                            if (travelDistance < 300 && ((currentTime - lastLocationUpdateTime) / 1000) < 1800) {    // 1800 secs = 30 minutes
                                Toast.makeText(getApplicationContext(), "Te-ai miscat prea putin fata de ultima locatie (" + (int) travelDistance + "m)", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        WebView wv = findViewById(R.id.webview_main);

                        // Only a true result updates lastSentLocation and the timer, so a failed
                        // send does not restart the throttle window.
                        if (RequestManager.editLocation(erouAreaId, lat, lon, wv)) {
                            lastSentLocation = new Location("");
                            lastSentLocation.setLatitude(lat);
                            lastSentLocation.setLongitude(lon);

                            // The label and map are refreshed only while the fragment tagged
                            // FR_SETTINGS is visible; its views are found through the hosting
                            // activity.
                            FragmentManager fm = getFragmentManager();
                            Fragment settingsFr = fm.findFragmentByTag("FR_SETTINGS");

                            if (settingsFr != null) {
                                if (settingsFr.isVisible()) {
                                    TextView lastLocationUpdate = settingsFr.getActivity().findViewById(R.id.settings_last_update);

                                    if (lastLocationUpdate != null) {
                                        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                                        lastLocationUpdate.setText(getResources().getString(R.string.fragment_settings_last_location_update, df.format(Calendar.getInstance().getTime())));
                                    }

                                    mapView = settingsFr.getActivity().findViewById(R.id.mapView);
                                    // The map callback is onMapReady, which redraws the marker
                                    // from lastSentLocation, already set above.
                                    mapView.getMapAsync(MainActivity.this);
                                }
                            }

                            // Set last and only after a successful send; the next broadcast
                            // measures its 30-minute window from here.
                            lastLocationUpdateTime = currentTime;
                        }
                    }
                }
            };

            // Only broadcasts from senders holding the package's LOCATION_UPDATE permission reach
            // this receiver.
            registerReceiver(broadcastReceiver, new IntentFilter("location_update"), getPackageName() + ".permission.LOCATION_UPDATE", null);
        }

        // Must run before any call to showGPSEnableDialog, which reads the static client this
        // creates.
        initGoogleAPIClient();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu, so the mode item's title and icon follow
        // mode_onFoot.
        if (mode_onFoot) {
            menu.findItem(R.id.menu_mode).setTitle(R.string.menu_onfoot).setIcon(R.drawable.ic_menu_onfoot);
        } else {
            menu.findItem(R.id.menu_mode).setTitle(R.string.menu_car).setIcon(R.drawable.ic_menu_car);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == R.id.menu_mode) {
            // Each tap flips between on-foot and car and sets the matching interval; the menu is
            // then invalidated to redraw the icon.
            mode_onFoot = !mode_onFoot;

            if (mode_onFoot) {
                LOCATION_UPDATE_INTERVAL = UPDATE_INTERVAL_ONFOOT;
                Toast.makeText(MainActivity.this, "Ai activat modul 'Pe jos'", Toast.LENGTH_SHORT).show();
            } else {
                LOCATION_UPDATE_INTERVAL = UPDATE_INTERVAL_CAR;
                Toast.makeText(MainActivity.this, "Ai activat modul 'Cu masina'", Toast.LENGTH_SHORT).show();
            }

            invalidateOptionsMenu();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception while launching the requested activity closes this activity instead of
        // propagating.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service only if toggleLocationUpdates last marked it started; the static flag
        // is then false for the next instance.
        toggleLocationUpdates(getApplicationContext(), false);

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        broadcastReceiver = null;
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Clears earlier overlays first, so each call leaves at most one marker and one circle.
        map.clear();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(false);
        map.setIndoorEnabled(false);
        map.setBuildingsEnabled(false);

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setMyLocationButtonEnabled(false);
        settings.setScrollGesturesEnabled(true);

        if (lastSentLocation != null) {
            map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .position(new LatLng(lastSentLocation.getLatitude(), lastSentLocation.getLongitude())));

            // The circle has a radius of 1000 metres around the last sent point.
            map.addCircle(new CircleOptions()
                .center(new LatLng(lastSentLocation.getLatitude(), lastSentLocation.getLongitude()))
                .radius(1000)
                .strokeColor(0x9E004DE8)
                .fillColor(0x22004DE8));
        }

        // CameraUpdateFactory needs the maps library initialized, so this comes before the camera
        // update is built.
        MapsInitializer.initialize(getApplicationContext());

        CameraUpdate cameraUpdate;

        // Position map at last known location
        if (lastSentLocation != null) {
            // Zoom 15 shows the street around the sent point; the fallback below uses the wider
            // zoom 10.
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastSentLocation.getLatitude(), lastSentLocation.getLongitude()), 15);
        } else {    // Position map at Bucharest
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(44.4378043, 26.0245982), 10);
        }

        map.animateCamera(cameraUpdate);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // Consuming the click also keeps the marker's info window from showing.
                return true; // disables map move to marker position
            }
        });

        // Lets the user set the location by hand. Unlike the broadcast path, there is no distance
        // or time check, and a rejected send shows an error.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if (!getInternetConnection(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "Actualizare esuata: Nu exista conexiune la internet", Toast.LENGTH_LONG).show();
                    return;
                }

                WebView wv = findViewById(R.id.webview_main);

                if (RequestManager.editLocation(erouAreaId, (float) latLng.latitude, (float) latLng.longitude, wv)) {
                    Date calendarTime = Calendar.getInstance().getTime();
                    Fragment settingsFr = getFragmentManager().findFragmentByTag("FR_SETTINGS");
                    lastSentLocation = new Location("");
                    lastSentLocation.setLatitude(latLng.latitude);
                    lastSentLocation.setLongitude(latLng.longitude);
                    // Restarts the broadcast receiver's 30-minute window from the manually chosen
                    // point.
                    lastLocationUpdateTime = calendarTime.getTime();

                    if (settingsFr != null) {
                        if (settingsFr.isVisible()) {
                            TextView lastLocationUpdate = settingsFr.getActivity().findViewById(R.id.settings_last_update);

                            if (lastLocationUpdate != null) {
                                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                                lastLocationUpdate.setText(getResources().getString(R.string.fragment_settings_last_location_update, df.format(calendarTime)));

                                // Unlike the broadcast path, the map is refreshed only when the
                                // label view was also found.
                                mapView = settingsFr.getActivity().findViewById(R.id.mapView);
                                mapView.getMapAsync(MainActivity.this);
                            }
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Eroare: Asigura-te ca te-ai autentificat", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds only the location services API; connect() returns at once and the connection finishes
     * later.
     */
    private void initGoogleAPIClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .build();

        mGoogleApiClient.connect();
    }

    /**
     * Show dialog to prompt user to enable GPS
     *
     * @param context Activity used to show the dialog
     */
    public static void showGPSEnableDialog(Activity context) {
        // Does nothing when the GPS provider is already enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // This request is only used to ask the settings API whether high-accuracy location is
            // available, with a 30-second interval and a 5-second fastest interval.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            // Uses the static client, so initGoogleAPIClient must have run; the result is
            // delivered later to the callback below.
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult()
                                status.startResolutionForResult(context, 111);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                                e.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }
    }

    /**
     * Return if there is an internet connection
     *
     * @param c App context
     * @return True if there is an active internet connection
     */
    public static boolean getInternetConnection(Context c) {
        // A network that is still connecting also counts as connected.
        ConnectivityManager cm = (ConnectivityManager) c.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Returns false when there is no active network at all.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Start ForegroundServiceWrapper if logged in and location check is enabled, otherwise stop the service (if running)
     *
     * @param c      App context
     * @param toggle One of enable/disable
     */
    public void toggleLocationUpdates(Context c, boolean toggle) {
        // Acts only when the requested state differs from isServiceStarted. Enabling also needs
        // login and the location-check setting; if either is missing, the flag stays false so a
        // later call can try again. A successful start also checks GPS. The parameter c is used
        // only for the error toast.
        try {
            if (isServiceStarted != toggle) {
                if (toggle) {
                    if (isLoggedIn && getCheckLocationState()) {
                        startService(new Intent(getApplicationContext(), ForegroundServiceWrapper.class));
                        isServiceStarted = true;
                        showGPSEnableDialog(this);
                    }
                } else {
                    stopService(new Intent(getApplicationContext(), ForegroundServiceWrapper.class));
                    isServiceStarted = false;
                }
            }
        } catch (SecurityException ex) {
            Toast.makeText(c, "Aplicatia nu are permisiune pentru accesarea locatiei", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                // An empty grantResults array, as with a cancelled request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start the service
                    toggleLocationUpdates(getApplicationContext(), true);
                } else {
                    // Permission denied
                    new AlertDialog.Builder(this)
                        .setTitle("Eroare")
                        .setMessage("Nu s-a primit permisiune pentru accesarea locatiei")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                toggleLocationUpdates(MainActivity.this, false);
                                // Confirming the denial dialog stops updates and ends the whole
                                // process.
                                int pid = android.os.Process.myPid();
                                android.os.Process.killProcess(pid);
                            }
                        })
                    .show();
                }

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putChar("APP_LAUNCHED", 'Y');
    }

    /**
     * Closes the drawer if it is open; otherwise the task moves to the background rather than
     * finishing, which keeps the activity and its static session alive.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Always closes the drawer and returns true. Re-selecting the last handled item is ignored.
     * Login shows the WebView and loads the portal. Logout stops updates, logs out through
     * RequestManager, swaps the menu items and clears the session. Settings shows a new settings
     * fragment and hides the WebView.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Because of this check, tapping login twice in a row does not reload the portal page.
        if (id != lastNavMenuItem) {
            lastNavMenuItem = id;

            FragmentManager fm = getFragmentManager();

            switch (id) {
                case R.id.nav_login:
                    // Display the WebView
                    WebView wv = findViewById(R.id.webview_main);

                    if (wv != null) {
                        wv.setVisibility(View.VISIBLE);
                        wv.loadUrl("http://portal.example");
                    }

                    break;

                case R.id.nav_logout:
                    // Check location permission again if the application was granted it only at runtime
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // stop location updates on logout
                        toggleLocationUpdates(this, false);
                    }

                    WebView wv2 = findViewById(R.id.webview_main);
                    RequestManager.logout(wv2);

                    NavigationView navigationView = findViewById(R.id.nav_view);
                    if (navigationView != null) {
                        Menu nav_menu = navigationView.getMenu();
                        nav_menu.findItem(R.id.nav_logout).setVisible(false);
                        nav_menu.findItem(R.id.nav_login).setVisible(true);
                    }

                    Fragment settingsFr = fm.findFragmentByTag("FR_SETTINGS");
                    // The switch is disabled only if the settings fragment is on screen at logout.
                    if (settingsFr != null) {
                        if (settingsFr.isVisible()) {
                            Switch receiveAlertsSwitch = settingsFr.getActivity().findViewById(R.id.settings_receive_alerts);

                            if (receiveAlertsSwitch != null) {
                                receiveAlertsSwitch.setEnabled(false);
                            }
                        }
                    }

                    // Clear session (resets all global variables)
                    clearSession(this);

                    // clearSession has just reset lastNavMenuItem to -1, so the next drawer tap is
                    // handled even if it is logout again.
                    break;

                case R.id.nav_settings:
                    // FR_SETTINGS is the tag that the receiver, the map long-press and the bridge
                    // look up; the commit is asynchronous, so the fragment is not visible right
                    // after this line.
                    fm.beginTransaction().replace(R.id.content_frame, new SettingsFragment(), "FR_SETTINGS").commit();
                    WebView wv3 = findViewById(R.id.webview_main);

                    if (wv3 != null) {
                        wv3.setVisibility(View.GONE);
                    }

                    break;

                default:
                    break;
            }
        }

        return true;
    }

    public static boolean getCheckLocationState() {
        return checkForLocation;
    }

    /**
     * Returns null until the portal page has reported the area's state.
     */
    public static Boolean getReceiveAlertsState() {
        return erouAreaActive;
    }

    public static void setCheckLocationState(boolean newState) {
        checkForLocation = newState;
    }

    public static void setReceiveAlertsState(boolean newState) {
        erouAreaActive = newState;
    }

    public static boolean getLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Resets the static session fields to their declared starting values, including travel mode
     * and interval, then refreshes the options menu so the mode icon matches. It neither stops the
     * service nor changes any views; callers do that. checkForLocation becomes true whatever the
     * stored preference says.
     */
    public static void clearSession(Activity ctx) {
        lastNavMenuItem = -1;
        lastAccessedUrl = "";

        erouAreaId = -1;
        erouAreaActive = null;
        isLoggedIn = false;
        checkAreaActive = false;
        isServiceStarted = false;

        checkForLocation = true;
        lastSentLocation = null;
        lastLocationUpdateTime = 0;
        mode_onFoot = true;
        LOCATION_UPDATE_INTERVAL = MainActivity.UPDATE_INTERVAL_ONFOOT;

        ActivityCompat.invalidateOptionsMenu(ctx);

        erouAreaJustCreated = false;
    }

    /**
     * Implementation of a JS interface
     */
    private class ErouJSInterface {
        /**
         * Used only as the context for toasts.
         */
        private Context ctx;

        ErouJSInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Called from page script on a thread other than the UI thread, so all work is posted to
         * the main-thread handler.
         */
        @JavascriptInterface
        public void showHTML(final String html) {
            handlerForJavascriptInterface.post(new Runnable() {
                @Override
                public void run() {
                    // Acts only on a dashboard page that contains an edit call, and only while no
                    // area id is known or a re-check was requested.
                    if (lastAccessedUrl.toLowerCase().contains("dashboard") && html.contains("edit(") &&
                        (erouAreaId == -1 || checkAreaActive)) {
                        // "." does not cross line breaks, and the greedy match runs from the first
                        // "edit(" to the last ")" on a line that contains 'eroumobil'.
                        final String editFuncRegex = "edit\\(.*'eroumobil'.*\\)";
                        Pattern p = Pattern.compile(editFuncRegex);
                        Matcher m = p.matcher(html);
                        int errCode = 0;

                        if (m.find()) {
                            final String editFunc = m.group();
                            // Splitting on single quotes gives index 1 as the id and the
                            // second-to-last piece as the active flag. For example,
                            // edit('42','eroumobil','true') splits into 7 pieces, so [1] is "42"
                            // and [5] is "true".
                            String[] splitResult = editFunc.split("'");
                            FragmentManager fm = getFragmentManager();
                            Fragment settingsFr = fm.findFragmentByTag("FR_SETTINGS");
                            Switch receiveAlertsSwitch = null;

                            if (settingsFr != null) {
                                if (settingsFr.isVisible()) {
                                    receiveAlertsSwitch = settingsFr.getActivity().findViewById(R.id.settings_receive_alerts);
                                }
                            }

                            // Captures the app's alert state before the value from the page
                            // replaces it; it is only read during a re-check.
                            boolean prevAlertsState = false;

                            if (checkAreaActive) {
                                prevAlertsState = getReceiveAlertsState();
                            }

                            // Boolean.valueOf returns true only for "true", ignoring case; any
                            // other text gives false.
                            setReceiveAlertsState(Boolean.valueOf(splitResult[splitResult.length - 2]));

                            // First discovery in this session; a re-check with an id already known
                            // skips this branch.
                            if (erouAreaId == -1) {
                                Toast.makeText(ctx, "Zona 'eroumobil' a fost gasita!", Toast.LENGTH_SHORT).show();

                                if (erouAreaJustCreated) {
                                    new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Atentie")
                                        .setMessage("Zona a fost creata automat intr-o locatie aleatoare. Pentru a primi SMS-uri din zona ta, trebuie sa te localizezi " +
                                            "pe harta in functie de pozitia curenta.")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                    .show();

                                    erouAreaJustCreated = false;
                                }

                                // A non-numeric id sets errCode 1 and leaves the id at -1. The
                                // error dialog below then ends the process, and location updates
                                // are started only when parsing succeeded and permission is
                                // granted.
                                try {
                                    erouAreaId = Integer.parseInt(splitResult[1]);
                                } catch (NumberFormatException ex) {
                                    errCode = 1;    // Error getting area ID
                                }

                                // The switch is only available if the settings fragment is visible
                                // at this moment.
                                if (receiveAlertsSwitch != null) {
                                    // Set 'Receive SMS alerts' switch state on application start
                                    receiveAlertsSwitch.setEnabled(true);
                                    receiveAlertsSwitch.setChecked(erouAreaActive);
                                }

                                // Check location permission again if the application was granted it only at runtime
                                if (errCode != 1 && ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    // start location updates
                                    toggleLocationUpdates(MainActivity.this, true);
                                }
                            }

                            // Check if area state has changed on SMS Panel
                            if (checkAreaActive) {
                                // An example: if the app held true and the page also says true, a
                                // state toggle is sent and the app state becomes false. If the app
                                // held true and the page says false, only the switch is set to
                                // false and nothing is sent.
                                final boolean serverAlertsState = getReceiveAlertsState();

                                if (serverAlertsState == prevAlertsState) {
                                    // Make server request to change area state
                                    RequestManager.toggleAreaState(findViewById(R.id.webview_main));
                                    Toast.makeText(ctx, "Starea zonei a fost schimbata", Toast.LENGTH_SHORT).show();
                                    setReceiveAlertsState(!serverAlertsState);  // Change area state in app data
                                    receiveAlertsSwitch.setChecked(!serverAlertsState);
                                } else {
                                    // Change receiveAlerts switch state.
                                    // Server request is not required in this case.
                                    receiveAlertsSwitch.setChecked(serverAlertsState);
                                    Toast.makeText(ctx, "Starea zonei a fost corectata automat", Toast.LENGTH_SHORT).show();
                                }

                                receiveAlertsSwitch.setEnabled(true);
                            }
                        } else {
                            // Create area
                            final WebView wv = findViewById(R.id.webview_main);

                            // With no area found, the area is created and the result is kept for
                            // the warning dialog shown once the area is found later.
                            erouAreaJustCreated = RequestManager.createArea(wv);
                            Toast.makeText(ctx, "Se creeaza zona 'eroumobil'...", Toast.LENGTH_LONG).show();

                            // Reloads the portal after 6000 ms, so the next page load runs the
                            // bridge again while the id is still -1 and finds the new area.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    wv.loadUrl("http://portal.example");
                                }
                            }, 6000);
                        }

                        // Any error code shows a dialog whose OK button stops updates and ends the
                        // process.
                        if (errCode > 0) {
                            String errMsg;

                            switch (errCode) {
                                case 1:
                                    errMsg = "Nu s-a putut obtine ID-ul zonei";
                                    break;

                                case 2:
                                    errMsg = "Zona cu label 'eroumobil' nu a fost gasita.";
                                    break;

                                default:
                                    errMsg = "A aparut o eroare necunoscuta";
                                    break;
                            }

                            new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Eroare")
                                .setMessage(errMsg)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        toggleLocationUpdates(MainActivity.this, false);
                                        int pid = android.os.Process.myPid();
                                        android.os.Process.killProcess(pid);
                                    }
                                })
                                .show();
                        }

                        // Cleared even when no area was matched, so a requested re-check does not
                        // run again on the next load.
                        checkAreaActive = false;
                    }
                }
            });
        }
    }

}
