/*
 * Serves the chosen folders over a small hand-written HTTP/1.1 server. inicia binds the first free
 * port from 8090 to 8109 and starts an accept loop that hands each socket to a pool of six threads
 * running atén. atén reads the request line and headers and rejects any request whose k query
 * parameter differs from clau. It then routes by path and method to the page, a JSON listing, a
 * download, an inline view with byte ranges, or an upload. Every client path passes through
 * permes, which compares canonical paths against the roots, and transfers are reported through
 * Avisos.
 */
package cat.xoriguer.arxius;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servidor HTTP minimalista (sense dependències) per veure i compartir carpetes des del navegador.
 *
 * - Escolta al primer port lliure entre 8090 i 8109; la pàgina es demana a http://IP:PORT/?k=clau.
 * - Qualsevol petició sense la clau ?k= correcta es rebutja amb 403.
 * - Dins de les carpetes triades es pot llistar, baixar, veure i pujar.
 *
 * Les operacions es mantenen dins de les carpetes triades.
 */
final class Servidor {

    /** Avisos a l'app: esdeveniments i fitxers nous per escanejar. */
    interface Avisos {
        /**
         * Receives the event kind ("baixa", "veu" or "puja"), the file name and its full size in
         * bytes; it is called from the pool's worker threads.
         */
        void esdeveniment(String tipus, String nom, long mida);
        /**
         * Gets each completed upload for scanning; partial or failed uploads are deleted before
         * reaching it.
         */
        void escaneja(File f);
    }

    /**
     * The root at each index pairs with the display name at the same index in nomsArrels, so both
     * lists must have the same length and order.
     */
    private final List<File> arrels;
    private final List<String> nomsArrels;
    /**
     * pagina is the HTML returned for GET /; clau must arrive as the k query parameter on every
     * request.
     */
    private final String pagina, clau;
    private final Avisos avisos;

    /**
     * With six workers, at most six connections are handled at once; further accepted sockets wait
     * in the pool's queue.
     */
    private final ExecutorService fils = Executors.newFixedThreadPool(6);
    private ServerSocket ss;
    /**
     * Volatile because the accept thread reads it while atura clears it from another thread.
     */
    private volatile boolean actiu;
    /**
     * The port actually bound, readable after inicia returns.
     */
    int port;

    Servidor(List<File> arrels, List<String> nomsArrels, String pagina, String clau, Avisos avisos) {
        this.arrels = arrels;
        this.nomsArrels = nomsArrels;
        this.pagina = pagina;
        this.clau = clau;
        this.avisos = avisos;
    }

