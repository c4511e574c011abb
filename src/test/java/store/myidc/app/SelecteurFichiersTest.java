/*
 * Tests how MainActivity answers file inputs: onShowFileChooser, the CAMERA permission request,
 * the chooser or direct capture intent, and the Uri array handed back to the page. Each test
 * starts from a fresh activity with a camera app registered and FileProvider's static root cache
 * cleared. Results are injected with ShadowActivity.receiveResult and collected in order in
 * reponses, so reponses.get(n) is the n-th answer the page received. When the activity needs
 * WebView's own result parsing, a proxy provider goes into WebViewFactory's static field, and it
 * is removed after every test.
 */
package store.myidc.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Tâche 7 : envoi de fichiers et de photos (input type=file). */
@RunWith(RobolectricTestRunner.class)
public class SelecteurFichiersTest {

    /** Paramètres d'un input type=file de la page. */
    private static class Parametres extends WebChromeClient.FileChooserParams {
        final String type;
        /**
         * Returned by isCaptureEnabled. When true, the activity starts the camera directly instead
         * of a chooser.
         */
        final boolean capture;

        Parametres(String type, boolean capture) {
            this.type = type;
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{type}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * ACTION_GET_CONTENT for the accepted type, used as the base picking intent.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    }

    /** Réponses reçues par la page. */
    private final List<Uri[]> reponses = new ArrayList<>();
    /**
     * Each call appends its array, null included, so a list index tells which request got which
     * answer.
     */
    private final ValueCallback<Uri[]> rappel = reponses::add;

    /**
     * Replaced by a new launch before every test.
     */
    private MainActivity activite;
    private ShadowActivity ombre;

    @Before
    public void lancer() throws Exception {
        // FileProvider garde ses racines d'un test à l'autre, or chaque test a son propre cache
        Field racines = FileProvider.class.getDeclaredField("sCache");
        racines.setAccessible(true);
        ((Map<?, ?>) racines.get(null)).clear();
        // Launched only after the cache is cleared, so its FileProvider roots point at this test's
        // cache.
        activite = Essais.lancer();
        ombre = shadowOf(activite);
        // Une application d'appareil photo installée
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.exemple.photo";
        camera.activityInfo.name = "com.exemple.photo.Prise";
        // Registered for ACTION_IMAGE_CAPTURE only, so a lookup for a camera app finds this one.
        shadowOf(activite.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @After
    public void retirerFournisseur() throws Exception {
        // Puts null back so a proxy installed by one test does not reach the next.
        fournisseurWebView(null);
    }

    /**
     * Asserts true: the activity must take over the callback by returning true.
     */
    private void ouvrir(String type, boolean capture) {
        WebView webView = Essais.webView(activite);
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, rappel, new Parametres(type, capture)));
    }

    /**
     * Plays the user's answer to the permission dialog. It checks that exactly CAMERA was asked,
     * and on a grant also grants it on the application so later permission checks agree. It then
     * delivers the answer with the activity's own request code.
     */
    private void repondreCamera(int resultat) {
        ShadowActivity.PermissionsRequest demande = ombre.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, demande.requestedPermissions);
        if (resultat == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activite.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, new int[]{resultat});
    }

    /** Tient lieu du fournisseur WebView de l'hôte, absent sous Robolectric, pour parseResult. */
    private static void fournisseurWebView(WebViewFactoryProvider fournisseur) throws Exception {
        // Private static field of the framework class; setting it replaces the WebView provider
        // that Robolectric lacks.
        Field champ = WebViewFactory.class.getDeclaredField("sProviderInstance");
        champ.setAccessible(true);
        champ.set(null, fournisseur);
    }

