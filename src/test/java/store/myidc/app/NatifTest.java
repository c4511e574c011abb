/*
 * Exercises the native links MainActivity gives its WebView by calling the clients the activity
 * registered, fetched through Robolectric's ShadowWebView, with no real page involved. A fake
 * PermissionRequest records grant or deny, so WebRTC camera access can be checked before and after
 * the app holds CAMERA. A stub MediaStore provider lets DownloadManager build a Download
 * destination. The JavaScript interface is looked up by its registered name and called directly.
 */
package store.myidc.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Tâches 8, 9 et 10 : caméra WebRTC, pont JavaScript et téléchargements. */
@RunWith(RobolectricTestRunner.class)
public class NatifTest {

    /** Demande WebRTC de la page : retient la réponse de l'activité. */
    private static class Demande extends PermissionRequest {
        /**
         * Kept so a second request can reuse the same resource list, and so the granted array can
         * be compared with what was asked.
         */
        final String[] ressources;
        /**
         * Stays null unless the activity calls grant.
         */
        String[] accordees;
        boolean refusee;

        Demande(String... ressources) {
            this.ressources = ressources;
        }

        /**
         * Every request reports the same origin, so the test cases differ only in their resources
         * and in the app's permission.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://www.portail.example/"); }
        @Override public String[] getResources() { return ressources; }
        @Override public void grant(String[] ressources) { accordees = ressources; }
        @Override public void deny() { refusee = true; }
    }

    /** Tient lieu du MediaStore de l'appareil, où DownloadManager crée le dossier Download. */
    public static class MediaStoreHote extends ContentProvider {
        /**
         * Returning true lets the provider register; every other call returns null or 0, which is
         * all the download path needs from MediaStore here.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String methode, String argument, Bundle extras) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String ordre) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues valeurs) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) { return 0; }
    }

    @Test
    public void cameraWebRtcSelonLaPermission() {
        MainActivity activite = Essais.lancer();
        WebChromeClient chrome = shadowOf(Essais.webView(activite)).getWebChromeClient();
        Demande video = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        // Without CAMERA held, even a combined video and audio request is denied as a whole.
        chrome.onPermissionRequest(video);
        assertTrue(video.refusee);

        // Once CAMERA is granted on the application, the same two resources are granted exactly as
        // requested.
        shadowOf(activite.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Demande accordee = new Demande(video.ressources);
        chrome.onPermissionRequest(accordee);
        assertArrayEquals(video.ressources, accordee.accordees);

        // An audio-only request is still denied while CAMERA is held, so the camera permission
        // alone does not open the microphone.
        Demande micro = new Demande(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(micro);
        assertTrue(micro.refusee);
    }

    @Test
    public void pontJavaScript() {
        // Looked up under the name the page uses, then cast to the activity's nested class so its
        // methods run without JavaScript.
        MainActivity.PontNatif pont = (MainActivity.PontNatif)
                shadowOf(Essais.webView(Essais.lancer())).getJavascriptInterface("MyidcApp");
        assertTrue(pont.estApplicationNative());
        // Same version as the user-agent suffix checked in DemarrageTest.
        assertEquals("1.0", pont.version());
        assertEquals(Build.VERSION.SDK_INT, pont.versionAndroid());
    }

    @Test
    public void telechargementAvecCookiesOuRepli() {
        MainActivity activite = Essais.lancer();
        DownloadListener telechargement = shadowOf(Essais.webView(activite)).getDownloadListener();
        String url = "https://www.portail.example/docs/facture.pdf";
        // Registered before the download starts, because the destination under Download is
        // resolved through this authority.
        Robolectric.setupContentProvider(MediaStoreHote.class, MediaStore.AUTHORITY);
        // Cookie stored for the file's exact URL, so the listener can copy it into the request
        // headers.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The title must come from the Content-Disposition filename; 1234 is the content length.
        telechargement.onDownloadStart(url, "Agent/1.0", "attachment; filename=\"facture.pdf\"", "application/pdf", 1234);
        // getRequest(0) is the first request enqueued on the shadow DownloadManager.
        ShadowDownloadManager.ShadowRequest requete = shadowOf(shadowOf(
                (DownloadManager) activite.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals("facture.pdf", requete.getTitle());
        assertEquals("application/pdf", requete.getMimeType());
        assertTrue(requete.getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1.0")));
        assertTrue(requete.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, requete.getNotificationVisibility());
        // Only the path's end is fixed: the file keeps its own name inside a Download folder.
        assertTrue(requete.getDestination().getPath().endsWith("/Download/facture.pdf"));
        assertEquals(activite.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // DownloadManager refuse ce qui n'est pas http(s) : le lien part vers une autre application
        telechargement.onDownloadStart("ftp://www.portail.example/f.pdf", "Agent/1.0", null, "application/pdf", 1);
        // For the ftp link the result is checked as a started activity: an ACTION_VIEW intent
        // carrying the unchanged URI.
        Intent vue = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals(Uri.parse("ftp://www.portail.example/f.pdf"), vue.getData());
    }
}
