// Peça de l'amfitrió (Robolectric), no de l'app: la WebView on viuria la capa web desa cada script
// que el pont de Capacitor hi executa, perquè les respostes i els esdeveniments es puguin llegir.
package cat.xoriguer.arxius.hoste;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class OmbraWebView extends ShadowWebView {

    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
