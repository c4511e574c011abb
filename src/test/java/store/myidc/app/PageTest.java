/*
 * Drives MainActivity's WebViewClient and WebChromeClient callbacks by hand to check what the
 * screen shows. This covers the progress bar and the pull-to-refresh spinner during loads, and the
 * offline view after a main-frame error with its two ways to retry. It also covers WebView pause,
 * destroy and history across recreation. Errors are built with Essais.requete so sub-resource and
 * main-frame failures can be told apart. The error argument is null, so the activity's choice can
 * rest only on the request.
 */
package store.myidc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Tâches 5, 6 et 12 : chargement, écran hors-ligne et état de la page. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Ends with a slash because sub-resource and history URLs are built by appending to it.
     */
    private static final String PAGE = "https://www.portail.example/";

    @Test
    public void indicateursDeChargement() {
        MainActivity activite = Essais.lancer();
        WebView webView = Essais.webView(activite);
        ProgressBar barre = activite.findViewById(R.id.progressBar);
        SwipeRefreshLayout tirer = activite.findViewById(R.id.swipeRefresh);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // Starting a page shows the bar. Progress below 100, here 40, keeps it visible and sets
        // its value.
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, barre.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, barre.getProgress());
        assertEquals(View.VISIBLE, barre.getVisibility());
        // Reaching 100 hides the bar even before onPageFinished arrives.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, barre.getVisibility());

        client.onPageStarted(webView, PAGE, null);
        // Refreshing is forced on so that onPageFinished can be seen to clear it as well as hide
        // the bar.
        tirer.setRefreshing(true);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, barre.getVisibility());
        assertFalse(tirer.isRefreshing());
    }

    @Test
    public void ecranHorsLigneEtNouvelEssai() throws Exception {
        MainActivity activite = Essais.lancer();
        WebView webView = Essais.webView(activite);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View horsLigne = activite.findViewById(R.id.offlineView);

        // Une image manquante ne cache pas la page
        client.onReceivedError(webView, Essais.requete(PAGE + "logo.png", false), null);
        assertEquals(View.GONE, horsLigne.getVisibility());

        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, Essais.requete(PAGE, true), null);
        // The main-frame error arrives between start and finish, and the offline view is still
        // shown after finish, so a failed load does not bring the WebView back.
        client.onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, horsLigne.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Retry hides the offline view, shows the WebView again and reloads once.
        activite.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, horsLigne.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Tirer pour actualiser : la SwipeRefreshLayout appelle son écouteur
        client.onReceivedError(webView, Essais.requete(PAGE, true), null);
        // The listener is read from the private mListener field and called directly, since
        // setRefreshing does not call it. From the offline state it must hide the view and reload
        // a second time.
        Field ecouteur = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ecouteur.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ecouteur.get(activite.findViewById(R.id.swipeRefresh))).onRefresh();
        assertEquals(View.GONE, horsLigne.getVisibility());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void etatConserveEtCycleDeVie() {
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView ancienne = shadowOf(Essais.webView(controleur.get()));
        // setup runs onResume, which must be forwarded to the WebView.
        assertTrue(ancienne.wasOnResumeCalled());
        ancienne.pushEntryToHistory(PAGE);
        ancienne.pushEntryToHistory(PAGE + "aide");
        // Pausing the activity must pause the WebView too.
        controleur.pause();
        assertTrue(ancienne.wasOnPauseCalled());

        // Rotation : la nouvelle activité reprend l'historique au lieu de recharger le site
        controleur.recreate();
        // After recreate the controller returns the new activity. Its WebView restored both
        // entries, so its URL is the second one and it can go back.
        WebView nouvelle = Essais.webView(controleur.get());
        // The old WebView must be destroyed along with its activity.
        assertTrue(ancienne.wasDestroyCalled());
        assertEquals(PAGE + "aide", nouvelle.getUrl());
        assertTrue(nouvelle.canGoBack());
    }
}
