/*
 * Lists and extracts RAR and 7Z archives through 7-Zip-JBinding, returning listings as Capacitor
 * JSObjects and reporting failures as Comprimits.Err codes. disponible() loads the native library
 * once and caches the outcome. Both llista and extreu open the archive through obre, using an
 * Obrir callback whose demanada flag records whether a password was requested; that flag decides
 * between the CONTRASENYA, CONTRASENYA_MALA and ZIP errors. During extraction, Extraccio writes
 * each entry beneath a canonical destination base, reports throttled progress, deletes entries
 * that fail and stores the first bad result in a one-element array that extreu checks once extract
 * returns.
 */
package cat.xoriguer.arxius;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

/**
 * Accés a RAR i 7Z via 7-Zip-JBinding (net.sf.sevenzipjbinding).
 *
 * La biblioteca és opcional: si no carrega al sistema, tot és no
 * disponible.
 */
final class Rar7z {

    private Rar7z() {}

    /**
     * Three states: null means initialisation has not been tried yet, and TRUE or FALSE is the
     * cached outcome. Only the synchronized disponible() reads or writes it.
     */
    private static Boolean disponible;

    /**
     * Native initialisation is tried only once. Any Throwable, linkage errors included, stores
     * FALSE for good, so later calls never retry.
     */
    static synchronized boolean disponible() {
        if (disponible == null) {
            try {
                SevenZip.initSevenZipFromPlatformJAR();
                disponible = Boolean.TRUE;
            } catch (Throwable t) {
                disponible = Boolean.FALSE;
            }
        }
        return disponible;
    }

    // --- Obertura amb contrasenya. Detecta quan falta i quan és errònia ---

    private static final class Obrir implements IArchiveOpenCallback, ICryptoGetTextPassword {
        private final String pw;
        /**
         * Set when the library asks for a password while opening, which happens for archives with
         * encrypted headers. obre and the callers read it after the open attempt.
         */
        boolean demanada = false;

        Obrir(String pw) { this.pw = pw; }

        @Override
        public String cryptoGetTextPassword() throws SevenZipException {
            demanada = true;
            // Throwing here makes openInArchive fail, and obre then maps the failure to
            // CONTRASENYA because demanada is already true.
            if (pw == null || pw.isEmpty()) throw new SevenZipException("Cal contrasenya");
            return pw;
        }

        @Override
        public void setTotal(Long files, Long bytes) {}

        @Override
        public void setCompleted(Long files, Long bytes) {}
    }

    /**
     * Opens with format autodetection (null format). A failure after a password request becomes
     * CONTRASENYA if no password was supplied and CONTRASENYA_MALA otherwise. Any other failure
     * becomes ZIP, carrying the library message or "RAR" when there is none.
     */
    private static IInArchive obre(RandomAccessFile f, String pw, Obrir cb) throws Exception {
        try {
            return SevenZip.openInArchive(null, new RandomAccessFileInStream(f), cb);
        } catch (SevenZipException e) {
            // Si en obrir s'ha demanat contrasenya, l'error és de contrasenya
            if (cb.demanada) {
                throw new Comprimits.Err(pw == null || pw.isEmpty() ? "CONTRASENYA" : "CONTRASENYA_MALA",
                        "Contrasenya");
            }
            throw new Comprimits.Err("ZIP", e.getMessage() == null ? "RAR" : e.getMessage());
        }
    }

    private static String cami(IInArchive a, int idx) throws SevenZipException {
        Object v = a.getProperty(idx, PropID.PATH);
        // An entry without a path is named "arxiu" plus its index, so entry 3 becomes "arxiu3".
        // Backslashes turn into slashes so paths stay uniform.
        return v == null ? "arxiu" + idx : String.valueOf(v).replace('\\', '/');
    }

    private static boolean carpeta(IInArchive a, int idx) throws SevenZipException {
        return Boolean.TRUE.equals(a.getProperty(idx, PropID.IS_FOLDER));
    }

    private static long mida(IInArchive a, int idx) throws SevenZipException {
        Object v = a.getProperty(idx, PropID.SIZE);
        // Returns -1 when the size is unknown or not a Long.
        return v instanceof Long ? (Long) v : -1L;
    }

