package ro.solrobex.app.eroumobil;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Records the pages that the app loads and the POSTs that it sends, which Robolectric's WebView drops. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> requests = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // javascript: URLs run script in the page and are not loads, so they are not recorded.
        if (!url.startsWith("javascript:")) {
            requests.add("GET " + url);
        }
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // super is not called; the body is decoded with the default charset.
        requests.add("POST " + url + " " + new String(postData));
    }
}
