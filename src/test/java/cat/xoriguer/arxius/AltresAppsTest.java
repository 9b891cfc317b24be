package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AltresAppsTest extends AmbHoste {

    /**
     * Expects "obre" to build a VIEW intent with the FileProvider URI, a MIME type taken from the
     * file name and a read grant. Setting "tria" wraps the intent in a chooser, and "paquet"
     * targets a package only when that package is installed.
     */
    @Test
    public void obreAmbUnaApp() throws Exception {
        inicia(MainActivity.class, null, null);
        // The content "jpg" plays no part; the type comes from the name, so a.jpg must give
        // image/jpeg.
        File f = fitxer(arrel, "fotos/a.jpg", "jpg");
        ok("obre", "cami", f.getPath());
        Intent i = darrera();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(fp(f), i.getData());
        assertEquals("image/jpeg", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ok("obre", "cami", f.getPath(), "tria", true);
        i = darrera();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals(fp(f), ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // Registers a package in the host so that teApp and the targeted "obre" can find it.
        h.instalaApp("org.visor", "Visor", "1", 1, null, null, false, true);
        assertTrue(ok("teApp", "paquet", "org.visor").getBoolean("instal"));
        assertFalse(ok("teApp", "paquet", "org.cap").getBoolean("instal"));
        ok("obre", "cami", f.getPath(), "paquet", "org.visor");
        assertEquals("org.visor", darrera().getPackage());
        // A package that is not installed gives no error; the intent is sent with no package, so
        // the system chooses.
        ok("obre", "cami", f.getPath(), "paquet", "org.cap");
        assertNull(darrera().getPackage());
    }

    /**
     * Expects "comparteix" to wrap an ACTION_SEND or ACTION_SEND_MULTIPLE intent in a chooser,
     * with a MIME type that covers every shared file.
     */
    @Test
    public void comparteixArxius() throws Exception {
        inicia(MainActivity.class, null, null);
        File a = fitxer(arrel, "a.png", "1"), b = fitxer(arrel, "b.jpg", "2"), t = fitxer(arrel, "t.txt", "3");
        ok("comparteix", "camins", Arrays.asList(a.getPath()));
        Intent i = darrera().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("image/png", i.getType());
        assertEquals(fp(a), i.getParcelableExtra(Intent.EXTRA_STREAM));
        ok("comparteix", "camins", Arrays.asList(a.getPath(), b.getPath(), arrel.getPath()));
        i = darrera().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertEquals("image/*", i.getType());
        assertEquals(2, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        ok("comparteix", "camins", Arrays.asList(a.getPath(), b.getPath(), t.getPath()));
        assertEquals("*/*", ((Intent) darrera().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /**
     * Covers TriaActivity as a GET_CONTENT or PICK target in three runs. The first returns local
     * files, the second copies a file chosen in another app, and the third cancels.
     */
    @Test
    public void triaPerAUnaAltraApp() throws Exception {
        // Sets arrel to the existing intern folder before inicia runs. inicia then skips
        // tmp.newFolder("intern"), which would fail because the folder already exists.
        File a = fitxer(tmp.getRoot(), "intern/a.pdf", "A"), b = fitxer(arrel = a.getParentFile(), "b.png", "B");
        inicia(TriaActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), "org.demana");
        // The caller package is installed after the activity starts, and modeTria still reports
        // its label. The label is therefore looked up at call time, not at start.
        h.instalaApp("org.demana", "Demana", "1", 1, null, null, false, true);
        JSONObject m = ok("modeTria");
        assertTrue(m.getBoolean("tria"));
        assertTrue(m.getBoolean("multiple"));
        assertEquals(new JSONArray(Arrays.asList("image/*", "application/pdf")).toString(), m.getJSONArray("tipus").toString());
        assertEquals("Demana", m.getString("app"));
        String id = obrint("altresLlocs");
        Intent i = darrera();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
        assertEquals("*/*", i.getType());
        assertEquals(2, i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        // A null result means the other app returned nothing, so the pending call resolves with
        // triat false.
        h.resultat(null);
        assertFalse(h.espera(id).getJSONObject("data").getBoolean("triat"));
        // With two paths, the first becomes the result data and both go into ClipData, so b is
        // item 1.
        ok("retornaTriats", "camins", Arrays.asList(a.getPath(), b.getPath()));
        acaba();
        assertEquals(Activity.RESULT_OK, shadowOf(h.activitat).getResultCode());
        i = shadowOf(h.activitat).getResultIntent();
        assertEquals(fp(a), i.getData());
        assertEquals(fp(b), i.getClipData().getItemAt(1).getUri());

        // The second run requests only a PDF and has no caller. multiple is therefore false, app
        // is empty, and altresLlocs passes the requested type straight through.
        inicia(TriaActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"), null);
        m = ok("modeTria");
        assertFalse(m.getBoolean("multiple"));
        assertEquals("", m.getString("app"));
        id = obrint("altresLlocs");
        assertEquals("application/pdf", darrera().getType());
        // The chosen URI has the display name Informe.pdf. It must be copied to
        // cache/triats/Informe.pdf and handed back through FileProvider with its bytes intact.
        h.resultat(new Intent().setData(font("/d/9", "Informe.pdf", "application/pdf", "PDF")));
        assertTrue(h.espera(id).getJSONObject("data").getBoolean("triat"));
        File f = new File(h.activitat.getCacheDir(), "triats/Informe.pdf");
        acaba();
        assertEquals(Activity.RESULT_OK, shadowOf(h.activitat).getResultCode());
        assertEquals(fp(f), shadowOf(h.activitat).getResultIntent().getData());
        assertEquals("PDF", llegeix(f));

        // ACTION_PICK with no type also enters pick mode. cancelaTria finishes with
        // RESULT_CANCELED and no data.
        inicia(TriaActivity.class, new Intent(Intent.ACTION_PICK), null);
        assertTrue(ok("modeTria").getBoolean("tria"));
        ok("cancelaTria");
        acaba();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(h.activitat).getResultCode());
        assertNull(shadowOf(h.activitat).getResultIntent());
    }

    /**
     * Expects a VIEW intent that reaches the running app to fire Arxius.obert and to make the file
     * available through obertAmb.
     */
    @Test
    public void arxiuObertAmbLApp() throws Exception {
        inicia(MainActivity.class, null, null);
        File f = fitxer(arrel, "nota.txt", "hola");
        h.escolta("Arxius", "obert");
        h.intent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertEquals("Arxius.obert", h.esdeveniments.get(0).getString("nom"));
        JSONObject r = ok("obertAmb");
        assertEquals(f.getAbsolutePath(), r.getString("cami"));
        assertFalse(r.getBoolean("temporal"));
        assertTrue(r.getBoolean("hiHa"));
        // A second obertAmb call returns no hiHa key, so the opened file is handed out only once.
        assertFalse(ok("obertAmb").has("hiHa"));
        // A content URI named "carta" with type text/plain is copied to cache/obert/carta.txt. The
        // extension comes from the MIME type, and temporal is true.
        h.intent(new Intent(Intent.ACTION_VIEW, font("/c/5", "carta", "text/plain", "adeu")));
        assertEquals(2, h.esdeveniments.size());
        r = ok("obertAmb");
        assertTrue(r.getBoolean("temporal"));
        assertEquals(new File(h.activitat.getCacheDir(), "obert/carta.txt").getPath(), r.getString("cami"));
        assertEquals("adeu", llegeix(new File(r.getString("cami"))));
    }

    /**
     * Expects incoming shares to be queued, listed by compartits, then saved or dropped, with the
     * queue empty after each step.
     */
    @Test
    public void arxiusCompartitsAmbLApp() throws Exception {
        inicia(MainActivity.class, null, null);
        File desti = tmp.newFolder("desti");
        // A file named a.txt already exists, so the incoming a.txt must be saved as "a (2).txt"
        // and the old file kept.
        fitxer(desti, "a.txt", "vell");
        h.escolta("Arxius", "compartit");
        h.intent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(font("/1", "a.txt", "text/plain", "nou"), font("/2", "b.txt", "text/plain", "bé")))));
        assertEquals(2, h.esdeveniments.get(0).getJSONObject("dades").getInt("n"));
        JSONArray c = ok("compartits").getJSONArray("arxius");
        assertEquals(2, c.length());
        assertEquals("a.txt", c.getJSONObject(0).getString("nom"));
        // A size of 3 comes from the SIZE column that font fills with the length of "nou".
        assertEquals(3, c.getJSONObject(0).getLong("mida"));
        JSONObject r = ok("desaCompartits", "desti", desti.getPath());
        assertFalse(r.getBoolean("cancelat"));
        assertEquals(2, r.getJSONArray("camins").length());
        assertEquals("vell", llegeix(new File(desti, "a.txt")));
        assertEquals("nou", llegeix(new File(desti, "a (2).txt")));
        assertEquals("bé", llegeix(new File(desti, "b.txt")));
        assertEquals(0, ok("compartits").getJSONArray("arxius").length());
        // A text share has no stream, so its entry carries "text" instead. desaCompartits then
        // writes that text to the file named by nomText.
        h.intent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hola"));
        assertEquals(1, h.esdeveniments.get(1).getJSONObject("dades").getInt("n"));
        assertEquals("hola", ok("compartits").getJSONArray("arxius").getJSONObject(0).getString("text"));
        ok("desaCompartits", "desti", desti.getPath(), "nomText", "n.txt");
        assertEquals("hola", llegeix(new File(desti, "n.txt")));
        h.intent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "adeu"));
        // descartaCompartits empties the queue without writing anything.
        ok("descartaCompartits");
        assertEquals(0, ok("compartits").getJSONArray("arxius").length());
    }

    /**
     * Covers how received shares are named, and checks that TriaActivity ignores shares.
     */
    @Test
    public void intentsINomsRebuts() throws Exception {
        Uri u = font("/f/1", "Foto", "image/jpeg", "x");
        // A share in the launching intent is still taken in. The activity's intent must then read
        // ACTION_MAIN.
        inicia(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, u).putExtra(Intent.EXTRA_TEXT, "text"), null);
        assertEquals(Intent.ACTION_MAIN, h.activitat.getIntent().getAction());
        JSONArray c = ok("compartits").getJSONArray("arxius");
        assertEquals(1, c.length());
        // The provider's name "Foto" with type image/jpeg becomes "Foto.jpg".
        assertEquals("Foto.jpg", c.getJSONObject(0).getString("nom"));
        // Three naming cases follow. A URI the provider does not know falls back to its last path
        // segment, "informe.pdf", with size -1. A URI with no path gets "arxiu". A display name
        // containing "/" has it replaced, so "a/b.txt" becomes "a_b.txt".
        h.intent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.parse("content://font/docs/informe.pdf"), Uri.parse("content://font"),
                        font("/f/2", "a/b.txt", null, null)))));
        c = ok("compartits").getJSONArray("arxius");
        List<String> noms = new ArrayList<>();
        for (int k = 0; k < c.length(); k++) noms.add(c.getJSONObject(k).getString("nom"));
        assertEquals(Arrays.asList("informe.pdf", "arxiu", "a_b.txt"), noms);
        assertEquals(-1, c.getJSONObject(0).getLong("mida"));

        // While acting as a picker, a SEND intent fires no Arxius.compartit event and adds nothing
        // to the queue.
        inicia(TriaActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), null);
        h.escolta("Arxius", "compartit");
        h.intent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, u));
        assertEquals(0, h.esdeveniments.size());
        assertEquals(0, ok("compartits").getJSONArray("arxius").length());
    }

    /**
     * Checks the error codes for refused calls, and that a refused retornaTriats leaves the picker
     * running.
     */
    @Test
    public void refusos() throws Exception {
        inicia(TriaActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), null);
        File a = fitxer(arrel, "a.txt", "a");
        // The only path is a directory, so nothing can be shared and the code is BUIT.
        assertEquals("BUIT", error("comparteix", "camins", Arrays.asList(arrel.getPath())));
        // A package registered with the last flag false must make obreApp fail with CAP_APP.
        h.instalaApp("org.servei", "Servei", "1", 1, null, null, false, false);
        assertEquals("CAP_APP", error("obreApp", "paquet", "org.servei"));
        // With this setting, Robolectric makes startActivity throw when no activity resolves the
        // intent. A targeted "obre" must then turn that failure into CAP_APP.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("CAP_APP", error("obre", "cami", a.getPath(), "paquet", "org.servei"));
        // A missing file makes the whole call fail with NO_LLEGIBLE, and the activity does not
        // finish.
        assertEquals("NO_LLEGIBLE", error("retornaTriats", "camins", Arrays.asList(arrel.getPath(), arrel + "/no.txt")));
        assertFalse(h.activitat.isFinishing());
        // The directory is skipped and one file is left. That file becomes the result data, and no
        // ClipData is added.
        ok("retornaTriats", "camins", Arrays.asList(arrel.getPath(), a.getPath()));
        acaba();
        Intent i = shadowOf(h.activitat).getResultIntent();
        assertEquals(fp(a), i.getData());
        assertNull(i.getClipData());
    }
}
