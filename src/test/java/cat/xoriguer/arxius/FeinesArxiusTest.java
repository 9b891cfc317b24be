/*
 * Runs each file operation of the Arxius plugin through a Robolectric host and checks the results.
 * ProvaArxius does the shared work: it starts a Hoste over a temporary internal folder, turns
 * alternating key and value arguments into JSON options, and checks the success flag of every
 * call, returning either its data or its error code. FeinesArxiusTest builds small file trees
 * under that root and asserts on what comes back. Every test must start the host, through arrenca
 * or by hand, before any call, because the helpers read the shared root and host fields.
 */
package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import cat.xoriguer.arxius.hoste.Hoste;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

// Les proves de les feines i de les regles comparteixen l'arrencada i les crides
abstract class ProvaArxius {

    /**
     * A fresh temporary folder for each test, deleted afterwards, so file trees never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Hoste h;
    /**
     * Canonical root of internal storage; the helpers f and d resolve every relative path against
     * it.
     */
    File arrel;

    /**
     * Starts the host with internal storage only, so there is no second unit. getCanonicalFile
     * puts the root in the same resolved form the plugin reports, so path comparisons match.
     */
    void arrenca() throws Exception {
        arrel = tmp.newFolder("intern").getCanonicalFile();
        h = Hoste.arrenca(arrel, null, MainActivity.class, null, null, null);
    }

