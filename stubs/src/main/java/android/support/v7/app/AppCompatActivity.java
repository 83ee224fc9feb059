// Stand-in for the Android support library's AppCompatActivity (no registry serves it here):
// the platform's Activity, with the toolbar set as its action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
