package store.myidc.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activité unique de l'application MYIDC.
 */
public class MainActivity extends AppCompatActivity {

    /** Domaines considérés comme « internes » : restent dans l'application. */
    private static final String[] HOTES_INTERNES = {
            "portail.example",
            "www.portail.example"
    };

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View offlineView;

    /** Callback du sélecteur de fichiers demandé par le site (input type=file). */
    private ValueCallback<Uri[]> filePathCallback;

    /** Fichier dans lequel la caméra devra écrire la photo en cours. */
    private Uri photoEnCoursUri;

    /**
     * Requête de sélection en attente : conservée tant que la permission
     * « caméra » est demandée à l'utilisateur.
     */
    private WebChromeClient.FileChooserParams demandeEnAttente;

    /** Lanceurs d'activités (API moderne remplaçant startActivityForResult). */
    private ActivityResultLauncher<Intent> selecteurFichier;
    private ActivityResultLauncher<String> demandePermissionCamera;

    /** Indique qu'une erreur réseau a été signalée pour la page en cours. */
    private boolean pageEnErreur = false;

    /** Évite la double sortie de l'application sur le bouton retour. */
    private long dernierRetour = 0;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the views are inflated
        // with the main theme rather than the splash theme.
        setTheme(R.style.Theme_Myidc); // quitte le thème d'écran d'accueil
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);
        offlineView = findViewById(R.id.offlineView);

        enregistrerLanceurs();
        configurerWebView();
        configurerBoutonRetour();

        findViewById(R.id.btnRetry).setOnClickListener(v -> recharger());

        // Tirer pour actualiser (pull-to-refresh)
        swipeRefresh.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent);
        swipeRefresh.setOnRefreshListener(this::recharger);

        if (savedInstanceState != null) {
            // Restauration de l'historique et de la page après rotation
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(urlDeDepart());
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // Réduit la consommation en veille et sauvegarde les cookies
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        // Permet d'ouvrir un lien MYIDC reçu par deep-link alors que l'appli tourne
        Uri data = intent.getData();
        // Only deep links to internal hosts are loaded. Other links are ignored.
        if (data != null && estInterne(data.toString())) {
            webView.loadUrl(data.toString());
        }
    }

    // ------------------------------------------------------------------
    // Configuration de la WebView
    // ------------------------------------------------------------------

    /** URL d'ouverture : la page demandée par un deep-link ou le site par défaut. */
    private String urlDeDepart() {
        Uri data = getIntent() != null ? getIntent().getData() : null;
        if (data != null && estInterne(data.toString())) {
            return data.toString();
        }
        return getString(R.string.site_url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configurerWebView() {
        WebSettings reglages = webView.getSettings();

        // Fonctionnalités nécessaires au site
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setDatabaseEnabled(true);
        reglages.setLoadsImagesAutomatically(true);
        reglages.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, window.open and target=_blank load in this same WebView.
        reglages.setSupportMultipleWindows(false);
        reglages.setUseWideViewPort(true);
        reglages.setLoadWithOverviewMode(true);

        // Zoom au geste, sans boutons de zoom visibles
        reglages.setBuiltInZoomControls(true);
        reglages.setDisplayZoomControls(false);

        // Refuse le contenu http dans une page https
        reglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Politique de cache par défaut
        reglages.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Identification de l'application : JavaScript peut s'adapter
        // via "MyidcApp/1.0" dans le user-agent.
        reglages.setUserAgentString(reglages.getUserAgentString() + " MyidcApp/1.0");

        // Respecte le réglage « taille de police » de l'appareil
        reglages.setTextZoom((int) (getResources().getConfiguration().fontScale * 100));

        // Cookies de session et d'authentification indispensables
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new ClientNavigation());
        webView.setWebChromeClient(new ClientChrome());
        // Pages reach this object as window.MyidcApp. Only methods annotated with
        // @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(new PontNatif(), "MyidcApp");

        webView.setDownloadListener(this::telecharger);
    }

    // ------------------------------------------------------------------
    // Navigation et état de la page
    // ------------------------------------------------------------------

    private class ClientNavigation extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Les liens du site restent dans l'application
            if (estInterne(url)) {
                return false;
            }

            // Tout le reste (mailto:, tel:, https externe…) part dans l'application adéquate
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, url, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The error flag is reset at each page start. onPageFinished also fires after a failed
            // load, and only this flag keeps the offline screen visible in that case.
            pageEnErreur = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            if (!pageEnErreur) {
                offlineView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On n'affiche l'écran hors-ligne que si la page principale a échoué
            if (!request.isForMainFrame()) {
                return;
            }
            pageEnErreur = true;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    private class ClientChrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progression) {
            progressBar.setProgress(progression);
            if (progression >= 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Appelé quand le site utilise un <input type="file"> (galerie d'images,
         * pièces jointes…) : l'utilisateur peut choisir dans la galerie OU prendre une photo.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams params) {
            // Une requête précédente non aboutie doit être annulée
            if (filePathCallback != null) {
                // The WebView waits for exactly one answer per file request. An earlier request
                // still open is answered with null, which the page reads as cancelled, before the
                // new callback replaces it.
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            ouvrirSelecteur(params);
            // Returning true makes this activity responsible for calling the callback later, from
            // traiterResultatSelecteur or annulerSelection.
            return true;
        }

        /** Autorise l'accès à la caméra quand une page web (WebRTC) le demande. */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(() -> {
                boolean camera = false;
                // The requested resources are granted only when video capture is among them and
                // the app already holds CAMERA. Everything else is denied, including an audio-only
                // request.
                for (String ressource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(ressource)) {
                        camera = true;
                    }
                }
                if (camera && ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // All requested resources are granted together, which includes audio if it was
                    // asked for alongside video.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            });
        }
    }

    /** Pont exposé en JavaScript : `window.MyidcApp` (lecture seule, aucune action sensible). */
    public class PontNatif {
        @JavascriptInterface
        public boolean estApplicationNative() {
            // Always true, so a page can tell it is running inside the app.
            return true;
        }

        @JavascriptInterface
        public String version() {
            return "1.0";
        }

        @JavascriptInterface
        public int versionAndroid() {
            // The device's API level as an integer.
            return Build.VERSION.SDK_INT;
        }
    }

    // ------------------------------------------------------------------
    // Sélecteur de fichiers / photos
    // ------------------------------------------------------------------

    private void enregistrerLanceurs() {
        selecteurFichier = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::traiterResultatSelecteur);

        demandePermissionCamera = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                accordee -> {
                    // The pending parameters are read and cleared before the chooser opens. A
                    // later request then cannot pick up stale parameters.
                    WebChromeClient.FileChooserParams params = demandeEnAttente;
                    demandeEnAttente = null;
                    if (accordee) {
                        lancerSelecteur(params, true);
                    } else {
                        Toast.makeText(this, R.string.permission_camera_needed, Toast.LENGTH_LONG).show();
                        // On propose quand même la galerie et les fichiers
                        lancerSelecteur(params, false);
                    }
                });
    }

    /** Prépare puis ouvre le sélecteur en demandant la permission caméra si besoin. */
    private void ouvrirSelecteur(WebChromeClient.FileChooserParams params) {
        boolean images = accepteImages(params);
        if (images && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // On demande la permission maintenant, PUIS on reproposera le sélecteur
            demandeEnAttente = params;
            demandePermissionCamera.launch(Manifest.permission.CAMERA);
            return;
        }
        lancerSelecteur(params, images);
    }

    /**
     * Construit le sélecteur système : si la caméra est demandée, l'appareil photo
     * est proposé en plus de la galerie et des fichiers.
     */
    private void lancerSelecteur(WebChromeClient.FileChooserParams params, boolean avecCamera) {
        // Without parameters, a generic picker for any openable file is used.
        Intent contenu = params != null
                ? params.createIntent()
                : new Intent(Intent.ACTION_GET_CONTENT);
        if (params == null) {
            contenu.addCategory(Intent.CATEGORY_OPENABLE);
            contenu.setType("*/*");
        }

        List<Intent> supplementaires = new ArrayList<>();
        if (avecCamera) {
            Intent photo = intentAppareilPhoto();
            if (photo != null) {
                supplementaires.add(photo);
            }
        }

        // Le site demande explicitement la caméra seule → on ouvre l'appareil photo
        if (avecCamera && params != null && params.isCaptureEnabled() && !supplementaires.isEmpty()) {
            lancer(supplementaires.get(0));
            return;
        }

        Intent choix = new Intent(Intent.ACTION_CHOOSER);
        choix.putExtra(Intent.EXTRA_INTENT, contenu);
        choix.putExtra(Intent.EXTRA_TITLE, getString(R.string.chooser_title));
        if (!supplementaires.isEmpty()) {
            // Initial intents are listed in the chooser alongside the apps that handle the content
            // intent. This is how the camera appears next to the gallery and file pickers.
            choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, supplementaires.toArray(new Intent[0]));
        }
        lancer(choix);
    }

    private void lancer(Intent intent) {
        try {
            selecteurFichier.launch(intent);
        } catch (ActivityNotFoundException e) {
            // The page's callback is released here, so the file input works again on the next tap.
            annulerSelection();
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /** Détermine si la page attend des images (accept="image/*", .jpg, .png…). */
    private boolean accepteImages(WebChromeClient.FileChooserParams params) {
        if (params == null) {
            return true; // appel sans paramètre : on propose tout, caméra comprise
        }
        String[] types = params.getAcceptTypes();
        // An empty accept list means any type is accepted, so the camera is offered too.
        if (types == null || types.length == 0) {
            return true;
        }
        for (String type : types) {
            if (type == null) {
                continue;
            }
            // Locale.ROOT keeps the lowercasing independent of the device language.
            String minuscule = type.toLowerCase(Locale.ROOT);
            if (minuscule.contains("image") || minuscule.contains(".jpg")
                    || minuscule.contains(".jpeg") || minuscule.contains(".png")) {
                return true;
            }
        }
        return false;
    }

    /** Intent de l'appareil photo, ou null si la photo est impossible à préparer. */
    @Nullable
    private Intent intentAppareilPhoto() {
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no camera app is installed, null is returned before any temporary file is created.
        if (photo.resolveActivity(getPackageManager()) == null) {
            return null;
        }
        File fichier;
        try {
            File dossier = new File(getCacheDir(), "photos");
            if (!dossier.exists() && !dossier.mkdirs()) {
                return null;
            }
            String horodatage = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
            // createTempFile adds a unique part after the prefix. Two photos taken in the same
            // second therefore get different files, named like MYIDC_yyyyMMdd_HHmmss_<unique>.jpg.
            fichier = File.createTempFile("MYIDC_" + horodatage + "_", ".jpg", dossier);
        } catch (IOException e) {
            return null;
        }
        // The authority is the package name plus ".fileprovider". The cache "photos" folder must
        // be covered by that provider's path configuration, otherwise getUriForFile throws
        // IllegalArgumentException.
        photoEnCoursUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", fichier);
        photo.putExtra(MediaStore.EXTRA_OUTPUT, photoEnCoursUri);
        // This grants the camera app the right to write the photo into the content URI.
        photo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return photo;
    }

    /** Renvoie la photo ou la sélection à la page web, puis remet tout à zéro. */
    private void traiterResultatSelecteur(ActivityResult resultat) {
        // A result that arrives after the callback was already answered or cancelled is ignored.
        if (filePathCallback == null) {
            return;
        }
        Uri[] fichiers = null;
        if (resultat.getResultCode() == Activity.RESULT_OK) {
            Intent data = resultat.getData();
            // With EXTRA_OUTPUT set, the camera writes to the prepared file and usually returns no
            // data. Any data or clip data is therefore taken as a gallery or file selection, and
            // clip data covers multiple selection.
            boolean venuDeLaGalerie = data != null
                    && (data.getData() != null || data.getClipData() != null);
            if (venuDeLaGalerie) {
                fichiers = WebChromeClient.FileChooserParams.parseResult(resultat.getResultCode(), data);
            } else if (photoEnCoursUri != null) {
                fichiers = new Uri[]{photoEnCoursUri};
            }
        }
        // Null is sent on cancel or failure. Either way the callback and photo URI are cleared so
        // the next request starts fresh.
        filePathCallback.onReceiveValue(fichiers);
        filePathCallback = null;
        photoEnCoursUri = null;
    }

    /** Annule proprement la sélection (utilisateur, erreur ou application absente). */
    private void annulerSelection() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        photoEnCoursUri = null;
    }

    // ------------------------------------------------------------------
    // Téléchargements
    // ------------------------------------------------------------------

    private void telecharger(String url, String userAgent, String contentDisposition,
                             String mimeType, long taille) {
        try {
            DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(url));
            String nom = URLUtil.guessFileName(url, contentDisposition, mimeType);
            requete.setMimeType(mimeType);
            requete.addRequestHeader("User-Agent", userAgent);
            // DownloadManager runs outside the WebView's cookie store. The page's cookies are
            // copied across so downloads that need a login session still work.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                requete.addRequestHeader("Cookie", cookie);
            }
            requete.setTitle(nom);
            requete.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            requete.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nom);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) {
                // If the download service is unavailable, nothing is queued and no message is
                // shown.
                dm.enqueue(requete);
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Repli : ouvrir le lien dans une autre application
            try {
                // If queuing throws, the URL is handed to another app. If none can open it, the
                // failure is silent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignoree) {
                // Rien à faire
            }
        }
    }

    // ------------------------------------------------------------------
    // Divers
    // ------------------------------------------------------------------

    /** Masque l'écran hors-ligne et recharge la page courante. */
    private void recharger() {
        pageEnErreur = false;
        offlineView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The offline screen is hidden before reload. If the reload fails again, onReceivedError
        // shows it once more.
        webView.reload();
    }

    private boolean estInterne(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String hote = uri.getHost();
        // URLs without a host, such as mailto: or tel:, are never internal.
        if (hote == null) {
            return false;
        }
        for (String interne : HOTES_INTERNES) {
            // Hosts are matched exactly, ignoring case. Subdomains not listed, such as
            // m.portail.example, count as external. The scheme is not checked.
            if (hote.equalsIgnoreCase(interne)) {
                return true;
            }
        }
        return false;
    }

    /** Bouton retour : navigue dans l'historique, puis double-appui pour quitter. */
    private void configurerBoutonRetour() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                long maintenant = System.currentTimeMillis();
                // A second press within 2000 ms quits. For example, presses at 0 and 1500 ms exit,
                // while presses at 0 and 2500 ms show the toast again. Because dernierRetour
                // starts at 0, the first press always shows the toast.
                if (maintenant - dernierRetour < 2000) {
                    // Laisse le système fermer l'application
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                } else {
                    dernierRetour = maintenant;
                    Toast.makeText(MainActivity.this, R.string.quit_confirm, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
