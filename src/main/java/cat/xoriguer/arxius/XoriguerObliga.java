package cat.xoriguer.arxius;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Actualització obligatòria: pregunta al servei d'actualitzacions quina és la versió mínima
 * permesa de l'app i, si la instal·lada és més antiga, no deixa fer res més que anar a la botiga.
 */
final class XoriguerObliga {

    private XoriguerObliga() {
    }

    /** Comprova la versió en segon pla; si cal actualitzar, mostra el diàleg al fil de la UI. */
    static void comprova(Activity activitat, String app) {
        new Thread(() -> {
            try {
                // The service's address is the application meta-data "xoriguer.actualitzacions".
                ApplicationInfo ai = activitat.getPackageManager().getApplicationInfo(
                        activitat.getPackageName(), PackageManager.GET_META_DATA);
                String adreca = ai.metaData.getString("xoriguer.actualitzacions");
                long minima = minima(adreca + app + ".json");
                long instal = activitat.getPackageManager()
                        .getPackageInfo(activitat.getPackageName(), 0).getLongVersionCode();
                if (instal < minima) activitat.runOnUiThread(() -> avisa(activitat));
            } catch (Exception e) {
                // Sense servei o amb una resposta estranya, l'app segueix
            }
        }, "XoriguerObliga").start();
    }

    // GET <adreça><app>.json, que respon {"minima": <versionCode>}
    private static long minima(String adreca) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(adreca).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        try {
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            }
            return new JSONObject(buf.toString(StandardCharsets.UTF_8.name())).getLong("minima");
        } finally {
            con.disconnect();
        }
    }

    // El diàleg no es pot tancar: l'únic botó porta a la botiga i tanca l'activitat
    private static void avisa(Activity activitat) {
        if (activitat.isFinishing()) return;
        new AlertDialog.Builder(activitat)
                .setTitle("Cal actualitzar")
                .setMessage("Aquesta versió ja no es pot fer servir. Cal actualitzar l'app per continuar.")
                .setCancelable(false)
                .setPositiveButton("Actualitza", (d, w) -> {
                    try {
                        activitat.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activitat.getPackageName())));
                    } catch (Exception e) {
                        // Sense botiga: igualment es tanca
                    }
                    activitat.finish();
                })
                .show();
    }
}