    /**
     * Reads kv as alternating key and value. A File becomes its path string and a File[] becomes a
     * JSONArray of paths, so opcions("cami", f) gives {"cami": f.getPath()}. An odd-length kv
     * throws on its last key.
     */
    static JSONObject opcions(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof File) v = ((File) v).getPath();
            if (v instanceof File[]) {
                JSONArray a = new JSONArray();
                for (File f : (File[]) v) a.put(f.getPath());
                v = a;
            }
            o.put((String) kv[i], v);
        }
        return o;
    }

    /**
     * Calls a method of the Arxius plugin and fails the test, printing the whole reply, unless
     * success is true. It returns the data object, or an empty one when the reply has none, so
     * callers can chain getters safely.
     */
    JSONObject ok(String metode, Object... kv) throws Exception {
        JSONObject r = h.crida("Arxius", metode, opcions(kv));
        assertTrue(metode + " " + r, r.getBoolean("success"));
        return r.has("data") ? r.getJSONObject("data") : new JSONObject();
    }

    /**
     * The mirror of ok: it asserts that the call failed and returns the code inside the error
     * object.
     */
    String error(String metode, Object... kv) throws Exception {
        JSONObject r = h.crida("Arxius", metode, opcions(kv));
        assertFalse(metode + " " + r, r.getBoolean("success"));
        return r.getJSONObject("error").optString("code");
    }

    /**
     * Writes the text as UTF-8 under the root, creating parent folders first and overwriting any
     * existing file.
     */
    File f(String rel, String text) throws Exception {
        File f = new File(arrel, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Gives a file exactly mida bytes by setting its length, without writing any content; used
     * where only sizes matter.
     */
    File f(String rel, long mida) throws Exception {
        File f = new File(arrel, rel);
        f.getParentFile().mkdirs();
        try (RandomAccessFile ra = new RandomAccessFile(f, "rw")) {
            ra.setLength(mida);
        }
        return f;
    }

    File d(String rel) {
        File d = new File(arrel, rel);
        d.mkdirs();
        return d;
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    // Els noms d'una llista de fitxes, en ordre o ordenats
    static String noms(JSONArray a, boolean ordena) throws Exception {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) n.add(a.getJSONObject(i).getString("nom"));
        // Sorting makes a check independent of the plugin's listing order. Unsorted calls assert
        // that order itself.
        if (ordena) Collections.sort(n);
        return String.join(",", n);
    }
}

@RunWith(RobolectricTestRunner.class)
public class FeinesArxiusTest extends ProvaArxius {

    /**
     * Before the grant, demanaPermis reports concedit false and ajustos true, and it opens the
     * all-files-access settings screen for this package. After concedeix, both calls report access
     * granted, and the unchanged activity count shows that no further screen is opened.
     */
    @Test
    public void accesATotsElsArxius() throws Exception {
        arrenca();
        assertFalse(ok("estatPermis").getBoolean("concedit"));
        JSONObject r = ok("demanaPermis");
        assertFalse(r.getBoolean("concedit"));
        assertTrue(r.getBoolean("ajustos"));
        Intent i = h.activitats.get(h.activitats.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertEquals("package:" + h.activitat.getPackageName(), i.getDataString());
        h.concedeix();
        int n = h.activitats.size();
        assertTrue(ok("estatPermis").getBoolean("concedit"));
        assertTrue(ok("demanaPermis").getBoolean("concedit"));
        assertEquals(n, h.activitats.size());
    }

    /**
     * Starts with a second storage folder. The StatFs stats registered for the root give 100 total
     * blocks, 50 free and 40 available. The checks show that total is 100 × BLOCK_SIZE and lliure
     * follows the available count, 40 × BLOCK_SIZE, not the free count. The internal unit is
     * listed first.
     */
    @Test
    public void unitatsAmbEspai() throws Exception {
        arrel = tmp.newFolder("intern").getCanonicalFile();
        File sd = tmp.newFolder("sd").getCanonicalFile();
        h = Hoste.arrenca(arrel, sd, MainActivity.class, null, null, null);
        ShadowStatFs.registerStats(arrel, 100, 50, 40);
        JSONArray u = ok("unitats").getJSONArray("unitats");
        assertEquals(2, u.length());
        JSONObject i = u.getJSONObject(0);
        assertEquals(arrel.getAbsolutePath(), i.getString("cami"));
        assertTrue(i.getBoolean("interna"));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, i.getLong("total"));
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, i.getLong("lliure"));
        assertEquals(sd.getAbsolutePath(), u.getJSONObject(1).getString("cami"));
        assertFalse(u.getJSONObject(1).getBoolean("interna"));
    }

    /**
     * llista returns direct children only, a.txt and sub. The recursive info counts 5 + 3 = 8
     * bytes, 2 files and 2 folders (sub and sub/buida), so the root itself is not counted. A file
     * path given to llista fails with NO_CARPETA.
     */
    @Test
    public void navega() throws Exception {
        arrenca();
        f("a.txt", "hola!");
        f("sub/b.txt", "abc");
        d("sub/buida");
        JSONObject r = ok("llista", "cami", arrel);
        assertEquals("a.txt,sub", noms(r.getJSONArray("arxius"), true));
        assertEquals("NO_EXISTEIX", error("llista", "cami", new File(arrel, "no")));
        assertEquals("NO_CARPETA", error("llista", "cami", new File(arrel, "a.txt")));
        r = ok("info", "cami", arrel, "total", true);
        assertEquals(8, r.getLong("mida"));
        assertEquals(2, r.getLong("nfitxers"));
        assertEquals(2, r.getLong("ncarpetes"));
        assertEquals("text/plain", ok("info", "cami", new File(arrel, "a.txt")).getString("mime"));
        assertTrue(ok("existeix", "cami", new File(arrel, "sub/b.txt")).getBoolean("existeix"));
        assertFalse(ok("existeix", "cami", new File(arrel, "sub/c.txt")).getBoolean("existeix"));
    }

    /**
     * creaCarpeta creates the missing parent x along with y and fails with JA_EXISTEIX on a
     * repeat. reanomena keeps the parent, so x/y becomes x/z.
     */
    @Test
    public void creaIReanomena() throws Exception {
        arrenca();
        File c = new File(arrel, "x/y");
        assertTrue(ok("creaCarpeta", "cami", c).getBoolean("dir"));
        assertTrue(c.isDirectory());
        assertEquals("JA_EXISTEIX", error("creaCarpeta", "cami", c));
        assertEquals("z", ok("reanomena", "cami", c, "nom", "z").getString("nom"));
        assertTrue(new File(arrel, "x/z").isDirectory());
        assertFalse(c.exists());
    }

    /**
     * The second write replaces the first. The final listing of the root holds only nota.txt, so
     * saving leaves no temporary file beside it.
     */
    @Test
    public void editorDeText() throws Exception {
        arrenca();
        File t = new File(arrel, "nota.txt");
        ok("escriuText", "cami", t, "text", "Bon dia, àvia");
        ok("escriuText", "cami", t, "text", "Bona nit, àvia");
        JSONObject r = ok("llegeixText", "cami", t);
        assertEquals("Bona nit, àvia", r.getString("text"));
        assertFalse(r.getBoolean("tallat"));
        assertEquals("nota.txt", String.join(",", arrel.list()));
    }

    /**
     * Copies a file and a folder, then reads the last progress event: fet and total are byte
     * counts, 3 + 2 = 5. With mou true, the same sources land in mou and vanish from where they
     * were, the folder c included.
     */
    @Test
    public void copiaIMou() throws Exception {
        arrenca();
        File a = f("a.txt", "aaa");
        File c = f("c/d.txt", "dd");
        File desti = d("desti");
        // Subscribes to the plugin's progress events; after the copy the test reads the last one
        // recorded.
        h.escolta("Arxius", "progres");
        JSONObject r = ok("copia", "origens", new File[]{a, c.getParentFile()}, "desti", desti);
        assertEquals(2, r.getInt("fets"));
        assertEquals("aaa", text(new File(desti, "a.txt")));
        assertEquals("dd", text(new File(desti, "c/d.txt")));
        assertTrue(a.exists());
        JSONObject p = h.esdeveniments.get(h.esdeveniments.size() - 1).getJSONObject("dades");
        assertEquals("copia", p.getString("op"));
        assertEquals(5, p.getLong("fet"));
        assertEquals(5, p.getLong("total"));
        File mou = d("mou");
        r = ok("copia", "origens", new File[]{a, c.getParentFile()}, "desti", mou, "mou", true);
        assertEquals(2, r.getInt("fets"));
        assertFalse(a.exists());
        assertEquals("dd", text(new File(mou, "c/d.txt")));
        assertFalse(c.exists());
    }

    /**
     * Each trash entry keeps its original path (orig) and its size. Restoring by the entry id puts
     * a.txt back with its content. Emptying the trash then removes fotos for good, so it never
     * reappears at its old path.
     */
    @Test
    public void paperera() throws Exception {
        arrenca();
        File a = f("docs/a.txt", "aaaa");
        File b = d("fotos");
        f("fotos/b.jpg", "bb");
        assertEquals(2, ok("aLaPaperera", "camins", new File[]{a, b}).getInt("fets"));
        assertFalse(a.exists());
        assertFalse(b.exists());
        JSONArray l = ok("paperera").getJSONArray("arxius");
        assertEquals("a.txt,fotos", noms(l, true));
        // The trash listing has no fixed order, so the entry is picked by name.
        JSONObject e = l.getJSONObject(0).getString("nom").equals("a.txt")
                ? l.getJSONObject(0) : l.getJSONObject(1);
        assertEquals(a.getAbsolutePath(), e.getString("orig"));
        assertEquals(4, e.getLong("mida"));
        ok("restaura", "camins", new File[]{new File(e.getString("id"))});
        assertEquals("aaaa", text(a));
        assertEquals("fotos", noms(ok("paperera").getJSONArray("arxius"), true));
        ok("buidaPaperera");
        assertEquals(0, ok("paperera").getJSONArray("arxius").length());
        assertFalse(b.exists());
    }

    /**
     * esborra removes a whole folder tree and a single file directly, without going through the
     * trash. The nested folder a is gone along with c.txt.
     */
    @Test
    public void esborraPerSempre() throws Exception {
        arrenca();
        File a = f("a/b/c.txt", "c");
        File x = f("x.txt", "x");
        assertEquals(2, ok("esborra", "camins", new File[]{new File(arrel, "a"), x}).getInt("fets"));
        assertFalse(a.getParentFile().getParentFile().exists());
        assertFalse(x.exists());
    }

    /**
     * The query canço matches Cançó.mp3 and cançons.txt in any subfolder but not canal.jpg, so
     * matching ignores accents and case. mes false means the results were not cut short.
     */
    @Test
    public void cercaPelNom() throws Exception {
        arrenca();
        f("musica/Cançó.mp3", "m");
        f("musica/altres/cançons.txt", "t");
        f("fotos/canal.jpg", "f");
        JSONObject r = ok("cerca", "cami", arrel, "text", "canço");
        assertEquals("Cançó.mp3,cançons.txt", noms(r.getJSONArray("arxius"), true));
        assertFalse(r.getBoolean("mes"));
    }

    /**
     * Sizes roll up: folder a holds 300 + 200 = 500 bytes in 2 files, z.bin holds 100, and the
     * total is 600. grans lists files by size from largest down: x.bin (300), y.bin (200), z.bin
     * (100).
     */
    @Test
    public void analitzaLUs() throws Exception {
        arrenca();
        f("a/x.bin", 300);
        f("a/b/y.bin", 200);
        f("z.bin", 100);
        JSONObject r = ok("analitza", "cami", arrel);
        assertEquals(600, r.getLong("total"));
        assertEquals("a,z.bin", noms(r.getJSONArray("fills"), true));
        JSONArray fills = r.getJSONArray("fills");
        for (int i = 0; i < fills.length(); i++) {
            JSONObject o = fills.getJSONObject(i);
            assertEquals(o.getBoolean("dir") ? 500 : 100, o.getLong("mida"));
            assertEquals(o.getBoolean("dir") ? 2 : 1, o.getLong("nfitxers"));
        }
        assertEquals("x.bin,y.bin,z.bin", noms(r.getJSONArray("grans"), false));
    }

    /**
     * Images come newest first, b.png being modified later than a.jpg. c.jpg, inside the trash
     * folder, is left out. documents picks only the pdf.
     */
    @Test
    public void categories() throws Exception {
        arrenca();
        f("fotos/a.jpg", "a").setLastModified(1_600_000_000_000L);
        f("b.png", "b").setLastModified(1_700_000_000_000L);
        f(".Paperera Xoriguer/c.jpg", "c");
        f("docs/d.pdf", "d");
        f("e.mp3", "e");
        assertEquals("b.png,a.jpg",
                noms(ok("categoria", "tipus", "imatges").getJSONArray("arxius"), false));
        assertEquals("d.pdf", noms(ok("categoria", "tipus", "documents").getJSONArray("arxius"), false));
    }

    /**
     * The two files form a single group with n 2 and size 30 + 70 = 100. Its list has t2.pdf (70
     * bytes) before t1.mp4 (30).
     */
    @Test
    public void netejaIntelligent() throws Exception {
        arrenca();
        f("Telegram/Telegram Video/t1.mp4", 30);
        f("Telegram/Telegram Documents/t2.pdf", 70);
        JSONArray g = ok("neteja").getJSONArray("grups");
        assertEquals(1, g.length());
        JSONObject t = g.getJSONObject(0);
        assertEquals("telegram", t.getString("id"));
        assertEquals(2, t.getInt("n"));
        assertEquals(100, t.getLong("mida"));
        assertEquals("t2.pdf,t1.mp4", noms(t.getJSONArray("arxius"), false));
    }

    /**
     * u.txt and v.txt hold the same 12000 bytes. c.txt has the same size but different content and
     * is left out. The group lists the older file, v.txt, first. sobra is the 12000 bytes freed by
     * keeping one copy, and revisats counts all 3 files.
     */
    @Test
    public void duplicats() throws Exception {
        arrenca();
        // 12000 'x' characters, made by replacing each NUL of a zero-filled char array.
        String s = new String(new char[12000]).replace('\0', 'x');
        f("a/u.txt", s).setLastModified(1_700_000_000_000L);
        f("b/v.txt", s).setLastModified(1_600_000_000_000L);
        f("c.txt", s.replace('x', 'y'));
        JSONObject r = ok("duplicats", "cami", arrel);
        assertEquals(1, r.getJSONArray("grups").length());
        JSONObject g = r.getJSONArray("grups").getJSONObject(0);
        assertEquals(12000, g.getLong("mida"));
        assertEquals("v.txt,u.txt", noms(g.getJSONArray("arxius"), false));
        assertEquals(12000, r.getLong("sobra"));
        assertEquals(3, r.getInt("revisats"));
    }

    /**
     * A 400×200 PNG yields a JPEG data URL, while w and h report the source size, not the
     * thumbnail size. A text file gets an empty data object.
     */
    @Test
    public void miniaturaDUnaImatge() throws Exception {
        arrenca();
        File img = new File(arrel, "foto.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", img);
        JSONObject r = ok("miniatura", "cami", img, "mida", 160);
        assertTrue(r.getString("src").startsWith("data:image/jpeg;base64,"));
        assertEquals(400, r.getInt("w"));
        assertEquals(200, r.getInt("h"));
        assertEquals(0, ok("miniatura", "cami", f("a.txt", "a")).length());
    }
}