    /** IP LAN (prioritza wlan/ap/swlan). */
    static String ip() {
        // Returns the first site-local IPv4 address found on an interface named wlan*, ap* or
        // swlan* at once. Otherwise it returns the first such address from any other up,
        // non-loopback interface, or null when there is none or enumeration throws.
        try {
            String millor = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress ad : Collections.list(ni.getInetAddresses())) {
                    if (ad instanceof Inet4Address && ad.isSiteLocalAddress()) {
                        String n = ni.getName().toLowerCase(Locale.ROOT);
                        if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("swlan"))
                            return ad.getHostAddress();
                        if (millor == null) millor = ad.getHostAddress();
                    }
                }
            }
            return millor;
        } catch (Exception e) {
            return null;
        }
    }

    // ──────────────────────────────── Vida del servidor ────────────────────────────────

    void inicia() throws IOException {
        // Keeps the last bind failure so that, if all twenty ports are taken, the caller sees the
        // real cause.
        IOException darrer = null;
        for (int p = 8090; p < 8110; p++) {
            try {
                ss = new ServerSocket(p);
                port = p;
                darrer = null;
                break;
            } catch (IOException e) {
                darrer = e;
            }
        }
        if (ss == null) throw darrer != null ? darrer : new IOException("Cap port lliure");
        // actiu must be set before the loop thread starts, or its while test would exit at once.
        actiu = true;
        Thread bucle = new Thread(() -> {
            while (actiu) {
                try {
                    // accept blocks; atura closes ss, which makes accept throw, and with actiu
                    // false the loop ends. Any other accept error is ignored and the loop retries.
                    Socket c = ss.accept();
                    // Handing the socket to the pool keeps a slow client from blocking new
                    // connections.
                    fils.execute(() -> atén(c));
                } catch (IOException e) {
                    if (!actiu) break;
                }
            }
        }, "xarxius-servidor");
        bucle.start();
    }

    void atura() {
        // Clearing actiu before closing the socket lets the loop tell a shutdown from a transient
        // accept error; shutdownNow drops queued connections and interrupts running workers.
        actiu = false;
        try {
            if (ss != null) ss.close();
        } catch (IOException ignored) {
        }
        fils.shutdownNow();
    }

    // ──────────────────────────────── HTTP ────────────────────────────────

    private static String linia(InputStream in) throws IOException {
        // Reads byte by byte, drops every CR and stops at LF, so CRLF and bare LF both work. Each
        // byte becomes one char, so non-ASCII bytes are not decoded as UTF-8. Returns null only at
        // end of stream with nothing read, and throws once a line exceeds 16384 chars.
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 16384) throw new IOException("Línia massa llarga");
        }
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Splits on & and then at the first =, so a value may contain =; URLDecoder also turns + into
     * a space. Pairs without a name, or that fail to decode, are dropped, and a repeated name
     * keeps the last value. For example, "k=ab&p=%2Fsd" gives k→ab and p→/sd.
     */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i <= 0) continue;
            try {
                m.put(
                        URLDecoder.decode(par.substring(0, i), "UTF-8"),
                        URLDecoder.decode(par.substring(i + 1), "UTF-8")
                );
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    /** Valida que una ruta demanada caigui dins d'alguna de les carpetes triades. */
    private File permes(String s) throws IOException {
        // An empty p never gets here from llista, which treats it as the index.
        if (s == null || s.isEmpty()) return null;
        File f = new File(s);
        // The canonical form resolves ".", ".." and symbolic links, so root/../x is compared as
        // the folder it really names.
        String can = f.getCanonicalPath();
        for (File arrel : arrels) {
            String c = arrel.getCanonicalPath();
            // The added "/" keeps a sibling such as /sdcard/Music2 from matching the root
            // /sdcard/Music. The File built from the raw string is returned, not its canonical
            // form.
            if (can.equals(c) || can.startsWith(c + "/")) return f;
        }
        return null;
    }

    /**
     * Handles one request per connection: every reply says Connection: close, and the socket is
     * closed in finally. Any exception, such as a timeout or a bad Content-Length, is swallowed,
     * so the client just sees the connection end.
     */
    private void atén(Socket sock) {
        try (
                InputStream in = new BufferedInputStream(sock.getInputStream());
                OutputStream out = new BufferedOutputStream(sock.getOutputStream())
        ) {
            // A read waiting more than 60 seconds throws, which ends the request; this also bounds
            // how long an upload may stall between chunks.
            sock.setSoTimeout(60000);
            String ln = linia(in);
            if (ln == null) return;
            String[] p = ln.split(" ");
            // A request line with fewer than two space-separated parts closes the connection
            // without a reply.
            if (p.length < 2) return;
            String metode = p[0], desti = p[1];

            Map<String, String> cap = new HashMap<>();
            String l;
            // Header names are trimmed and lowercased, so range and content-length match any case.
            // The stream is left at the first body byte for puja.
            while ((l = linia(in)) != null && !l.isEmpty()) {
                int i = l.indexOf(':');
                if (i > 0) cap.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }

            // Only the query string is percent-decoded; the path is compared raw.
            int q = desti.indexOf('?');
            String cami = q >= 0 ? desti.substring(0, q) : desti;
            Map<String, String> qs = query(q >= 0 ? desti.substring(q + 1) : null);

            // Qualsevol petició sense la clau correcta es rebutja amb 403.
            if (!clau.equals(qs.get("k"))) {
                respon(out, 403, "text/plain; charset=utf-8",
                        "Cal l'adreça completa que mostra l'app (amb k=...).".getBytes(StandardCharsets.UTF_8));
                return;
            }

            if (cami.equals("/") && metode.equals("GET")) {
                respon(out, 200, "text/html; charset=utf-8", pagina.getBytes(StandardCharsets.UTF_8));
            } else if (cami.equals("/api/llista") && metode.equals("GET")) {
                llista(out, qs.get("p"));
            } else if (cami.equals("/api/baixa") && metode.equals("GET")) {
                baixa(out, qs.get("p"), false, null);
            } else if (cami.equals("/api/veure") && metode.equals("GET")) {
                // Only the view route passes the Range header, so downloads are always sent whole.
                baixa(out, qs.get("p"), true, cap.get("range"));
            } else if (cami.equals("/api/puja") && (metode.equals("PUT") || metode.equals("POST"))) {
                puja(in, out, qs.get("p"), qs.get("nom"), cap.get("content-length"));
            } else {
                respon(out, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        } finally {
            try {
                sock.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the whole response with an exact Content-Length; every code other than 200 gets the
     * reason phrase Error.
     */
    private void respon(OutputStream out, int codi, String tipus, byte[] cos) throws IOException {
        StringBuilder h = new StringBuilder()
                .append("HTTP/1.1 ").append(codi).append(codi == 200 ? " OK" : " Error").append("\r\n")
                .append("Content-Type: ").append(tipus).append("\r\n")
                .append("Content-Length: ").append(cos.length).append("\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(cos);
        out.flush();
    }

    /**
     * Replies with JSON {cami, pare, arxius}. Entries in a real folder carry nom, cami, dir, mida
     * and mod; index entries carry only nom, cami and dir.
     */
    private void llista(OutputStream out, String dir) throws Exception {
        JSONObject r = new JSONObject();
        JSONArray a = new JSONArray();

        // With no p, the listing is the roots themselves, and the client sends back their absolute
        // paths as p.
        if (dir == null || dir.isEmpty()) {
            // Nivell 0 (índex): nomes les carpetes triades, noms curts.
            for (int i = 0; i < arrels.size(); i++) {
                JSONObject o = new JSONObject();
                o.put("nom", nomsArrels.get(i));
                o.put("cami", arrels.get(i).getAbsolutePath());
                o.put("dir", true);
                a.put(o);
            }
            r.put("cami", "");
            r.put("arxius", a);
            respon(out, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }

        File f = permes(dir);
        if (f == null || !f.isDirectory()) {
            respon(out, 404, "text/plain", "No".getBytes(StandardCharsets.UTF_8));
            return;
        }

        // listFiles gives null when the folder can't be read, which yields an empty list; names
        // starting with a dot are hidden.
        File[] fills = f.listFiles();
        List<File> llistaF = new ArrayList<>();
        if (fills != null) for (File x : fills) if (!x.getName().startsWith(".")) llistaF.add(x);
        // Folders come first, then names compare case-insensitively; for example, [b.txt, Docs,
        // a.txt] with Docs a folder sorts to [Docs, a.txt, b.txt].
        llistaF.sort((x, y) -> {
            if (x.isDirectory() != y.isDirectory()) return x.isDirectory() ? -1 : 1;
            return x.getName().compareToIgnoreCase(y.getName());
        });

        for (File x : llistaF) {
            JSONObject o = new JSONObject();
            o.put("nom", x.getName());
            o.put("cami", x.getAbsolutePath());
            o.put("dir", x.isDirectory());
            o.put("mida", x.isDirectory() ? 0 : x.length());
            o.put("mod", x.lastModified());
            a.put(o);
        }
        r.put("cami", f.getAbsolutePath());
        // En una carpeta triada el pare és "".
        boolean aArrel = false;
        // Uses absolute rather than canonical paths, so the match holds when the client sends a
        // root's path exactly as the index listed it.
        for (File arrel : arrels) if (arrel.getAbsolutePath().equals(f.getAbsolutePath())) aArrel = true;
        // An empty pare sends the client back to the index; any other parent path is rechecked by
        // permes when requested.
        r.put("pare", aArrel ? "" : f.getParent());
        r.put("arxius", a);
        respon(out, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean potExecutar(String tipus) {
        String t = tipus.toLowerCase(Locale.ROOT);
        // Substring tests: text/html, image/svg+xml, application/xhtml+xml and
        // application/javascript all match.
        return t.contains("html") || t.contains("xml") || t.contains("svg") || t.contains("javascript");
    }

    private static String mime(String nom) {
        // A name with no dot or an unknown extension gives application/octet-stream.
        int i = nom.lastIndexOf('.');
        String ext = i < 0 ? "" : nom.substring(i + 1).toLowerCase(Locale.ROOT);
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return t != null ? t : "application/octet-stream";
    }

    /**
     * Envia un fitxer. Amb rang=false sempre baixa sencer. Amb rang=true (per al visor) suporta HTTP
     * Range i l'envia inline amb el seu tipus MIME.
     */
    private void baixa(OutputStream out, String path, boolean rang, String rangDemanat) throws IOException {
        File f = permes(path);
        if (f == null || !f.isFile()) {
            respon(out, 404, "text/plain", "No".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long mida = f.length();
        // The bounds are inclusive, so for an empty file a is -1 and len becomes 0.
        long de = 0, a = mida - 1;
        boolean parcial = false;
        if (rang && rangDemanat != null && rangDemanat.startsWith("bytes=")) {
            try {
                // Only the first range of a comma-separated list is served.
                String r = rangDemanat.substring(6).split(",")[0].trim();
                String[] prt = r.split("-", -1);
                if (prt[0].isEmpty()) {
                    // Suffix form: with mida 1000, bytes=-200 gives de 800 and a 999, and a suffix
                    // larger than the file starts at 0.
                    long sufix = Long.parseLong(prt[1]);
                    de = Math.max(0, mida - sufix);
                    a = mida - 1;
                } else {
                    // With mida 1000, bytes=500- and bytes=500-5000 both give 500..999, because
                    // the end is clipped to the last byte.
                    de = Long.parseLong(prt[0]);
                    a = prt.length > 1 && !prt[1].isEmpty() ? Math.min(mida - 1, Long.parseLong(prt[1])) : mida - 1;
                }
                // A start past the end gives 416 with the total size; for example, bytes=1000- on
                // a 1000-byte file has de 1000 > a 999.
                if (de > a || de >= mida) {
                    String err = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + mida + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(err.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    return;
                }
                parcial = true;
            } catch (Exception ignored) {
                // An unparseable range such as bytes=abc falls back to a full 200 response.
                de = 0;
                a = mida - 1;
                parcial = false;
            }
        }
        long len = a - de + 1;
        // The quoted name replaces non-printable-ASCII chars and quotes with _, while filename*
        // keeps the real UTF-8 name. URLEncoder writes spaces as +, so they become %20.
        String nomAscii = f.getName().replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "_");
        String nomStar = URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");

        // Downloads always use octet-stream with attachment; only the view route sends the real
        // type inline.
        String tipus = rang ? mime(f.getName()) : "application/octet-stream";
        StringBuilder h = new StringBuilder(parcial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                .append("Content-Type: ").append(tipus).append("\r\n")
                .append("Content-Length: ").append(len).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("X-Content-Type-Options: nosniff\r\n");
        // Els documents que poden executar codi es mostren aïllats de l'origen del servidor.
        if (rang && potExecutar(tipus)) h.append("Content-Security-Policy: sandbox\r\n");
        // Uses the inclusive bounds, for example bytes 800-999/1000.
        if (parcial) h.append("Content-Range: bytes ").append(de).append('-').append(a).append('/').append(mida).append("\r\n");
        h.append("Content-Disposition: ").append(rang ? "inline" : "attachment").append("; filename=\"")
                .append(nomAscii).append("\"; filename*=UTF-8''").append(nomStar).append("\r\n")
                .append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));

        // Seeks to de and copies at most len bytes in 256 KiB chunks, stopping early at end of
        // file.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(de);
            byte[] buf = new byte[256 * 1024];
            long restants = len;
            while (restants > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, restants));
                if (n < 0) break;
                out.write(buf, 0, n);
                restants -= n;
            }
        }
        out.flush();
        // Events fire only after the body is written; an exception while writing skips them.
        if (!rang) {
            avisos.esdeveniment("baixa", f.getName(), mida);
        } else if (!parcial || de == 0) {
            // Un senyal per reproducció/visualització (no un per cada tram d'un vídeo).
            avisos.esdeveniment("veu", f.getName(), mida);
        }
    }

    private void puja(InputStream in, OutputStream out, String dir, String nom, String len) throws IOException {
        File d = permes(dir);
        // A non-numeric length later makes parseLong throw, which ends the connection without a
        // reply.
        if (d == null || !d.isDirectory() || nom == null || nom.isEmpty() || nom.contains("/") || nom.equals("..") || len == null) {
            respon(out, 400, "text/plain", "No".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long mida = Long.parseLong(len);
        File dest = new File(d, nom);
        // An existing name is never overwritten: a counter starting at 2 goes before the last dot,
        // so photo.jpg becomes photo (2).jpg, then photo (3).jpg. .bashrc has its dot at 0, so it
        // becomes .bashrc (2).
        if (dest.exists()) {
            int i = nom.lastIndexOf('.');
            String base = i > 0 ? nom.substring(0, i) : nom;
            String ext = i > 0 ? nom.substring(i) : "";
            int n = 2;
            while (dest.exists()) dest = new File(d, base + " (" + n++ + ")" + ext);
        }
        long rebut = 0;
        try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(dest))) {
            byte[] buf = new byte[256 * 1024];
            while (rebut < mida) {
                // Reads exactly the announced length from the same buffered stream that held the
                // headers, so body bytes already buffered there are kept.
                int n = in.read(buf, 0, (int) Math.min(buf.length, mida - rebut));
                if (n < 0) break;
                fos.write(buf, 0, n);
                rebut += n;
            }
        } catch (IOException e) {
            // Un client que s'encalla (temps esgotat) o talla la connexió no deixa l'arxiu a mitges
            dest.delete();
            throw e;
        }
        // A client that closes early leaves rebut short, so the partial file is deleted.
        if (rebut < mida) {
            dest.delete();
            respon(out, 400, "text/plain", "Incomplet".getBytes(StandardCharsets.UTF_8));
            return;
        }
        avisos.escaneja(dest);
        avisos.esdeveniment("puja", dest.getName(), mida);
        // The reply carries the final name, which differs from nom after renaming.
        respon(out, 200, "application/json",
                ("{\"nom\":" + JSONObject.quote(dest.getName()) + "}").getBytes(StandardCharsets.UTF_8));
    }
}
