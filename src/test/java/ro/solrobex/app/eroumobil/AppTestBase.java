/*
 * Base for Robolectric tests of MainActivity: each test gets the application with fine location
 * granted and GPS on, then calls start to launch the activity with a cleared session. Helpers
 * drive the UI as a user would (drawer rows, navigation items, toolbar buttons) and play the
 * portal by calling the WebViewClient and the page's HtmlViewer interface directly. Requests the
 * app sends are read back from the RecordingWebView shadow. Most helpers idle the main looper
 * afterwards, so work the app posted has run before the test checks anything.
 */
package ro.solrobex.app.eroumobil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the launcher does and plays the portal's part in its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String PORTAL = "http://portal.example";
    static final String DASHBOARD = PORTAL + "/areas/dashboard";
    /**
     * Two dashboard rows: only the second has label eroumobil, id 42 and the flag 'true', which
     * the tests expect the app to pick, setting erouAreaId to 42 and checking the alerts switch.
     */
    static final String AREA_PAGE = "<a onclick=\"edit('7', 'Acasa', 'acasa', 'false')\">x</a>\n"
            + "<a onclick=\"edit('42', 'ErouMobil', 'eroumobil', 'true')\">x</a>";

    Application app;
    MainActivity activity;
    WebView webView;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(FINE_LOCATION);
        setGps(true);
    }

    void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Cleared on the built but not yet created activity; session state such as getLoggedIn and
        // erouAreaId is static in MainActivity and would otherwise carry over between tests.
        MainActivity.clearSession(controller.get());
        // setup drives the activity through create, start and resume and makes it visible.
        activity = controller.setup().get();
        webView = activity.findViewById(R.id.webview_main);
        idle();
    }

    /** The portal finishes loading url and its page hands html to the app's HtmlViewer interface. */
    void page(String url, String html) throws Exception {
        // Same order as a real load: the client hears that the page finished, then the page's
        // script hands over its HTML.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Object htmlViewer = shadowOf(webView).getJavascriptInterface("HtmlViewer");
        Method showHtml = htmlViewer.getClass().getMethod("showHTML", String.class);
        // Needed when the interface object's class is not accessible from this package, even
        // though the method is public.
        showHtml.setAccessible(true);
        showHtml.invoke(htmlViewer, html);
        idle();
    }

    void loginWithArea() throws Exception {
        nav(R.id.nav_login);
        page(DASHBOARD, AREA_PAGE);
    }

    void nav(int itemId) {
        // Calls the activity's listener directly instead of tapping a row, so the drawer's open
        // state plays no part.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        idle();
    }

    List<String> requests() {
        return ((RecordingWebView) Shadow.extract(webView)).requests;
    }

    String lastRequest() {
        // Throws when nothing has been recorded yet.
        return requests().get(requests().size() - 1);
    }

    Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    Fragment settings() {
        return activity.getFragmentManager().findFragmentByTag("FR_SETTINGS");
    }

    /**
     * Clicks every ImageButton child of the toolbar; the tests rely on the drawer toggle being one
     * of them.
     */
    void tapDrawerButton() {
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        idle();
    }

    List<String> drawerRows() {
        List<String> rows = new ArrayList<>();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getChildCount(); i++) {
            // Each child is cast to TextView, which holds because the NavigationView stub lays out
            // one TextView row per visible menu item.
            rows.add(((TextView) nav.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * An unknown title gives index -1, for which getChildAt returns null, so the click throws
     * NullPointerException.
     */
    void tapDrawerRow(String title) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getChildAt(drawerRows().indexOf(title)).performClick();
        idle();
    }

    String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null when the latest dialog has been dismissed; when no AlertDialog was ever shown the
        // lookup gives null and isShowing throws.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    void setGps(boolean on) {
        // The app reads this provider state when deciding whether to open the location settings
        // screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward; delayed
        // tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to any View type without a cast; a wrong type
        // fails with ClassCastException at the assignment.
        return activity.findViewById(id);
    }
}