    private static long data(IInArchive a, int idx) throws SevenZipException {
        Object v = a.getProperty(idx, PropID.LAST_MODIFICATION_TIME);
        // Returns 0 when there is no timestamp, and setOperationResult then leaves the file's
        // modification time unchanged.
        return v instanceof Date ? ((Date) v).getTime() : 0L;
    }

    private static boolean xifrat(IInArchive a, int idx) throws SevenZipException {
        return Boolean.TRUE.equals(a.getProperty(idx, PropID.ENCRYPTED));
    }

    /**
     * Opens without a password. If the headers are encrypted, it returns an empty listing with
     * xifrat true and total 0. Otherwise it describes at most 5000 entries, while total still
     * gives the real count. tipus is "rar" and comp is 0 for every archive.
     */
    static JSObject llista(File ar) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(ar, "r")) {
            Obrir cb = new Obrir(null);
            IInArchive a;
            try {
                a = obre(f, null, cb);
            } catch (Comprimits.Err e) {
                if ("CONTRASENYA".equals(e.code)) {
                    JSObject r = new JSObject();
                    r.put("entrades", new JSArray());
                    r.put("total", 0);
                    r.put("xifrat", true);
                    r.put("tipus", "rar");
                    return r;
                }
                throw e;
            }
            try {
                JSArray entrades = new JSArray();
                boolean xifrat = cb.demanada;
                int total = a.getNumberOfItems();
                for (int i = 0; i < total; i++) {
                    if (xifrat(a, i)) xifrat = true;
                    // Entries past 5000 are skipped only after their encryption flag has been
                    // read, so xifrat covers the whole archive.
                    if (i >= 5000) continue;
                    JSObject o = new JSObject();
                    o.put("nom", cami(a, i));
                    o.put("dir", carpeta(a, i));
                    o.put("mida", mida(a, i));
                    o.put("comp", 0);
                    o.put("mod", data(a, i));
                    entrades.put(o);
                }
                JSObject r = new JSObject();
                r.put("entrades", entrades);
                r.put("total", total);
                r.put("xifrat", xifrat);
                r.put("tipus", "rar");
                return r;
            } finally {
                a.close();
            }
        }
    }

    // --- Extracció ---

    private static final class Extraccio implements IArchiveExtractCallback, ICryptoGetTextPassword {
        private final IInArchive arxiu;
        private final File desti;
        private final String base;          // camí canònic de destí amb separador final
        private final String pw;
        private final Comprimits.Progres progres;
        private final List<String> tocats;
        /**
         * One-element arrays shared with extreu, which reads the total, the progress and the first
         * failure after extract returns.
         */
        private final long[] total, fet;
        private final String[] dolenta;

        private OutputStream out;
        private File actual;
        private long modActual;
        /**
         * Time of the last progress report, used to throttle setCompleted.
         */
        private long darrer = 0;

        Extraccio(IInArchive arxiu, File desti, String base, String pw,
                  Comprimits.Progres progres, List<String> tocats,
                  long[] total, long[] fet, String[] dolenta) {
            this.arxiu = arxiu;
            this.desti = desti;
            this.base = base;
            this.pw = pw;
            this.progres = progres;
            this.tocats = tocats;
            this.total = total;
            this.fet = fet;
            this.dolenta = dolenta;
        }

        @Override
        public String cryptoGetTextPassword() {
            // Gives an empty string when there is no password. extreu has already refused
            // encrypted archives that come without one.
            return pw == null ? "" : pw;
        }

        @Override
        public void setTotal(long bytes) { total[0] = bytes; }

        @Override
        public void setCompleted(long bytes) {
            fet[0] = bytes;
            long ara = System.currentTimeMillis();
            // Reports progress at most once every 150 ms. With darrer at 1000, a call at 1100 is
            // skipped and a call at 1151 reports.
            if (ara - darrer > 150) {
                progres.p(bytes, total[0], actual != null ? actual.getName() : "");
                darrer = ara;
            }
        }

        @Override
        public ISequentialOutStream getStream(int idx, ExtractAskMode mode) throws SevenZipException {
            // Closes any stream still open from the previous entry before handling this one.
            tanca();
            // Returning null makes the library skip the entry. This covers test or skip modes and
            // cancellation.
            if (mode != ExtractAskMode.EXTRACT || progres.cancelat()) return null;
            try {
                File f = new File(desti, cami(arxiu, idx));
                // The canonical path must start with base, which ends in a separator. An entry
                // such as "../x", or one that resolves to a sibling such as "desti2", is skipped.
                if (!f.getCanonicalPath().startsWith(base)) return null; // ruta sospitosa
                // Directory entries only create the folder and return no stream.
                if (carpeta(arxiu, idx)) { f.mkdirs(); return null; }
                File pare = f.getParentFile();
                if (pare != null) pare.mkdirs();
                actual = f;
                modActual = data(arxiu, idx);
                out = new BufferedOutputStream(new FileOutputStream(f));
                // Writes each chunk to out. Throwing on cancellation aborts extract, and extreu's
                // catch then deletes the partial file.
                return data -> {
                    if (progres.cancelat()) throw new SevenZipException("Cancel·lat");
                    try {
                        out.write(data);
                    } catch (IOException e) {
                        throw new SevenZipException(e.getMessage());
                    }
                    return data.length;
                };
            } catch (IOException e) {
                throw new SevenZipException(e.getMessage());
            }
        }

        @Override
        public void prepareOperation(ExtractAskMode mode) {}

        @Override
        public void setOperationResult(ExtractOperationResult resultat) {
            // actual is captured first because tanca clears it.
            File f = actual;
            tanca();
            if (f != null) {
                if (resultat != ExtractOperationResult.OK) {
                    f.delete();
                    // Keeps only the first failing result. extreu turns it into an error once
                    // extraction ends.
                    if (dolenta[0] == null) dolenta[0] = String.valueOf(resultat);
                } else {
                    if (modActual > 0) f.setLastModified(modActual);
                    // Records at most 3000 successfully written paths.
                    if (tocats.size() < 3000) tocats.add(f.getAbsolutePath());
                }
            }
        }

        /**
         * Also clears actual, so the next progress report or result does not refer to a finished
         * file.
         */
        private void tanca() {
            if (out != null) {
                try { out.close(); } catch (IOException ignorat) {}
                out = null;
            }
            actual = null;
        }
    }

    /**
     * Needs a password when headers or any entry are encrypted. After extracting every entry, it
     * maps failures to CONTRASENYA_MALA for encrypted archives and to ZIP otherwise. A
     * cancellation returns without an error.
     */
    static void extreu(File ar, File desti, String pw, Comprimits.Progres progres, List<String> tocats)
            throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(ar, "r")) {
            Obrir cbObrir = new Obrir(pw);
            IInArchive a = obre(f, pw, cbObrir);
            try {
                int total = a.getNumberOfItems();
                boolean algunXifrat = cbObrir.demanada;
                // The scan stops at the first encrypted entry, because one is enough to require a
                // password.
                for (int i = 0; i < total && !algunXifrat; i++) {
                    if (xifrat(a, i)) algunXifrat = true;
                }
                if (algunXifrat && (pw == null || pw.isEmpty())) {
                    throw new Comprimits.Err("CONTRASENYA", "Cal contrasenya");
                }
                // The trailing separator makes the prefix test in getStream match whole directory
                // names only.
                String base = desti.getCanonicalPath() + File.separator;
                long[] totalB = {0}, fetB = {0};
                String[] dolenta = {null};
                Extraccio cb = new Extraccio(a, desti, base, pw, progres, tocats, totalB, fetB, dolenta);
                try {
                    // A null index array means all items, and false selects real extraction rather
                    // than test mode.
                    a.extract(null, false, cb);
                } catch (SevenZipException e) {
                    // L'entrada a mitges es tanca i s'esborra, com a Comprimits.escriu
                    File parcial = cb.actual;
                    cb.tanca();
                    if (parcial != null) parcial.delete();
                    // When the user cancelled, the exception is expected, so it returns quietly
                    // after the cleanup.
                    if (progres.cancelat()) return;
                    if (algunXifrat) throw new Comprimits.Err("CONTRASENYA_MALA", "Contrasenya");
                    throw new Comprimits.Err("ZIP", String.valueOf(e.getMessage()));
                }
                // Per-entry failures do not throw inside extract, so they are checked here once it
                // returns.
                if (dolenta[0] != null) {
                    if (algunXifrat) throw new Comprimits.Err("CONTRASENYA_MALA", "Contrasenya incorrecta");
                    throw new Comprimits.Err("ZIP", dolenta[0]);
                }
            } finally {
                a.close();
            }
        }
    }
}
