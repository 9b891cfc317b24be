/*
 * Tests the Caixa vault both through the Arxius bridge and by calling Caixa directly. They cover
 * PIN creation and change, and adding files, which removes the originals. They also cover listing,
 * viewing, thumbnails and taking files out with their modification time kept. Fingerprint unlock,
 * the refusal codes, locking after a long absence and detection of a changed container are covered
 * too. JSON unwrapping and file helpers come from ComprimitsTest.
 */
package cat.xoriguer.arxius;

import static cat.xoriguer.arxius.ComprimitsTest.dades;
import static cat.xoriguer.arxius.ComprimitsTest.error;
import static cat.xoriguer.arxius.ComprimitsTest.escriu;
import static cat.xoriguer.arxius.ComprimitsTest.llegeix;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.xoriguer.arxius.hoste.Hoste;
import cat.xoriguer.arxius.hoste.MagatzemClaus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaixaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Hoste h;

    /**
     * Runs once per test, since a second tmp.newFolder("intern") would fail.
     */
    Hoste arrenca() throws Exception {
        h = Hoste.arrenca(tmp.newFolder("intern"), null, MainActivity.class, null, null, null);
        return h;
    }

    /**
     * Unlike AmbHoste.crida, this does not convert Lists; callers pass JSONArray values
     * themselves.
     */
    JSONObject crida(String metode, Object... parells) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < parells.length; i += 2) o.put((String) parells[i], parells[i + 1]);
        return h.crida("Arxius", metode, o);
    }

    /** Una crida que mostra la finestra d'empremta: la persona hi posa el dit. */
    JSONObject ambDit(String metode) {
        String id = h.envia("Arxius", metode, null);
        for (int i = 0; ; i++) {
            try {
                h.empremta(true);
                return h.espera(id);
            } catch (IllegalStateException e) {
                if (i > 100) throw e;
                h.passa(50);
            }
        }
    }

    boolean oberta() throws Exception {
        return dades(crida("caixaEstat")).getBoolean("oberta");
    }

    /**
     * Progress callback that ignores every report and never cancels.
     */
    static final Caixa.Progres RES = new Caixa.Progres() {
        public void p(long b) { }
        public boolean cancelat() { return false; }
    };

    @Test
    public void caixaAmbPin() throws Exception {
        arrenca();
        // Creating the vault leaves it set up and open, with no fingerprint enabled.
        JSONObject e = dades(crida("caixaCrea", "pin", "1234"));
        assertTrue(e.getBoolean("configurada") && e.getBoolean("oberta"));
        assertFalse(e.getBoolean("empremta"));
        dades(crida("caixaTanca"));
        assertFalse(oberta());
        assertTrue(dades(crida("caixaObre", "pin", "1234")).getBoolean("oberta"));
        // The PIN is changed while the vault is open; only the new PIN opens it after closing.
        dades(crida("caixaCanviaPin", "nou", "5678"));
        dades(crida("caixaTanca"));
        assertTrue(dades(crida("caixaObre", "pin", "5678")).getBoolean("oberta"));
    }

    @Test
    public void contingutDeLaCaixa() throws Exception {
        arrenca();
        File foto = new File(tmp.getRoot(), "intern/DCIM/foto.png");
        foto.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", foto);
        byte[] png = Files.readAllBytes(foto.toPath());
        // Sets a fixed modification time so the test can check it is restored when the file is
        // taken out.
        foto.setLastModified(1_600_000_000_000L);
        File b = escriu(new File(tmp.getRoot(), "intern/b.txt"), "b");
        dades(crida("caixaCrea", "pin", "1234"));
        // Both files go in, and their originals must no longer exist.
        assertEquals(2, dades(crida("caixaAfegeix", "camins", new JSONArray().put(foto).put(b))).getInt("fets"));
        assertFalse(foto.exists() || b.exists());
        JSONArray l = dades(crida("caixaLlista")).getJSONArray("arxius");
        assertEquals(2, l.length());
        String idFoto = null, idB = null;
        for (int i = 0; i < 2; i++) {
            JSONObject o = l.getJSONObject(i);
            if (o.getString("nom").equals("foto.png")) idFoto = o.getString("id"); else idB = o.getString("id");
            // The listed size must equal the original PNG's byte count, not the container's size.
            if (o.getString("nom").equals("foto.png")) assertEquals(png.length, o.getLong("mida"));
        }
        // caixaMostra must write a decrypted copy and return its path.
        File vista = new File(dades(crida("caixaMostra", "id", idFoto)).getString("cami"));
        assertArrayEquals(png, Files.readAllBytes(vista.toPath()));
        // Asked for size 64, a 40×20 image must report a width of 40 and a data: URI.
        JSONObject m = dades(crida("caixaMiniatura", "id", idFoto, "mida", 64));
        assertEquals(40, m.getInt("w"));
        assertTrue(m.getString("src").startsWith("data:image/"));
        // Taking the photo out to its old folder must restore the same bytes and the fixed
        // modification time.
        assertEquals(1, dades(crida("caixaTreu", "ids", new JSONArray().put(idFoto),
                "desti", foto.getParent())).getInt("fets"));
        assertArrayEquals(png, Files.readAllBytes(foto.toPath()));
        assertEquals(1_600_000_000_000L, foto.lastModified());
        dades(crida("caixaEsborra", "ids", new JSONArray().put(idB)));
        assertEquals(0, dades(crida("caixaLlista")).getJSONArray("arxius").length());
    }

    @Test
    public void caixaAmbEmpremta() throws Exception {
        // ambSensor gives the host a fingerprint sensor; enabling and unlocking then go through
        // ambDit.
        arrenca().ambSensor();
        dades(crida("caixaCrea", "pin", "1234"));
        assertTrue(dades(ambDit("caixaActivaEmpremta")).getBoolean("empremta"));
        dades(crida("caixaTanca"));
        assertTrue(dades(ambDit("caixaObreEmpremta")).getBoolean("oberta"));
        assertFalse(dades(crida("caixaTreuEmpremta")).getBoolean("empremta"));
    }

    @Test
    public void refusosDeLaCaixa() throws Exception {
        arrenca().ambSensor();
        // A three-digit PIN gives PIN_CURT, while four digits are accepted.
        assertEquals("PIN_CURT", error(crida("caixaCrea", "pin", "123")));
        dades(crida("caixaCrea", "pin", "1234"));
        assertEquals("JA_EXISTEIX", error(crida("caixaCrea", "pin", "5678")));
        assertEquals("PIN_CURT", error(crida("caixaCanviaPin", "nou", "12")));
        dades(ambDit("caixaActivaEmpremta"));
        dades(crida("caixaTanca"));
        // Every method gets the same placeholder arguments, so each one reaches the closed-vault
        // check and answers TANCADA.
        JSONArray ids = new JSONArray().put("x");
        for (String m : new String[]{"caixaLlista", "caixaAfegeix", "caixaTreu", "caixaMostra",
                "caixaEsborra", "caixaCanviaPin", "caixaActivaEmpremta"}) {
            assertEquals(m, "TANCADA", error(crida(m, "ids", ids, "camins", ids, "nou", "5678")));
        }
        // caixaMiniatura does not fail while the vault is closed; it returns empty data.
        assertEquals(0, dades(crida("caixaMiniatura", "id", "x")).length());
        assertEquals("PIN_INCORRECTE", error(crida("caixaObre", "pin", "0000")));
        assertFalse(oberta());

        // Invalidating the fingerprint key must give EMPREMTA_INVALIDA and also turn the
        // fingerprint flag off.
        MagatzemClaus.invalida(Caixa.ALIES_BIO);
        assertEquals("EMPREMTA_INVALIDA", error(crida("caixaObreEmpremta")));
        assertFalse(dades(crida("caixaEstat")).getBoolean("empremta"));

        dades(crida("caixaObre", "pin", "1234"));
        // The vault is open before the loop. After 1 s away it is still open. After 61 s it must
        // be locked, as the test expects for any absence of 60 000 ms or more.
        for (long fora : new long[]{1_000, 61_000}) {
            h.surt();
            h.passa(fora);
            h.torna();
            assertEquals(fora < 60_000, oberta());
        }
    }

    @Test
    public void pinIContenidor() throws Exception {
        // Uses Caixa directly on the application context, outside the bridge.
        Caixa c = new Caixa(RuntimeEnvironment.getApplication());
        c.crea("1234");
        // afegeix returns the id of the new container; index() is keyed by that id.
        String id = c.afegeix(escriu(tmp.newFile("a.txt"), "hola"), RES);
        c.canviaPin("5678");
        c.tanca();
        assertFalse(c.obre("1234") || c.oberta());
        assertTrue(c.obre("5678"));
        assertEquals("a.txt", c.index().getJSONObject(id).getString("nom"));
        File sortida = new File(tmp.getRoot(), "sortida");
        c.desxifra(id, sortida, RES);
        assertEquals("hola", llegeix(sortida));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "caixa");
        // A progress that cancels makes afegeix return null. Only the first container and index.xc
        // remain, and no partial .xc file is left.
        assertNull(c.afegeix(escriu(tmp.newFile("b.txt"), "b"), new Caixa.Progres() {
            public void p(long b) { }
            public boolean cancelat() { return true; }
        }));
        assertEquals(1, c.index().length());
        assertEquals(1, dir.list((d, n) -> n.endsWith(".xc") && !n.equals("index.xc")).length);

        // Flips the lowest bit of byte 17 of the container. desxifra must then throw IOException
        // and leave no output file behind.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, id + ".xc"), "rw")) {
            f.seek(17);
            int x = f.read();
            f.seek(17);
            f.write(x ^ 1);
        }
        File malmes = new File(tmp.getRoot(), "malmes");
        try {
            c.desxifra(id, malmes, RES);
            fail();
        } catch (IOException e) {
            assertFalse(malmes.exists());
        }
    }
}