    private static WebViewFactoryProvider fournisseurQuiLitLaSelection() {
        // Answers every Statics call as a file-chooser parse, with args[0] as the result code and
        // args[1] as the data intent.
        Object statiques = Proxy.newProxyInstance(WebViewFactoryProvider.Statics.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, methode, args) -> {
                    Intent data = (Intent) args[1];
                    // A cancelled result or missing data gives null, meaning nothing was chosen.
                    if ((int) args[0] != Activity.RESULT_OK || data == null) {
                        return null;
                    }
                    ClipData clip = data.getClipData();
                    // Without ClipData, a single data Uri becomes a one-element array. Otherwise
                    // each clip item is copied in order, so the two-item clip below yields {un,
                    // deux}.
                    if (clip == null) {
                        return data.getData() == null ? null : new Uri[]{data.getData()};
                    }
                    Uri[] uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < uris.length; i++) {
                        uris[i] = clip.getItemAt(i).getUri();
                    }
                    return uris;
                });
        // Every provider method returns the Statics proxy, which is all the parsing path asks of
        // it.
        return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, methode, args) -> statiques);
    }

    @Test
    public void cameraAccordeePuisPhotoRenvoyee() {
        ouvrir("image/*", false);
        repondreCamera(PackageManager.PERMISSION_GRANTED);

        Intent choix = ombre.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        assertEquals(activite.getString(R.string.chooser_title), choix.getStringExtra(Intent.EXTRA_TITLE));
        // The capture intent is offered as the chooser's first initial intent.
        Intent photo = (Intent) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // EXTRA_OUTPUT is a FileProvider Uri under the photos root whose name starts with MYIDC_.
        Uri fichier = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("store.myidc.app.fileprovider", fichier.getAuthority());
        assertTrue(fichier.getPath().startsWith("/photos/MYIDC_"));

        // L'appareil photo écrit dans le fichier préparé et ne renvoie rien d'autre
        ombre.receiveResult(choix, Activity.RESULT_OK, null);
        // RESULT_OK with null data means the photo went to the prepared file, so the page gets
        // that file's Uri alone.
        assertArrayEquals(new Uri[]{fichier}, reponses.get(0));
    }

    @Test
    public void pageSansImagesOuCameraRefusee() {
        // Un PDF : ni permission demandée, ni appareil photo proposé ; l'annulation renvoie null
        ouvrir(".pdf", false);
        // A non-image type triggers no permission request.
        assertNull(ombre.getLastRequestedPermission());
        Intent choix = ombre.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        assertNull(choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // Cancelling answers the page with null, stored at index 0.
        ombre.receiveResult(choix, Activity.RESULT_CANCELED, null);
        assertNull(reponses.get(0));

        ouvrir("image/*", false);
        // On a refusal the activity shows permission_camera_needed and still opens a chooser, but
        // without the camera.
        repondreCamera(PackageManager.PERMISSION_DENIED);
        assertEquals(activite.getString(R.string.permission_camera_needed), ShadowToast.getTextOfLatestToast());
        choix = ombre.getNextStartedActivityForResult().intent;
        assertNull(choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void captureDirectePuisSelectionMultiple() throws Exception {
        // CAMERA is already held, so no request is made, and capture true starts
        // ACTION_IMAGE_CAPTURE instead of a chooser.
        shadowOf(activite.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ouvrir("image/*", true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ombre.getNextStartedActivityForResult().intent.getAction());

        // Une nouvelle demande : la précédente reçoit null
        ouvrir("image/*", false);
        // Opening again while the capture is pending answers the first callback with null. The new
        // request's answer will therefore be index 1.
        assertNull(reponses.get(0));
        Intent choix = ombre.getNextStartedActivityForResult().intent;

        // Installed just before the result, since the activity hands this result to WebView's
        // chooser parser.
        fournisseurWebView(fournisseurQuiLitLaSelection());
        Uri un = Uri.parse("content://galerie/1");
        Uri deux = Uri.parse("content://galerie/2");
        ClipData clip = ClipData.newRawUri(null, un);
        clip.addItem(new ClipData.Item(deux));
        Intent selection = new Intent();
        selection.setClipData(clip);
        // The multiple selection arrives as ClipData; through the proxy its two items become {un,
        // deux}.
        ombre.receiveResult(choix, Activity.RESULT_OK, selection);
        assertArrayEquals(new Uri[]{un, deux}, reponses.get(1));
    }

    @Test
    public void aucuneApplicationPourLeSelecteur() {
        // With checkActivities(true) nothing resolves the chooser. The page is answered null at
        // once, and camera_unavailable is shown.
        shadowOf(activite.getApplication()).checkActivities(true);
        ouvrir(".pdf", false);
        assertNull(reponses.get(0));
        assertEquals(activite.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
