/*
 * Tests the edge rules of the Arxius operations on top of ProvaArxius. It covers name conflicts in
 * copy and move, cancelling queued work, the trash index, symlinks in size totals, accent- and
 * case-insensitive search, cleanup groups and duplicates found by content. The long-running cases
 * use named pipes made with mkfifo. A read from such a pipe blocks until the test writes to it,
 * which holds an operation mid-way while cancela is sent. Those operations are started with envia
 * and collected with espera, and the test clears the static ArxiusPlugin.cancela flag afterwards.
 */
package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ReglesArxiusTest extends ProvaArxius {

    /**
     * One day in milliseconds, used to back-date modification times.
     */
    static final long DIA = 86_400_000L;

    /**
     * Puts origens, as a one-element array, and desti in front of the extra options. So copia(a,
     * dst, "conflicte", "salta") sends all three keys.
     */
    JSONObject copia(File origen, File desti, Object... kv) throws Exception {
        Object[] o = new Object[kv.length + 4];
        o[0] = "origens";
        o[1] = new File[]{origen};
        o[2] = "desti";
        o[3] = desti;
        System.arraycopy(kv, 0, o, 4, kv.length);
        return ok("copia", o);
    }

    /**
     * Returns the trash id of the entry named nom. It fails the test when there is no such entry,
     * so a later restore cannot act on nothing.
     */
    static String id(JSONArray l, String nom) throws Exception {
        for (int i = 0; i < l.length(); i++) {
            if (l.getJSONObject(i).getString("nom").equals(nom)) return l.getJSONObject(i).getString("id");
        }
        throw new AssertionError(nom);
    }

    static String rep(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    /**
     * salta gives 0 done and 1 skipped, leaving the target unchanged. substitueix overwrites. With
     * no policy, both files are kept and the copy is named a (2).txt. Copying into the source's
     * own folder with substitueix still makes a (2).txt instead of overwriting the file with
     * itself.
     */
    @Test
    public void copiaAmbConflictes() throws Exception {
        arrenca();
        File src = d("src");
        File a = f("src/a.txt", "nou");
        File dst = d("dst");
        File vell = f("dst/a.txt", "vell");
        JSONObject r = copia(a, dst, "conflicte", "salta");
        assertEquals(0, r.getInt("fets"));
        assertEquals(1, r.getInt("saltats"));
        assertEquals("vell", text(vell));
        assertEquals(1, copia(a, dst, "conflicte", "substitueix").getInt("fets"));
        assertEquals("nou", text(vell));
        copia(a, dst);
        assertEquals("nou", text(new File(dst, "a (2).txt")));
        copia(a, src, "conflicte", "substitueix");
        assertEquals("nou", text(a));
        assertEquals("nou", text(new File(src, "a (2).txt")));
        // noms lliures
        File foto = f("src/foto.jpg", "f");
        // The number goes before the extension: foto (2).jpg, then foto (3).jpg on the next copy.
        // A dot-file with no other dot gets it at the end, giving .bashrc (2).
        File bash = f("src/.bashrc", "b");
        ok("copia", "origens", new File[]{foto, bash}, "desti", src);
        copia(foto, src);
        assertTrue(new File(src, "foto (2).jpg").exists());
        assertTrue(new File(src, "foto (3).jpg").exists());
        assertTrue(new File(src, ".bashrc (2)").exists());
        // errors i moviments que no mouen res
        assertEquals("DINS", error("copia", "origens", new File[]{src}, "desti", d("src/sub")));
        // A folder cannot be copied into itself or into one of its subfolders (DINS). A missing
        // destination gives NO_EXISTEIX.
        assertEquals("DINS", error("copia", "origens", new File[]{src}, "desti", src));
        assertEquals("NO_EXISTEIX", error("copia", "origens", new File[]{a}, "desti", new File(arrel, "no")));
        // Moving a file into the folder it already sits in counts as skipped and leaves the file
        // untouched.
        r = copia(a, src, "mou", true);
        assertEquals(0, r.getInt("fets"));
        assertEquals(1, r.getInt("saltats"));
        assertEquals("nou", text(a));
    }

    /**
     * The copy reads from a FIFO and blocks once its partial target exists. The move and the
     * delete queue behind it and are cancelled before they start. Writing 1000 bytes and then
     * closing the writer lets the blocked read return, so the copy sees the cancel and removes its
     * partial file. None of the three jobs completes anything.
     */
    @Test
    public void copiaIMovimentCancelats() throws Exception {
        arrenca();
        File canonada = new File(arrel, "canonada");
        // mkfifo must exit with 0, so this test needs a host that has that command.
        assertEquals(0, new ProcessBuilder("mkfifo", canonada.getPath()).start().waitFor());
        File desti = d("desti");
        File parcial = new File(desti, "canonada");
        File m = f("m.txt", "m");
        File desti2 = d("desti2");
        File e = f("e.txt", "e");
        String copia, mou, esborra;
        // La còpia queda a mitges llegint la canonada; el moviment i l'esborrat esperen darrere seu
        try (RandomAccessFile w = new RandomAccessFile(canonada, "rw")) {
            copia = h.envia("Arxius", "copia", opcions("origens", new File[]{canonada}, "desti", desti));
            // Polls every 5 ms, up to 2000 times (about 10 s), until the copy has created its
            // partial target.
            for (int i = 0; !parcial.exists(); i++) {
                assertTrue(i < 2000);
                Thread.sleep(5);
            }
            mou = h.envia("Arxius", "copia", opcions("origens", new File[]{m}, "desti", desti2, "mou", true));
            esborra = h.envia("Arxius", "esborra", opcions("camins", new File[]{e}));
            ok("cancela");
            w.write(new byte[1000]);
        }
        JSONObject r = h.espera(copia).getJSONObject("data");
        JSONObject r2 = h.espera(mou).getJSONObject("data");
        JSONObject r3 = h.espera(esborra).getJSONObject("data");
        // Clears the static cancel flag so later calls in the same JVM start uncancelled.
        ArxiusPlugin.cancela = false;
        assertTrue(r.getBoolean("cancelat"));
        assertFalse(parcial.exists());
        assertTrue(r2.getBoolean("cancelat"));
        assertEquals(0, r2.getInt("fets"));
        assertEquals("m", text(m));
        assertFalse(new File(desti2, "m.txt").exists());
        assertEquals(0, r3.getInt("fets"));
        assertEquals("e", text(e));
    }

    /**
     * orig comes from the trash index even after docs is deleted. A file dropped straight into the
     * trash folder has an empty orig. Restoring b.txt where a new b.txt now exists keeps the new
     * file and restores the old one as b (2).txt. The missing docs folder is created again for
     * a.txt.
     */
    @Test
    public void papereraAmbIndex() throws Exception {
        arrenca();
        File a = f("docs/a.txt", "a");
        File b = f("b.txt", "vell");
        ok("aLaPaperera", "camins", new File[]{a, b, f("c.txt", "c"), f("e.txt", "e")});
        assertTrue(new File(arrel, "docs").delete());
        f("b.txt", "nou");
        File solt = f(".Paperera Xoriguer/solt.txt", "s");
        JSONArray l = ok("paperera").getJSONArray("arxius");
        assertEquals("a.txt,b.txt,c.txt,e.txt,solt.txt", noms(l, true));
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.getJSONObject(i);
            assertEquals(o.getString("nom").equals("solt.txt") ? "" : new File(arrel,
                    o.getString("nom").equals("a.txt") ? "docs/a.txt" : o.getString("nom")).getPath(),
                    o.getString("orig"));
        }
        ok("restaura", "camins", new File[]{new File(id(l, "a.txt")), new File(id(l, "b.txt"))});
        assertEquals("a", text(a));
        assertEquals("nou", text(b));
        assertEquals("vell", text(new File(arrel, "b (2).txt")));
        // Trashing a file that already sits in the trash folder counts as done and removes it from
        // there.
        assertEquals(1, ok("aLaPaperera", "camins", new File[]{solt}).getInt("fets"));
        assertFalse(solt.exists());
        // Given camins, buidaPaperera purges only those entries, so e.txt remains.
        ok("buidaPaperera", "camins", new File[]{new File(id(l, "c.txt"))});
        assertEquals("e.txt", noms(ok("paperera").getJSONArray("arxius"), true));
    }

    /**
     * The symlink puts paths under enllac on another file system, so trashing v.txt has to copy
     * and then delete. The folder holding a FIFO is then sent to the trash and cancelled once its
     * copy appears there. The test checks that nothing partial stays in the trash and that the
     * earlier entry can still be restored.
     */
    @Test
    public void papereraEntreUnitatsCancelada() throws Exception {
        arrenca();
        // Sota un enllaç a /dev/shm no es pot reanomenar: es copia i s'esborra
        File shm = Files.createTempDirectory(new File("/dev/shm").toPath(), "arxius").toFile();
        try {
            Files.createSymbolicLink(new File(arrel, "enllac").toPath(), shm.toPath());
            File v = f("enllac/v.txt", "v");
            ok("aLaPaperera", "camins", new File[]{v});
            assertFalse(v.exists());
            File canonada = new File(shm, "carpeta/canonada");
            canonada.getParentFile().mkdir();
            assertEquals(0, new ProcessBuilder("mkfifo", canonada.getPath()).start().waitFor());
            File paperera = new File(arrel, ".Paperera Xoriguer");
            String id;
            try (RandomAccessFile w = new RandomAccessFile(canonada, "rw")) {
                id = h.envia("Arxius", "aLaPaperera", opcions("camins", new File[]{new File(arrel, "enllac/carpeta")}));
                // Waits until the trash shows a second entry whose name does not start with a dot,
                // which means the folder copy has begun.
                for (int i = 0; paperera.list((dir, nom) -> !nom.startsWith(".")).length < 2; i++) {
                    assertTrue(i < 2000);
                    Thread.sleep(5);
                }
                ok("cancela");
                w.write(new byte[1000]);
            }
            // Cancel·lat: l'original queda al seu lloc i la paperera no en guarda res
            assertEquals(0, h.espera(id).getJSONObject("data").getInt("fets"));
            assertTrue(canonada.exists());
            JSONArray l = ok("paperera").getJSONArray("arxius");
            assertEquals("v.txt", noms(l, true));
            // La cancel·lació anterior no fa perdre el que es restaura
            assertEquals(1, ok("restaura", "camins", new File[]{new File(id(l, "v.txt"))}).getInt("fets"));
            assertEquals("v", text(v));
        } finally {
            // Removes the /dev/shm folder with rm -r, because the FIFO and the tree there lie
            // outside the TemporaryFolder rule.
            new ProcessBuilder("rm", "-r", shm.getPath()).start().waitFor();
        }
    }

    /**
     * Two symlinks to dades, one at m/enllac and one inside altra, are not followed. The total
     * stays at 10 + 5 = 15 bytes in 2 files. The 4 folders counted are dades, altra and the two
     * links, which are counted but not entered. analitza gives the link child a size of 0.
     */
    @Test
    public void midesSenseSeguirEnllacos() throws Exception {
        arrenca();
        f("m/dades/x.bin", 10);
        f("m/altra/y.bin", 5);
        File m = new File(arrel, "m");
        Files.createSymbolicLink(new File(m, "enllac").toPath(), new File(m, "dades").toPath());
        Files.createSymbolicLink(new File(m, "altra/dins").toPath(), new File(m, "dades").toPath());
        JSONObject r = ok("info", "cami", m, "total", true);
        assertEquals(15, r.getLong("mida"));
        assertEquals(2, r.getLong("nfitxers"));
        assertEquals(4, r.getLong("ncarpetes"));
        // després d'una cancel·lació, el total torna a comptar
        ok("cancela");
        assertEquals(15, ok("info", "cami", m, "total", true).getLong("mida"));
        r = ok("analitza", "cami", m);
        assertEquals(15, r.getLong("total"));
        JSONArray fills = r.getJSONArray("fills");
        assertEquals(3, fills.length());
        for (int i = 0; i < fills.length(); i++) {
            JSONObject o = fills.getJSONObject(i);
            assertEquals(o.getString("nom"), o.getString("nom").equals("dades") ? 10
                    : o.getString("nom").equals("altra") ? 5 : 0, o.getLong("mida"));
        }
        assertEquals("x.bin,y.bin", noms(r.getJSONArray("grans"), false));
    }

    /**
     * album matches Àlbum.txt and ALBUM2.jpg. Hidden names, and anything inside hidden folders,
     * appear only with ocults, where ÀLBUM finds 4 hits. max 2 cuts those 4 hits down and sets
     * mes.
     */
    @Test
    public void cercaSenseAccentsNiOcults() throws Exception {
        arrenca();
        f("Àlbum.txt", "a");
        f("fotos/ALBUM2.jpg", "b");
        f(".album_ocult", "c");
        f(".ocult/album.txt", "d");
        f("altres.txt", "e");
        JSONObject r = ok("cerca", "cami", arrel, "text", "album");
        assertEquals("ALBUM2.jpg,Àlbum.txt", noms(r.getJSONArray("arxius"), true));
        assertFalse(r.getBoolean("mes"));
        r = ok("cerca", "cami", arrel, "text", "ÀLBUM", "ocults", true);
        assertEquals(".album_ocult,ALBUM2.jpg,album.txt,Àlbum.txt", noms(r.getJSONArray("arxius"), true));
        r = ok("cerca", "cami", arrel, "text", "album", "ocults", true, "max", 2);
        assertEquals(2, r.getJSONArray("arxius").length());
        assertTrue(r.getBoolean("mes"));
    }

    @Test
    public void analitzaElsMesGrans() throws Exception {
        arrenca();
        // 62 files of 1 to 62 bytes, every even one inside a subfolder. grans keeps only the
        // largest 60, so sizes run from 62 down to 3.
        for (int i = 1; i <= 62; i++) f("g/" + (i % 2 == 0 ? "s/" : "") + "f" + i, i);
        JSONArray g = ok("analitza", "cami", arrel).getJSONArray("grans");
        assertEquals(60, g.length());
        for (int i = 0; i < 60; i++) assertEquals(62 - i, g.getJSONObject(i).getLong("mida"));
    }

    /**
     * Each threshold is tested on both sides. Screenshots over 30 days old are included (31 in, 29
     * out), downloads over 90 days old likewise (91 in, 89 out), and large files over 100 MiB (100
     * MiB + 1 in, exactly 100 MiB out). An APK whose version equals the installed one goes to
     * apk_instal, while a newer one goes to apk.
     */
    @Test
    public void netejaPerGrups() throws Exception {
        arrenca();
        // Ages are measured from now, so each pair of files sits one day either side of its
        // threshold.
        long ara = System.currentTimeMillis();
        f("WhatsApp/Media/WhatsApp Video/v.mp4", 10);
        f("WhatsApp/Media/WhatsApp Video/gran.mp4", 101L << 20);
        f("WhatsApp/Media/WhatsApp Images/i.jpg", 10);
        f("WhatsApp/Media/WhatsApp Voice Notes/n.opus", 10);
        f("Telegram/Telegram Video/t.mp4", 10);
        apk(f("Download/igual.apk", 10), "p.igual", 5, 5);
        apk(f("Download/nova.apk", 10), "p.nova", 7, 5);
        f("DCIM/Screenshots/vella.png", 1).setLastModified(ara - 31 * DIA);
        f("DCIM/Screenshots/nova.png", 1).setLastModified(ara - 29 * DIA);
        f("Download/vell.pdf", 1).setLastModified(ara - 91 * DIA);
        f("Download/recent.pdf", 1).setLastModified(ara - 89 * DIA);
        f("Musica/gran.bin", 100L * 1024 * 1024 + 1);
        f("Musica/justa.bin", 100L * 1024 * 1024);
        // Big files under Android/data and inside the app folders are not repeated in grans. An
        // empty folder under Android/data is not listed either.
        f("Android/data/p.x/gran.bin", 101L << 20);
        d("Android/data/p.x/buida");
        // Fotos counts as empty because it holds only the empty Vell. Amagat, which holds only the
        // hidden .x, is not listed, and neither is .x.
        d("Fotos/Vell");
        d("Amagat/.x");
        d("Altres/Vella");
        f("Altres/un.txt", "1");
        JSONArray g = ok("neteja").getJSONArray("grups");
        List<String> grups = new ArrayList<>();
        for (int i = 0; i < g.length(); i++) {
            grups.add(g.getJSONObject(i).getString("id") + "=" + noms(g.getJSONObject(i).getJSONArray("arxius"), true));
        }
        assertEquals("[wa_videos=gran.mp4,v.mp4, wa_imatges=i.jpg, wa_veu=n.opus, telegram=t.mp4,"
                + " apk_instal=igual.apk, apk=nova.apk, captures=vella.png, descarregues=vell.pdf,"
                + " grans=gran.bin, buides=Fotos,Vell,Vella]", grups.toString());
    }

    /**
     * Makes the package manager report paquet at version versio for the archive file. It also
     * installs the same package at version instal, which gives the cleanup two versions to
     * compare.
     */
    void apk(File f, String paquet, long versio, long instal) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = paquet;
        pi.setLongVersionCode(versio);
        shadowOf(h.activitat.getPackageManager()).setPackageArchiveInfo(f.getAbsolutePath(), pi);
        h.instalaApp(paquet, paquet, "v", instal, "/data/app/" + paquet + ".apk", null, false, false);
    }

    /**
     * With minim 10000, the 5000-byte e pair falls below the limit. c1/c2 and d1/d2 share sizes
     * but differ in content, so only b (3 copies) and a (2) form groups. The groups come as
     * asserted, b freeing 2 × 15000 = 30000 before a freeing 20000, and sobra totals 50000.
     * Lowering minim to 1000 adds the e pair.
     */
    @Test
    public void duplicatsPerContingut() throws Exception {
        arrenca();
        for (int i = 1; i <= 3; i++) f("b" + i, rep('b', 15000));
        f("a1", rep('a', 20000));
        f("s/a2", rep('a', 20000));
        f("c1", rep('c', 25000));
        f("c2", rep('d', 25000));
        String d = rep('x', 300000);
        f("d1", d);
        // Differs from d1 by one byte at offset 150000, in the middle of the file, so the
        // comparison has to reach that part of the content.
        f("d2", d.substring(0, 150000) + "y" + d.substring(150001));
        f("e1", rep('e', 5000));
        f("e2", rep('e', 5000));
        JSONObject r = ok("duplicats", "cami", arrel, "minim", 10000);
        JSONArray g = r.getJSONArray("grups");
        assertEquals(2, g.length());
        assertEquals("b1,b2,b3", noms(g.getJSONObject(0).getJSONArray("arxius"), true));
        assertEquals("a1,a2", noms(g.getJSONObject(1).getJSONArray("arxius"), true));
        assertEquals(50000, r.getLong("sobra"));
        assertEquals(3, ok("duplicats", "cami", arrel, "minim", 1000).getJSONArray("grups").length());
    }

    /**
     * max 4 cuts the text to 0123 and sets tallat, while a max equal to the length is not cut.
     * Writing text to a path that is a folder fails with ERROR, leaves its content alone, and
     * leaves no stray file in the root.
     */
    @Test
    public void textTallatIDesatSegur() throws Exception {
        arrenca();
        File t = f("t.txt", "0123456789");
        JSONObject r = ok("llegeixText", "cami", t, "max", 4);
        assertEquals("0123", r.getString("text"));
        assertTrue(r.getBoolean("tallat"));
        assertFalse(ok("llegeixText", "cami", t, "max", 10).getBoolean("tallat"));
        File x = f("carpeta/x", "x");
        assertEquals("ERROR", error("escriuText", "cami", x.getParentFile(), "text", "nou"));
        assertEquals("x", text(x));
        assertEquals("[carpeta, t.txt]", new TreeSet<>(Arrays.asList(arrel.list())).toString());
    }

    /**
     * An empty name, or one with a slash, gives NOM. The name of an existing sibling gives
     * JA_EXISTEIX. A change of case only is allowed and keeps the content.
     */
    @Test
    public void reanomenaNomsNoValids() throws Exception {
        arrenca();
        File a = f("foto.jpg", "f");
        f("altra.jpg", "a");
        assertEquals("NOM", error("reanomena", "cami", a, "nom", ""));
        assertEquals("NOM", error("reanomena", "cami", a, "nom", "x/y.jpg"));
        assertEquals("JA_EXISTEIX", error("reanomena", "cami", a, "nom", "altra.jpg"));
        assertEquals("FOTO.JPG", ok("reanomena", "cami", a, "nom", "FOTO.JPG").getString("nom"));
        assertEquals("f", text(new File(arrel, "FOTO.JPG")));
    }
}
