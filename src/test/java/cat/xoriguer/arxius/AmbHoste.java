package cat.xoriguer.arxius;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import cat.xoriguer.arxius.hoste.Hoste;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Eines comunes de les proves que arrenquen l'app amb l'amfitrió
abstract class AmbHoste {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created by the first inicia in a test. A test may set it to an existing folder first, and
     * inicia will then use that folder.
     */
    File arrel;
    Hoste h;

    /**
     * May run several times in one test. Each call replaces the host and registers Font again
     * under the authority "font", so URIs made by font resolve in the new host.
     */
    Hoste inicia(Class<? extends Activity> c, Intent i, String cridant) throws Exception {
        if (arrel == null) arrel = tmp.newFolder("intern");
        h = Hoste.arrenca(arrel, null, c, i, cridant, null);
        Robolectric.setupContentProvider(Font.class, "font");
        return h;
    }

    /**
     * Arguments alternate key and value, and any List value becomes a JSONArray. For example,
     * crida("obre", "cami", "/x", "tria", true) sends {"cami":"/x","tria":true}. An odd number of
     * arguments fails with an index error.
     */
    JSONObject crida(String metode, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int k = 0; k < kv.length; k += 2) {
            o.put((String) kv[k], kv[k + 1] instanceof List ? new JSONArray((List<?>) kv[k + 1]) : kv[k + 1]);
        }
        return h.crida("Arxius", metode, o);
    }

    /**
     * Fails with the full reply as the message. A reply with no data gives an empty object, so
     * callers can still read from it.
     */
    JSONObject ok(String metode, Object... kv) throws Exception {
        JSONObject r = crida(metode, kv);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.has("data") ? r.getJSONObject("data") : new JSONObject();
    }

    /**
     * Returns the error code, or an empty string when the error object has none.
     */
    String error(String metode, Object... kv) throws Exception {
        JSONObject r = crida(metode, kv);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").optString("code");
    }

    File fitxer(File dir, String nom, String text) throws Exception {
        File f = new File(dir, nom);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String llegeix(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * The URI the app is expected to hand out for f under its FileProvider authority.
     */
    static Uri fp(File f) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "cat.xoriguer.arxius.fileprovider", f);
    }

    // Envia la crida i espera que l'app hi iniciï una activitat
    String obrint(String metode) throws Exception {
        // Takes the count before sending so the loop can see a new launch. It waits at most 1000
        // rounds of 5 ms (about 5 s), then returns the id whether or not anything was launched.
        int n = h.activitats.size();
        String id = h.envia("Arxius", metode, null);
        for (int k = 0; k < 1000 && h.activitats.size() == n; k++) {
            Thread.sleep(5);
            h.bomba();
        }
        return id;
    }

    // L'activitat acaba (el resultat l'hi posa el fil principal)
    void acaba() throws Exception {
        // Same 5 s limit, then fails if the activity is still not finishing.
        for (int k = 0; k < 1000 && !h.activitat.isFinishing(); k++) {
            Thread.sleep(5);
            h.bomba();
        }
        assertTrue(h.activitat.isFinishing());
    }

    /**
     * Throws if no activity has been launched yet.
     */
    Intent darrera() {
        return h.activitats.get(h.activitats.size() - 1);
    }

    // Un Uri content://font… d'una altra app: nom i tipus que en dona el proveïdor, i el contingut
    static Uri font(String cami, String nom, String tipus, String text) {
        Uri u = Uri.parse("content://font" + cami);
        // Stores the name, the size as a decimal string of the text length, and the type. With a
        // null text the size is null and no input stream is registered, so the URI has metadata
        // but no content.
        Font.ARXIUS.put(u.toString(), new String[]{nom, text == null ? null : "" + text.length(), tipus});
        if (text != null) shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(u, () -> new ByteArrayInputStream(text.getBytes()));
        return u;
    }

    public static class Font extends ContentProvider {
        static final Map<String, String[]> ARXIUS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns no cursor when the URI is unknown or has a null name, so callers see no
         * metadata. Otherwise it fills only the DISPLAY_NAME and SIZE columns of the requested
         * projection and leaves the rest null.
         */
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String[] f = ARXIUS.get(u.toString());
            if (f == null || f[0] == null) return null;
            MatrixCursor c = new MatrixCursor(p);
            Object[] fila = new Object[p.length];
            for (int k = 0; k < p.length; k++) {
                fila[k] = p[k].equals(OpenableColumns.DISPLAY_NAME) ? f[0]
                        : p[k].equals(OpenableColumns.SIZE) ? f[1] : null;
            }
            c.addRow(fila);
            return c;
        }

        @Override
        public String getType(Uri u) {
            String[] f = ARXIUS.get(u.toString());
            return f == null ? null : f[2];
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
