package store.myidc.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;

/** Outils communs aux tests : lancement de MainActivity et requêtes comme la WebView les envoie. */
final class Essais {
    private Essais() {}

    static MainActivity lancer() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activite) {
        return activite.findViewById(R.id.webView);
    }

    /** Requête de la WebView vers url, pour la page principale ou une sous-ressource. */
    static WebResourceRequest requete(String url, boolean pagePrincipale) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, methode, args) -> {
                    switch (methode.getName()) {
                        case "getUrl": return Uri.parse(url);
                        case "isForMainFrame": return pagePrincipale;
                        default: return null;
                    }
                });
    }
}
