/*
 * Tests the file-sharing HTTP server in two ways. The first goes through the host bridge: it
 * starts and stops the Arxius connector's server and listens to its "servidor" events. The second
 * drives a Servidor instance directly, built with two roots, their display names, a page and a
 * key. Every request goes over a raw socket through http, and cos, noms and p cut out the body,
 * pull the listed names and build the encoded path parameter. The direct test checks the key,
 * listing order, path containment, byte ranges, upload renaming and rejection, and the exact order
 * of reported events.
 */
package cat.xoriguer.arxius;

import static cat.xoriguer.arxius.ComprimitsTest.dades;
import static cat.xoriguer.arxius.ComprimitsTest.error;
import static cat.xoriguer.arxius.ComprimitsTest.escriu;
import static cat.xoriguer.arxius.ComprimitsTest.llegeix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.xoriguer.arxius.hoste.Hoste;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Una petició a 127.0.0.1 (capçaleres i cos); torna la resposta sencera. */
    static String http(int port, String capcalera, String cos) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream o = s.getOutputStream();
            // The protocol tag is appended only when the caller hasn't written it, so a caller can
            // add its own header lines after " HTTP/1.1" (such as a Range line) and they are kept
            // as they are.
            if (!capcalera.contains(" HTTP/1.1")) capcalera += " HTTP/1.1";
            // A caller that already wrote a Length header keeps its own value, which lets a test
            // announce more bytes than it sends (10 against "abc").
            if (cos != null && !capcalera.contains("Length")) capcalera += "\r\nContent-Length: " + cos.length();
            o.write((capcalera + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (cos != null) o.write(cos.getBytes(StandardCharsets.UTF_8));
            // Half-closing the output marks the end of the request while the socket can still be
            // read; readAllBytes returns once the server closes its side.
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String p(File f) throws Exception {
        // The path is URL-encoded so that separators and spaces travel as one query value. The
        // leading "&" means it must follow an existing "?k=..." parameter.
        return "&p=" + URLEncoder.encode(f.getPath(), "UTF-8");
    }

    static String cos(String resposta) {
        // The body starts four characters after the first blank line.
        return resposta.substring(resposta.indexOf("\r\n\r\n") + 4);
    }

    static List<String> noms(String resposta) throws Exception {
        // Expects a JSON object whose "arxius" array holds entries with a "nom" string, and keeps
        // their order.
        JSONArray a = new JSONObject(cos(resposta)).getJSONArray("arxius");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("nom"));
        return l;
    }

    @Test
    public void comparteixPerLaXarxa() throws Exception {
        File arrel = tmp.newFolder("intern");
        File f = escriu(new File(arrel, "a.txt"), "hola");
        Hoste h = Hoste.arrenca(arrel, null, MainActivity.class, null, null, null);
        h.escolta("Arxius", "servidor");
        JSONObject r = h.crida("Arxius", "servidorInicia", new JSONObject()
                .put("pagina", "<p>hola</p>").put("noms", new JSONArray().put("Intern")));
        // With no address the connector is expected to answer with the error SENSE_WIFI. Otherwise
        // it must return a URL built from that ip, the port and the key query.
        String ip = Servidor.ip();
        if (ip == null) {
            assertEquals("SENSE_WIFI", error(r));
        } else {
            JSONObject d = dades(r);
            int port = d.getInt("port");
            String k = "?k=" + d.getString("clau");
            assertEquals("http://" + ip + ":" + port + "/" + k, d.getString("url"));
            // A listing without a path gives one entry per root, named by the "noms" passed at
            // start.
            assertEquals(Arrays.asList("Intern"), noms(http(port, "GET /api/llista" + k, null)));
            assertEquals("hola", cos(http(port, "GET /api/baixa" + k + p(f), null)));
            assertTrue(http(port, "PUT /api/puja" + k + p(arrel) + "&nom=b.txt", "adeu").contains("200 OK"));
            assertEquals("adeu", llegeix(new File(arrel, "b.txt")));
            // Advancing time lets the bridge deliver listener events. Exactly two are expected,
            // one download and one upload of b.txt, so the listing adds none.
            h.passa(100);
            assertEquals(2, h.esdeveniments.size());
            assertEquals("baixa", h.esdeveniments.get(0).getJSONObject("dades").getString("accio"));
            assertEquals("b.txt", h.esdeveniments.get(1).getJSONObject("dades").getString("nom"));
        }
        // The server is stopped in both branches, and the answer must report success.
        assertTrue(h.crida("Arxius", "servidorAtura", null).getBoolean("success"));
    }

    @Test
    public void servidorHttp() throws Exception {
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        File z = escriu(new File(a, "Zeta.txt"), "0123456789");
        escriu(new File(a, "alfa.txt"), "");
        escriu(new File(a, ".ocult"), "");
        new File(a, "carpeta").mkdir();
        File fora = escriu(tmp.newFile("fora.txt"), "x");
        List<String> ev = Collections.synchronizedList(new ArrayList<>());
        // Two roots with display names "Intern" and "SD". The Avisos callbacks record "type name
        // size" strings into a synchronized list, because the server's connection threads call
        // them.
        Servidor s = new Servidor(Arrays.asList(a, b), Arrays.asList("Intern", "SD"), "<p>pàgina</p>", "clau",
                new Servidor.Avisos() {
                    public void esdeveniment(String t, String nom, long mida) { ev.add(t + " " + nom + " " + mida); }
                    public void escaneja(File f) { ev.add("escaneja " + f.getName()); }
                });
        s.inicia();
        int port = s.port;
        try {
            // Each request here lacks a valid key: none, a wrong one, "x", a path put first with
            // no key, or an empty key. Every one must get 403.
            for (String c : new String[]{"GET /", "GET /?k=mala", "GET /api/llista", "GET /api/baixa?k=x" + p(z),
                    "GET /api/veure" + p(z).replace('&', '?'), "PUT /api/puja?k=" + p(a) + "&nom=n.txt"}) {
                assertTrue(c, http(port, c, null).startsWith("HTTP/1.1 403"));
            }
            assertEquals("<p>pàgina</p>", cos(http(port, "GET /?k=clau", null)));
            String r = http(port, "GET /api/llista?k=clau", null);
            assertEquals(Arrays.asList("Intern", "SD"), noms(r));
            // Each root entry carries its path in "cami", so the second entry is b.
            assertEquals(b.getPath(), new JSONObject(cos(r)).getJSONArray("arxius").getJSONObject(1).getString("cami"));
            // Expected order: the folder first, then files sorted without regard to case
            // ("alfa.txt" before "Zeta.txt"); the dot-file ".ocult" is not listed.
            assertEquals(Arrays.asList("carpeta", "alfa.txt", "Zeta.txt"), noms(http(port, "GET /api/llista?k=clau" + p(a), null)));
            // The folder that holds both roots is outside them, so with a valid key the answer is
            // 404, not 403.
            assertTrue(http(port, "GET /api/llista?k=clau" + p(tmp.getRoot()), null).startsWith("HTTP/1.1 404"));
            assertTrue(http(port, "GET /api/baixa?k=clau" + p(fora), null).startsWith("HTTP/1.1 404"));
            // A path that climbs out of root a through ".." reaches fora.txt and must also get
            // 404.
            assertTrue(http(port, "GET /api/baixa?k=clau" + p(new File(a, "../fora.txt")), null).startsWith("HTTP/1.1 404"));

            r = http(port, "GET /api/baixa?k=clau" + p(z), null);
            assertTrue(r.contains("Content-Disposition: attachment;"));
            assertEquals("0123456789", cos(r));
            // Each row gives the requested range, the expected body and the expected Content-Range
            // span for the 10-byte file. "-3" means the last three bytes (7-9), "7-" runs to the
            // end, and "5-100" is clamped to byte 9.
            String[][] rangs = {{"2-5", "2345", "2-5"}, {"-3", "789", "7-9"}, {"7-", "789", "7-9"}, {"5-100", "56789", "5-9"}};
            for (String[] rg : rangs) {
                r = http(port, "GET /api/veure?k=clau" + p(z) + " HTTP/1.1\r\nRange: bytes=" + rg[0], null);
                assertTrue(r, r.startsWith("HTTP/1.1 206") && r.contains("Content-Range: bytes " + rg[2] + "/10"));
                assertEquals(rg[1], cos(r));
            }
            r = http(port, "GET /api/veure?k=clau" + p(z) + " HTTP/1.1\r\nRange: bytes=10-", null);
            assertTrue(r.startsWith("HTTP/1.1 416") && r.contains("bytes */10"));

            // Uploading under an existing name stores the file as "Zeta (2).txt" and leaves the
            // original bytes untouched.
            r = http(port, "PUT /api/puja?k=clau" + p(a) + "&nom=Zeta.txt", "nou");
            assertEquals("Zeta (2).txt", new JSONObject(cos(r)).getString("nom"));
            assertEquals("nou", llegeix(new File(a, "Zeta (2).txt")));
            assertEquals("0123456789", llegeix(z));
            // A name holding an encoded slash, or equal to "..", is refused with 400.
            for (String nom : new String[]{"x%2Fy", ".."}) {
                assertTrue(http(port, "PUT /api/puja?k=clau" + p(a) + "&nom=" + nom, "x").startsWith("HTTP/1.1 400"));
            }
            // Only 3 of the 10 declared bytes arrive before http half-closes, so the server must
            // answer 400 and leave no file behind.
            r = http(port, "PUT /api/puja?k=clau" + p(a) + "&nom=curt.txt HTTP/1.1\r\nContent-Length: 10", "abc");
            assertTrue(r.startsWith("HTTP/1.1 400"));
            assertFalse(new File(a, "curt.txt").exists());
            // Un client que talla la connexió a mitges del cos no deixa l'arxiu
            File tallat = new File(a, "tallat.txt");
            // The socket stays open while the test polls, at most 2000 times 5 ms, until the
            // partial file appears. Linger 0 makes close send a reset, and the test then waits for
            // the server to delete the file.
            try (Socket c = new Socket("127.0.0.1", port)) {
                c.getOutputStream().write(("PUT /api/puja?k=clau" + p(a) + "&nom=tallat.txt HTTP/1.1\r\n"
                        + "Content-Length: 10\r\n\r\nabc").getBytes(StandardCharsets.UTF_8));
                for (int i = 0; !tallat.exists(); i++) {
                    assertTrue(i < 2000);
                    Thread.sleep(5);
                }
                c.setSoLinger(true, 0);
            }
            for (int i = 0; tallat.exists(); i++) {
                assertTrue(i < 2000);
                Thread.sleep(5);
            }
            // The full event list: the earlier download, then the scan notice and the upload of
            // the renamed 3-byte file. The listings, refusals and broken uploads add nothing.
            assertEquals(Arrays.asList("baixa Zeta.txt 10", "escaneja Zeta (2).txt", "puja Zeta (2).txt 3"), ev);
        } finally {
            s.atura();
        }
    }
}
