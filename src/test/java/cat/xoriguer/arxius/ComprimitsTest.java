/*
 * Tests Comprimits: archive type detection by file name, and listing and extracting zip, 7z, tar
 * and its compressed forms. It also covers single-stream gz, bz2 and xz files and stored RAR 4
 * files. Other tests cover zip and 7z passwords, entries that point outside the target folder,
 * names in a legacy charset and cancellation. The bridge methods comprimeix, llistaZip and
 * descomprimeix are tested too. Test data is built in the test itself: zip and fet write archives,
 * and rar writes a RAR byte by byte. The static JSON and file helpers are also used by CaixaTest.
 */
package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.xoriguer.arxius.hoste.Hoste;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComprimitsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // a.txt = "secret", xifrat amb la contrasenya "bona" (capçalera en clar)
    static final String SET_Z = "N3q8ryccAAQkukANEAAAAAAAAABiAAAAAAAAAE2XJxWt2x154m/1KlAOToI+2k45AQQGAAEJEAAHCwEAAiQG8QcBElMPH9Dr0tQ1xe027tVTucWuwyEhAQABAAwKBgAICgHl6KJcAAAFARkBABENAGEALgB0AHgAdAAAABQKAQAzuN0cwI3dARUGAQAggKSBAAA=";

    /**
     * Cancels once a progress report names cancelaEn and stays cancelled from then on. With null
     * no name matches, so nothing is cancelled.
     */
    static Comprimits.Progres pr(String cancelaEn) {
        return new Comprimits.Progres() {
            boolean c;
            public void p(long f, long t, String nom) { if (nom.equals(cancelaEn)) c = true; }
            public boolean cancelat() { return c; }
        };
    }

    static String llegeix(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static File escriu(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Turns an outcome into a string: null on success, the Err code for Comprimits.Err, and
     * toString for any other exception.
     */
    static String codi(Callable<?> c) {
        try {
            c.call();
            return null;
        } catch (Comprimits.Err e) {
            return e.code;
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Set of entry names, so the listing order does not matter.
     */
    static Set<String> noms(JSONObject llista) throws Exception {
        Set<String> s = new HashSet<>();
        JSONArray a = llista.getJSONArray("entrades");
        for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString("nom"));
        return s;
    }

    /**
     * Returns null when the reply has no data.
     */
    static JSONObject dades(JSONObject r) throws Exception {
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    static String error(JSONObject r) throws Exception {
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").optString("code");
    }

    /** Un ZIP amb els noms i continguts donats (parells), en el joc de caràcters donat. */
    static File zip(File f, Charset cs, String... parells) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f), cs)) {
            for (int i = 0; i < parells.length; i += 2) {
                z.putNextEntry(new ZipEntry(parells[i]));
                z.write(parells[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    /** Un RAR 4 desat sense compressió, escrit byte a byte. */
    static byte[] rar(String nom, String contingut) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Fixed 7-byte archive marker, written before any block.
        o.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        bloc(o, 0x73, 0, new byte[6]);
        byte[] n = nom.getBytes(StandardCharsets.US_ASCII), d = contingut.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(d);
        // 25 bytes hold the fixed fields before the name: 4+4+1+4+4+1+1+2+4. The two 4-byte sizes
        // are equal because the data is stored uncompressed, and the CRC is taken over that data.
        ByteBuffer b = ByteBuffer.allocate(25 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(d.length).putInt(d.length).put((byte) 2).putInt((int) crc.getValue())
                .putInt(0x50216000).put((byte) 29).put((byte) 0x30).putShort((short) n.length)
                .putInt(0x20).put(n);
        bloc(o, 0x74, 0x8000, b.array());
        // The file data follows its header block directly.
        o.write(d);
        bloc(o, 0x7B, 0x4000, new byte[0]);
        return o.toByteArray();
    }

    /**
     * Block header size is 7 plus the body: 2 CRC bytes, 1 type byte, 2 flag bytes and 2 size
     * bytes. The CRC32 covers type through body, and only its low 16 bits are written, low byte
     * first. An empty body, as in the closing block, gives size 7.
     */
    static void bloc(ByteArrayOutputStream o, int tipus, int flags, byte[] cos) {
        ByteBuffer b = ByteBuffer.allocate(5 + cos.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) tipus).putShort((short) flags).putShort((short) (7 + cos.length)).put(cos);
        CRC32 crc = new CRC32();
        crc.update(b.array());
        int c = (int) crc.getValue();
        o.write(c);
        o.write(c >> 8);
        o.write(b.array(), 0, b.capacity());
    }

    /**
     * Wraps o in the compressor for the type; zip, 7z, rar and tar return o unchanged.
     */
    static OutputStream comprimeix(String tipus, OutputStream o) throws Exception {
        switch (tipus) {
            case "tgz": case "gz": return new GzipCompressorOutputStream(o);
            case "tbz": case "bz2": return new BZip2CompressorOutputStream(o);
            case "txz": case "xz": return new XZCompressorOutputStream(o);
            default: return o;
        }
    }

    /** Un arxiu del tipus del nom amb d/a.txt = "hola" (o el flux "hola" per a gz, bz2 i xz). */
    static File fet(File f) throws Exception {
        String t = Comprimits.tipus(f);
        byte[] hola = "hola".getBytes(StandardCharsets.UTF_8);
        if (t.equals("zip")) return zip(f, StandardCharsets.UTF_8, "d/a.txt", "hola");
        // The name is written with a backslash, yet the test expects "d/a.txt" in listings, so RAR
        // separators must be turned into "/".
        if (t.equals("rar")) { Files.write(f.toPath(), rar("d\\a.txt", "hola")); return f; }
        if (t.equals("7z")) {
            try (SevenZOutputFile s = new SevenZOutputFile(f)) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName("d/a.txt");
                s.putArchiveEntry(e);
                s.write(hola);
                s.closeArchiveEntry();
            }
            return f;
        }
        try (OutputStream o = comprimeix(t, new FileOutputStream(f))) {
            // Types longer than 2 characters other than "bz2" are tar-based (tar, tgz, tbz, txz)
            // and get a d/a.txt entry. gz, xz and bz2 hold the bare stream.
            if (t.length() > 2 && !t.equals("bz2")) {
                TarArchiveOutputStream tar = new TarArchiveOutputStream(o);
                TarArchiveEntry e = new TarArchiveEntry("d/a.txt");
                // A tar entry needs its size before writing; 4 is the byte length of "hola".
                e.setSize(4);
                tar.putArchiveEntry(e);
                tar.write(hola);
                tar.closeArchiveEntry();
                // finish writes the tar end without closing o; try-with-resources closes o
                // afterwards so the compressor is flushed.
                tar.finish();
            } else {
                o.write(hola);
            }
        }
        return f;
    }

    @Test
    public void comprimeixLlistaIExtreuPerLaBridge() throws Exception {
        File arrel = tmp.newFolder("intern");
        File docs = new File(arrel, "docs");
        escriu(new File(docs, "a.txt"), "hola");
        escriu(new File(docs, "sub/b.txt"), "adeu");
        Hoste h = Hoste.arrenca(arrel, null, MainActivity.class, null, null, null);
        // Runs once without a password and once with one. Both listings must show directory
        // entries with a trailing slash, a total of 4 and the right xifrat flag.
        for (String clau : new String[]{null, "bona"}) {
            File zip = new File(arrel, clau == null ? "c.zip" : "x.zip");
            JSONObject o = new JSONObject().put("camins", new JSONArray().put(docs.getPath()))
                    .put("desti", zip.getPath());
            if (clau != null) o.put("contrasenya", clau);
            dades(h.crida("Arxius", "comprimeix", o));
            JSONObject ll = dades(h.crida("Arxius", "llistaZip", new JSONObject().put("cami", zip.getPath())));
            assertEquals(new HashSet<>(Arrays.asList("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt")), noms(ll));
            assertEquals(4, ll.getInt("total"));
            assertEquals(clau != null, ll.getBoolean("xifrat"));
            File desti = new File(arrel, "sortida" + (clau == null ? "" : "X"));
            o = new JSONObject().put("cami", zip.getPath()).put("desti", desti.getPath());
            if (clau != null) o.put("contrasenya", clau);
            assertFalse(dades(h.crida("Arxius", "descomprimeix", o)).getBoolean("cancelat"));
            assertEquals("hola", llegeix(new File(desti, "docs/a.txt")));
            assertEquals("adeu", llegeix(new File(desti, "docs/sub/b.txt")));
        }
    }

    @Test
    public void extraccioSenseFusionarNiDeixarCarpetes() throws Exception {
        File arrel = tmp.newFolder("intern");
        File zip = new File(arrel, "x.zip");
        File a = escriu(new File(arrel, "a.txt"), "hola");
        Comprimits.creaZip(Arrays.asList(a), zip, "bona", 4, pr(null));
        File desti = escriu(new File(arrel, "ja/meu.txt"), "meu").getParentFile();
        Hoste h = Hoste.arrenca(arrel, null, MainActivity.class, null, null, null);
        JSONObject o = new JSONObject().put("cami", zip.getPath()).put("desti", new File(arrel, "nova").getPath());
        // An encrypted zip with no password must fail with CONTRASENYA before the target folder is
        // created.
        assertEquals("CONTRASENYA", error(h.crida("Arxius", "descomprimeix", o)));
        assertFalse(new File(arrel, "nova").exists());
        o.put("desti", desti.getPath()).put("contrasenya", "bona");
        // An existing target is never merged into. Extraction goes to "ja (2)", and "ja" keeps
        // only meu.txt.
        assertEquals(new File(arrel, "ja (2)").getPath(), dades(h.crida("Arxius", "descomprimeix", o)).getString("cami"));
        assertEquals("hola", llegeix(new File(arrel, "ja (2)/a.txt")));
        assertEquals(1, desti.list().length);
    }

    @Test
    public void tipusPelNom() {
        // Matching ignores case (A.ZIP), and long and short compound extensions give the same
        // type.
        String[][] casos = {{"A.ZIP", "zip"}, {"a.rar", "rar"}, {"a.7z", "7z"}, {"a.tar", "tar"},
                {"a.tar.gz", "tgz"}, {"a.tgz", "tgz"}, {"a.tar.bz2", "tbz"}, {"a.tbz2", "tbz"},
                {"a.tbz", "tbz"}, {"a.tar.xz", "txz"}, {"a.txz", "txz"}, {"a.gz", "gz"},
                {"a.bz2", "bz2"}, {"a.xz", "xz"}};
        for (String[] c : casos) assertEquals(c[0], c[1], Comprimits.tipus(new File(c[0])));
        assertNull(Comprimits.tipus(new File("a.doc")));
        // An unknown type makes llista return null, while llista and extreu throw Err with code
        // "ZIP".
        assertEquals("ZIP", codi(() -> Comprimits.llista(new File("a.doc"))));
        assertEquals("ZIP", codi(() -> { Comprimits.extreu(new File("a.doc"), tmp.newFolder(), null, pr(null), new ArrayList<>()); return null; }));
    }

    @Test
    public void llistaIExtreuCadaFormat() throws Exception {
        for (String nom : new String[]{"a.zip", "a.7z", "a.tar", "a.tar.gz", "a.tbz2", "a.txz",
                "n.txt.gz", "n.txt.bz2", "n.txt.xz", "a.rar"}) {
            File f = fet(new File(tmp.getRoot(), nom));
            // Single-stream files list one entry named after the file without its compressor
            // extension, so n.txt.gz becomes n.txt.
            boolean flux = nom.startsWith("n");
            JSONObject ll = Comprimits.llista(f);
            assertEquals(nom, Set.of(flux ? "n.txt" : "d/a.txt"), noms(ll));
            assertEquals(nom, 1, ll.getInt("total"));
            File desti = new File(tmp.getRoot(), "d-" + nom);
            ArrayList<String> extrets = new ArrayList<>();
            Comprimits.extreu(f, desti, null, pr(null), extrets);
            File out = new File(desti, flux ? "n.txt" : "d/a.txt");
            assertEquals(nom, "hola", llegeix(out));
            // extrets must receive the absolute path of each file written.
            assertEquals(nom, Arrays.asList(out.getAbsolutePath()), extrets);
        }
    }

    @Test
    public void contrasenyesDeZipI7z() throws Exception {
        File zip = new File(tmp.getRoot(), "x.zip");
        Comprimits.creaZip(Arrays.asList(escriu(tmp.newFile("a.txt"), "secret")), zip, "bona", 6, pr(null));
        File sz = new File(tmp.getRoot(), "x.7z");
        Files.write(sz.toPath(), Base64.getDecoder().decode(SET_Z));
        for (File f : new File[]{zip, sz}) {
            // zip and 7z must behave the same: no password gives CONTRASENYA, a wrong one gives
            // CONTRASENYA_MALA, and the right one succeeds (null).
            String[] esperat = {"CONTRASENYA", "CONTRASENYA_MALA", null};
            String[] claus = {null, "mala", "bona"};
            for (int i = 0; i < 3; i++) {
                File desti = new File(tmp.getRoot(), f.getName() + i);
                String cl = claus[i];
                assertEquals(f + " " + cl, esperat[i], codi(() -> {
                    Comprimits.extreu(f, desti, cl, pr(null), new ArrayList<>());
                    return null;
                }));
            }
            // Index 2 is the run with the right password, so its output must hold the plain text.
            assertEquals("secret", llegeix(new File(tmp.getRoot(), f.getName() + "2/a.txt")));
        }
    }

    @Test
    public void extraccioSeguraINomsICancellacio() throws Exception {
        File dins = tmp.newFolder("dins");
        // The "../x.txt" entry must not be written outside the target, while the other entries are
        // still extracted.
        File z = zip(new File(tmp.getRoot(), "z.zip"), StandardCharsets.UTF_8, "../x.txt", "fora", "b.txt", "b");
        Comprimits.extreu(z, new File(dins, "d"), null, pr(null), new ArrayList<>());
        assertFalse(new File(dins, "x.txt").exists());
        assertEquals("b", llegeix(new File(dins, "d/b.txt")));

        // A name written in IBM437 must be listed and extracted as café.txt.
        z = zip(new File(tmp.getRoot(), "ibm.zip"), Charset.forName("IBM437"), "café.txt", "c");
        assertEquals(Set.of("café.txt"), noms(Comprimits.llista(z)));
        Comprimits.extreu(z, new File(dins, "ibm"), null, pr(null), new ArrayList<>());
        assertEquals("c", llegeix(new File(dins, "ibm/café.txt")));

        // Random bytes do not compress, so gran.bin stays large in the zip.
        byte[] gran = new byte[600_000];
        new java.util.Random(1).nextBytes(gran);
        z = new File(tmp.getRoot(), "gran.zip");
        try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
            o.putNextEntry(new ZipEntry("a.txt"));
            o.write('a');
            o.putNextEntry(new ZipEntry("gran.bin"));
            o.write(gran);
            // c.txt is empty and comes after gran.bin. Cancelling during gran.bin must stop before
            // c.txt is written.
            o.putNextEntry(new ZipEntry("c.txt"));
        }
        File desti = new File(dins, "cancel");
        ArrayList<String> extrets = new ArrayList<>();
        // a.txt must be kept, the unfinished gran.bin removed and c.txt never written, leaving one
        // path in extrets.
        Comprimits.extreu(z, desti, null, pr("gran.bin"), extrets);
        assertEquals("a", llegeix(new File(desti, "a.txt")));
        assertFalse(new File(desti, "gran.bin").exists());
        assertFalse(new File(desti, "c.txt").exists());
        assertEquals(1, extrets.size());
    }
}
