/*
 * Launches MainActivity under Robolectric and checks the WebView right after setup. The site_url
 * resource must be the last URL loaded, and the settings must carry the app's user-agent suffix
 * with JavaScript and DOM storage enabled.
 */
package store.myidc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Tâche 1 : le lanceur ouvre MainActivity, qui charge le site. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void chargeLeSiteAuDemarrage() {
        MainActivity activite = Essais.lancer();
        WebView webView = Essais.webView(activite);
        assertEquals(activite.getString(R.string.site_url), Shadows.shadowOf(webView).getLastLoadedUrl());
        // Only the end of the agent string is fixed, and the suffix includes its leading space;
        // the WebView supplies the rest.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MyidcApp/1.0"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }
}
