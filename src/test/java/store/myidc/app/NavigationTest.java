/*
 * Checks how MainActivity routes URLs: deep links at launch and through onNewIntent, taps on links
 * inside the WebView, and the back button. Each deep-link case reads the WebView's last loaded
 * URL, so a link outside the portal must still end on the site_url page. Manifest filters are
 * checked by PackageManager resolution. Link taps are checked by the WebViewClient's return value
 * and the next started activity. Back handling goes through the OnBackPressedDispatcher against a
 * real two-second window.
 */
package store.myidc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Tâches 2, 3, 4 et 11 : liens profonds, navigation dans les liens et bouton retour. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * VIEW intent of the kind a browser or another app sends for a tapped link.
     */
    private static Intent lien(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void lienProfondAuDemarrage() {
        String page = "https://portail.example/factures";
        // Passed to buildActivity, so it is the launch intent that setup hands to the activity.
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, lien(page)).setup().get();
        assertEquals(page, shadowOf(Essais.webView(activite)).getLastLoadedUrl());

        MainActivity autre = Robolectric.buildActivity(MainActivity.class,
                lien("https://ailleurs.example/factures")).setup().get();
        // A host outside the portal loads the home page instead of the requested address.
        assertEquals(autre.getString(R.string.site_url), shadowOf(Essais.webView(autre)).getLastLoadedUrl());

        // Le manifeste laisse les liens du portail, et eux seuls, atteindre l'activité
        PackageManager pm = activite.getPackageManager();
        Intent navigateur = lien("https://www.portail.example/aide").addCategory(Intent.CATEGORY_BROWSABLE);
        // Adding CATEGORY_BROWSABLE resolves the way a browser would. The www host reaches
        // MainActivity, while the other domain matches nothing and resolves to null.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(navigateur, 0).activityInfo.name);
        assertNull(pm.resolveActivity(lien("https://ailleurs.example/").addCategory(Intent.CATEGORY_BROWSABLE), 0));
    }

    @Test
    public void lienProfondPendantLExecution() {
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView vue = shadowOf(Essais.webView(controleur.get()));

        // newIntent delivers the link to the running instance; a foreign link leaves it on the
        // home page.
        controleur.newIntent(lien("https://ailleurs.example/compte"));
        assertEquals(controleur.get().getString(R.string.site_url), vue.getLastLoadedUrl());

        controleur.newIntent(lien("https://portail.example/compte"));
        // A portal link sent to the running instance is loaded unchanged.
        assertEquals("https://portail.example/compte", vue.getLastLoadedUrl());
    }

    @Test
    public void liensInternesRestentLesAutresPartent() {
        MainActivity activite = Essais.lancer();
        WebView webView = Essais.webView(activite);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Host matching ignores case. The uppercase host is still internal, so the client returns
        // false to let the WebView load it, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, Essais.requete("https://WWW.portail.example/aide", true)));
        assertNull(shadowOf(activite).getNextStartedActivity());

        String externe = "https://m.portail.example/aide";
        // Another subdomain counts as external. The client returns true, so the WebView stays
        // where it is, and the URI goes out in an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, Essais.requete(externe, true)));
        Intent vue = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals(Uri.parse(externe), vue.getData());

        // mailto: sans application pour l'ouvrir : l'adresse s'affiche
        shadowOf(activite.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, so
        // for mailto the activity falls back to a toast showing the URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, Essais.requete("mailto:contact@portail.example", true)));
        assertEquals("mailto:contact@portail.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retourDansLHistoriquePuisDoubleAppuiPourQuitter() throws InterruptedException {
        MainActivity activite = Essais.lancer();
        ShadowWebView vue = shadowOf(Essais.webView(activite));
        // Two history entries give the WebView one step to go back.
        vue.pushEntryToHistory("https://www.portail.example/");
        vue.pushEntryToHistory("https://www.portail.example/aide");

        // With history available, the first press goes back in the WebView and shows no toast.
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, vue.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        // No earlier entry is left, so the press warns with quit_confirm instead of closing.
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activite.getString(R.string.quit_confirm), ShadowToast.getTextOfLatestToast());

        // Plus de 2 s après (horloge réelle : MainActivity n'est pas instrumentée), l'avertissement revient
        Thread.sleep(2100);
        // After 2100 ms the earlier press is outside the two-second window. This press counts as a
        // first press again: a second toast appears and the activity does not finish.
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activite.isFinishing());

        // A second press inside the window finishes the activity.
        activite.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activite.isFinishing());
        // Au retour dans l'application (Android 12+ ne la ferme pas), le bouton retour navigue de nouveau
        assertTrue(activite.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }
}
