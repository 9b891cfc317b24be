/*
 * Lists, extracts and creates archives, choosing a handler from the file-name suffix that tipus
 * maps to a type string. llista and extreu both switch on that type; RAR work is handed to Rar7z
 * when it reports itself available, and otherwise falls back to junrar. During extraction every
 * entry name goes through dins to resolve it under the destination. File data goes through escriu
 * and copia, which share a one-element long array of bytes written, report through a Progres
 * callback and poll it for cancellation. creaZip walks the given files recursively with afegeix
 * and copies them with the same copia loop, and failures callers must tell apart are thrown as Err
 * with a code string.
 */
package cat.xoriguer.arxius;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.github.junrar.Archive;
import com.github.junrar.exception.UnsupportedRarV5Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Llistat, extracció i creació de comprimits:
 *  - ZIP   → net.lingala.zip4j (creació amb contrasenya AES)
 *  - TAR   → commons-compress (+ gzip / bz2 / xz)
 *  - 7Z    → commons-compress (amb i sense contrasenya)
 *  - RAR   → Rar7z si està disponible; si no, junrar (sense contrasenya). RAR5 i xifrats: error amb codi.
 */
final class Comprimits {

    /**
     * Blocks instantiation; every method of the class is static.
     */
    private Comprimits() {}

    // ---------------- Tipologies ----------------

    static String tipus(File f) {
        // Compound suffixes are tested before the bare compressor ones, so "x.tar.gz" yields "tgz"
        // rather than "gz". Lower-casing with Locale.ROOT lets "A.ZIP" match; an unknown suffix
        // returns null, which llista and extreu turn into an Err with code "ZIP".
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".zip")) return "zip";
        if (n.endsWith(".rar")) return "rar";
        if (n.endsWith(".7z")) return "7z";
        if (n.endsWith(".tar")) return "tar";
        if (n.endsWith(".tar.gz") || n.endsWith(".tgz")) return "tgz";
        if (n.endsWith(".tar.bz2") || n.endsWith(".tbz2") || n.endsWith(".tbz")) return "tbz";
        if (n.endsWith(".tar.xz") || n.endsWith(".txz")) return "txz";
        if (n.endsWith(".gz")) return "gz";
        if (n.endsWith(".bz2")) return "bz2";
        if (n.endsWith(".xz")) return "xz";
        return null;
    }

    private static String senseExt(String n) {
        // Requiring i > 0 keeps a name that starts with its only dot, such as ".gz", whole instead
        // of emptying it; "notes.txt.gz" becomes "notes.txt".
        int i = n.lastIndexOf('.');
        return i > 0 ? n.substring(0, i) : n;
    }

    /**
     * comp is the compressed size, passed as 0 by the 7z and tar branches, and mod is epoch
     * milliseconds, with 0 where no date is known.
     */
    private static JSObject entrada(String nom, boolean dir, long mida, long comp, long mod) {
        JSObject j = new JSObject();
        j.put("nom", nom);
        j.put("dir", dir);
        j.put("mida", mida);
        j.put("comp", comp);
        j.put("mod", mod);
        return j;
    }

    // ---------------- Llistat ----------------

    static JSObject llista(File arxiu) throws Exception {
        String tipus = tipus(arxiu);
        if (tipus == null) throw new Err("ZIP", "Tipus no suportat");
        JSArray entrades = new JSArray();
        // total counts every entry while at most 5000 are added to entrades, so an archive with
        // 6000 entries returns 5000 objects and total 6000.
        int total = 0;
        boolean xifrat = false;

        switch (tipus) {
            case "zip": {
                try (ZipFile zf = zipAmbNoms(arxiu, null)) {
                    if (!zf.isValidZipFile()) throw new Err("ZIP", "ZIP no vàlid");
                    xifrat = zf.isEncrypted();
                    for (FileHeader fh : zf.getFileHeaders()) {
                        if (total++ < 5000) {
                            entrades.put(entrada(fh.getFileName(), fh.isDirectory(),
                                    fh.getUncompressedSize(), fh.getCompressedSize(),
                                    fh.getLastModifiedTimeEpoch()));
                        }
                    }
                }
                break;
            }
            case "rar": {
                // When Rar7z is available its result is returned as is, skipping the result object
                // assembled at the end of this method.
                if (Rar7z.disponible()) return Rar7z.llista(arxiu);
                try (Archive a = obreRar(arxiu)) {
                    xifrat = a.isEncrypted();
                    for (com.github.junrar.rarfile.FileHeader fh : a.getFileHeaders()) {
                        // The flag is set if the archive or any single entry reports encryption.
                        if (fh.isEncrypted()) xifrat = true;
                        if (total++ < 5000) {
                            entrades.put(entrada(fh.getFileName().replace('\\', '/'), fh.isDirectory(),
                                    fh.getFullUnpackSize(), fh.getFullPackSize(),
                                    fh.getMTime() != null ? fh.getMTime().getTime() : 0));
                        }
                    }
                }
                break;
            }
            case "7z": {
                // No password is supplied here, so a 7z that needs one raises
                // PasswordRequiredException; the catch below sets xifrat and the result keeps
                // whatever entries were added before it.
                try (SevenZFile sz = SevenZFile.builder().setFile(arxiu).get()) {
                    for (SevenZArchiveEntry e : sz.getEntries()) {
                        if (total++ < 5000) {
                            entrades.put(entrada(e.getName(), e.isDirectory(), e.getSize(), 0,
                                    e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0));
                        }
                    }
                } catch (PasswordRequiredException e) {
                    xifrat = true;
                }
                break;
            }
            case "tar":
            case "tgz":
            case "tbz":
            case "txz": {
                // descomprimeix wraps the buffered file stream for tgz, tbz and txz and returns it
                // unchanged for plain tar, and the whole stream is read header by header.
                try (InputStream fin = new BufferedInputStream(new FileInputStream(arxiu));
                     TarArchiveInputStream tin = new TarArchiveInputStream(descomprimeix(tipus, fin))) {
                    ArchiveEntry e;
                    while ((e = tin.getNextEntry()) != null) {
                        if (total++ < 5000) {
                            entrades.put(entrada(e.getName(), e.isDirectory(),
                                    e.getSize(), 0, e.getLastModifiedDate().getTime()));
                        }
                    }
                }
                break;
            }
            default: {
                // fitxer comprimit de flux → una sola entrada
                entrades.put(entrada(senseExt(arxiu.getName()), false, -1, arxiu.length(), arxiu.lastModified()));
                total = 1;
                break;
            }
        }

        JSObject res = new JSObject();
        res.put("entrades", entrades);
        res.put("total", total);
        res.put("xifrat", xifrat);
        res.put("tipus", tipus);
        return res;
    }

    // ---------------- Extracció ----------------

    interface Progres {
        void p(long fets, long total, String nomActual);
        boolean cancelat();
    }

    /**
     * Extracts into desti, recording up to 3000 written paths in extrets. Cancellation makes it
     * return without an exception, and a missing or wrong password is reported as Err with code
     * "CONTRASENYA" or "CONTRASENYA_MALA".
     */
    static void extreu(File arxiu, File desti, String contrasenya, Progres pr, List<String> extrets) throws Exception {
        String tipus = tipus(arxiu);
        if (tipus == null) throw new Err("ZIP", "Tipus no suportat");
        desti.mkdirs();
        // A one-element array so copia can add to the same running byte count across all entries.
        long[] fets = {0};
        // The fallback total is three times the archive size, so a 10 MB archive reports progress
        // against 30 MB until real sizes replace it.
        long total = arxiu.length() * 3; // estimació si no sabem mides reals

        switch (tipus) {
            case "zip": {
                try (ZipFile zf = zipAmbNoms(arxiu, contrasenya)) {
                    // An encrypted ZIP with no password is rejected before any file is written.
                    if (zf.isEncrypted() && (contrasenya == null || contrasenya.isEmpty()))
                        throw new Err("CONTRASENYA", "Cal contrasenya");
                    total = 0;
                    // The first pass only sums sizes for the progress total; Math.max(0, …) drops
                    // negative sizes.
                    for (FileHeader fh : zf.getFileHeaders()) total += Math.max(0, fh.getUncompressedSize());
                    for (FileHeader fh : zf.getFileHeaders()) {
                        if (pr.cancelat()) return;
                        File out = dins(desti, fh.getFileName());
                        // null from dins means the name resolves outside desti; such entries are
                        // skipped without error.
                        if (out == null) continue;
                        if (fh.isDirectory()) { out.mkdirs(); continue; }
                        try (InputStream in = zf.getInputStream(fh)) {
                            escriu(out, in, fets, total, pr, extrets, fh.getLastModifiedTimeEpoch());
                        } catch (ZipException e) {
                            // The partly written file is removed first. A wrong password is
                            // recognised by the exception type or by "password" in its message,
                            // and String.valueOf turns a null message into the text "null" so the
                            // check does not throw.
                            out.delete();
                            if (e.getType() == ZipException.Type.WRONG_PASSWORD
                                    || String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT).contains("password")) {
                                throw new Err("CONTRASENYA_MALA", "Contrasenya incorrecta");
                            }
                            throw e;
                        }
                    }
                }
                break;
            }
            case "rar": {
                if (Rar7z.disponible()) { Rar7z.extreu(arxiu, desti, contrasenya, pr, extrets); break; }
                try (Archive a = obreRar(arxiu)) {
                    // The junrar fallback cannot decrypt, so any encrypted archive or entry ends
                    // with code "RAR_XIFRAT".
                    if (a.isEncrypted()) throw new Err("RAR_XIFRAT", "RAR amb contrasenya");
                    total = 0;
                    for (com.github.junrar.rarfile.FileHeader fh : a.getFileHeaders())
                        total += Math.max(0, fh.getFullUnpackSize());
                    com.github.junrar.rarfile.FileHeader fh;
                    while ((fh = a.nextFileHeader()) != null) {
                        if (pr.cancelat()) return;
                        if (fh.isEncrypted()) throw new Err("RAR_XIFRAT", "RAR amb contrasenya");
                        File out = dins(desti, fh.getFileName());
                        if (out == null) continue;
                        if (fh.isDirectory()) { out.mkdirs(); continue; }
                        File pare = out.getParentFile();
                        // Parent folders are made here because this branch writes directly rather
                        // than through escriu.
                        if (pare != null) pare.mkdirs();
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                            a.extractFile(fh, os);
                        }
                        // Progress advances once per whole entry, not per buffer, and cancellation
                        // is checked only between entries.
                        fets[0] += fh.getFullUnpackSize();
                        pr.p(fets[0], total, out.getName());
                        if (fh.getMTime() != null) out.setLastModified(fh.getMTime().getTime());
                        if (extrets.size() < 3000) extrets.add(out.getAbsolutePath());
                    }
                }
                break;
            }
            case "7z": {
                SevenZFile.Builder b = SevenZFile.builder().setFile(arxiu);
                // An empty password counts as none, so the builder is left without one.
                if (contrasenya != null && !contrasenya.isEmpty()) b.setPassword(contrasenya.toCharArray());
                try (SevenZFile sz = b.get()) {
                    total = 0;
                    for (SevenZArchiveEntry e : sz.getEntries()) total += Math.max(0, e.getSize());
                    SevenZArchiveEntry e;
                    while ((e = sz.getNextEntry()) != null) {
                        if (pr.cancelat()) return;
                        File out = dins(desti, e.getName());
                        if (out == null) continue;
                        if (e.isDirectory()) { out.mkdirs(); continue; }
                        // Adapts the archive to an InputStream: sz.read returns the data of the
                        // entry last returned by getNextEntry. escriu never closes it, so sz stays
                        // usable for the next entry.
                        InputStream in = new InputStream() {
                            @Override public int read() throws IOException { return sz.read(); }
                            @Override public int read(byte[] buf, int off, int len) throws IOException { return sz.read(buf, off, len); }
                        };
                        escriu(out, in, fets, total, pr, extrets,
                                e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0);
                    }
                } catch (PasswordRequiredException e) {
                    // The code tells apart "no password given" from "the given password was
                    // refused".
                    throw new Err(contrasenya != null && !contrasenya.isEmpty() ? "CONTRASENYA_MALA" : "CONTRASENYA", "Contrasenya");
                } catch (IOException e) {
                    // commons-compress never names the password: a wrong one shows up as corrupt data.
                    if (contrasenya != null && !contrasenya.isEmpty()) {
                        throw new Err("CONTRASENYA_MALA", "Contrasenya incorrecta");
                    }
                    // Without a password, an IOException is rethrown unchanged.
                    throw e;
                }
                break;
            }
            case "tar":
            case "tgz":
            case "tbz":
            case "txz": {
                try (InputStream fin = new BufferedInputStream(new FileInputStream(arxiu));
                     TarArchiveInputStream tin = new TarArchiveInputStream(descomprimeix(tipus, fin))) {
                    ArchiveEntry e;
                    while ((e = tin.getNextEntry()) != null) {
                        if (pr.cancelat()) return;
                        File out = dins(desti, e.getName());
                        if (out == null) continue;
                        if (e.isDirectory()) { out.mkdirs(); continue; }
                        // tin itself serves as the entry stream, since TarArchiveInputStream
                        // limits reads to the current entry. The total passed is at least bytes
                        // done plus this entry: with an estimate of 30, 25 done and an entry of
                        // 10, the total becomes 35.
                        escriu(out, tin, fets, Math.max(total, fets[0] + e.getSize()), pr, extrets, e.getLastModifiedDate().getTime());
                    }
                }
                break;
            }
            default: {
                // fitxer de flux (gz/bz2/xz)
                File out = dins(desti, senseExt(arxiu.getName()));
                if (out == null) break;
                try (InputStream fin = new BufferedInputStream(new FileInputStream(arxiu));
                     InputStream in = descomprimeix(tipus, fin)) {
                    // No uncompressed size is known, so progress uses the three-times estimate.
                    escriu(out, in, fets, arxiu.length() * 3, pr, extrets, arxiu.lastModified());
                }
                break;
            }
        }
    }

    /**
     * Only junrar's RAR5 refusal is mapped to Err "RAR5"; other exceptions propagate as they are.
     */
    private static Archive obreRar(File f) throws Exception {
        try {
            return new Archive(f);
        } catch (UnsupportedRarV5Exception e) {
            throw new Err("RAR5", "RAR5");
        }
    }

    private static InputStream descomprimeix(String tipus, InputStream in) throws IOException {
        switch (tipus) {
            // The true flag keeps reading past the first compressed member, so concatenated
            // streams are decompressed in full.
            case "gz": case "tgz": return new GzipCompressorInputStream(in, true);
            case "bz2": case "tbz": return new BZip2CompressorInputStream(in, true);
            case "xz": case "txz": return new XZCompressorInputStream(in, true);
            // Plain "tar" falls through here and the stream is returned unwrapped.
            default: return in;
        }
    }

    /** Resol un nom d'entrada dins del directori de destí, evitant zip-slip. */
    private static File dins(File desti, String nom) throws IOException {
        // Backslashes become '/' before resolving. Canonical paths collapse ".." and links, and
        // the comparison adds a separator, so "../x" is rejected and a sibling like "/out2" cannot
        // pass for "/out". A name resolving to desti itself also returns null.
        File out = new File(desti, nom.replace('\\', '/'));
        String base = desti.getCanonicalPath() + File.separator;
        if (!out.getCanonicalPath().startsWith(base)) return null;
        return out;
    }

    /**
     * Streams in 128 KiB chunks, adding each chunk to both the shared counter and the local count
     * it returns.
     */
    private static long copia(InputStream in, OutputStream os, long[] fets, long total, String nom, Progres pr) throws IOException {
        byte[] buf = new byte[128 * 1024];
        int n;
        long copiats = 0;
        long darrer = 0;
        while ((n = in.read(buf)) > 0) {
            // Cancellation is checked after each read, so the chunk just read is discarded, not
            // written.
            if (pr.cancelat()) return copiats;
            os.write(buf, 0, n);
            fets[0] += n;
            copiats += n;
            long ara = System.currentTimeMillis();
            // Reports at most once per 150 ms; darrer starts at 0, so the first chunk always
            // reports, while the last chunks may not.
            if (ara - darrer > 150) {
                pr.p(fets[0], total, nom);
                darrer = ara;
            }
        }
        return copiats;
    }

    private static void escriu(File out, InputStream in, long[] fets, long total, Progres pr, List<String> extrets, long mod) throws IOException {
        File pare = out.getParentFile();
        if (pare != null) pare.mkdirs();
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            copia(in, os, fets, total, out.getName(), pr);
        }
        // A cancelled file is deleted and not recorded in extrets.
        if (pr.cancelat()) { out.delete(); return; }
        // A zero date leaves the file with the time it was written.
        if (mod > 0) out.setLastModified(mod);
        if (extrets.size() < 3000) extrets.add(out.getAbsolutePath());
    }

    // ---------------- Creació ZIP ----------------

    static void creaZip(List<File> fitxers, File desti, String contrasenya, long total, Progres pr) throws IOException {
        // total comes from the caller and is only passed on to the progress reports.
        boolean xifrar = contrasenya != null && !contrasenya.isEmpty();
        long[] fets = {0};
        try (ZipOutputStream zos = xifrar
                ? new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(desti)), contrasenya.toCharArray())
                : new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(desti)))) {
            for (File f : fitxers) {
                afegeix(zos, f, f.getName(), xifrar, fets, total, pr);
                // Cancellation stops the outer loop; the try block still closes the
                // ZipOutputStream.
                if (pr.cancelat()) break;
            }
        }
    }

    /**
     * Adds one file, or a folder and its contents recursively, under the path nom inside the ZIP.
     */
    private static void afegeix(ZipOutputStream zos, File f, String nom, boolean xifrar, long[] fets, long total, Progres pr) throws IOException {
        if (pr.cancelat()) return;
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(CompressionMethod.DEFLATE);
        zp.setLastModifiedFileTime(f.lastModified());
        if (f.isDirectory()) {
            // Folder entries end in "/" and carry no data, and encryption parameters are set only
            // for files.
            zp.setFileNameInZip(nom + "/");
            zos.putNextEntry(zp);
            zos.closeEntry();
            // listFiles returns null when a folder cannot be listed; the folder entry is then kept
            // with nothing under it.
            File[] fills = f.listFiles();
            if (fills != null) {
                for (File fill : fills) afegeix(zos, fill, nom + "/" + fill.getName(), xifrar, fets, total, pr);
            }
        } else {
            zp.setFileNameInZip(nom);
            if (xifrar) {
                zp.setEncryptFiles(true);
                zp.setEncryptionMethod(EncryptionMethod.AES);
                zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            }
            zos.putNextEntry(zp);
            try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                copia(in, zos, fets, total, f.getName(), pr);
            }
            zos.closeEntry();
        }
    }

    /** Obre un ZIP; si els noms surten corromputs, el reobre amb el joc de
     *  caràcters IBM437. */
    private static ZipFile zipAmbNoms(File f, String contrasenya) throws IOException {
        // Opens the archive once and checks the decoded entry names before deciding whether to
        // reopen.
        ZipFile zf = zip(f, contrasenya);
        // Repetim amb IBM437 si en algun header el nom conté el caràcter
        // de substitució U+FFFD.
        for (FileHeader fh : zf.getFileHeaders()) {
            // The first name containing the replacement character U+FFFD triggers the reopen.
            if (fh.getFileName().indexOf('\uFFFD') >= 0) {
                zf.close();
                zf = zip(f, contrasenya);
                zf.setCharset(Charset.forName("IBM437"));
                return zf;
            }
        }
        return zf;
    }

    /**
     * An empty password is treated the same as none.
     */
    private static ZipFile zip(File f, String contrasenya) {
        return contrasenya != null && !contrasenya.isEmpty()
                ? new ZipFile(f, contrasenya.toCharArray())
                : new ZipFile(f);
    }

    /**
     * code carries a short identifier such as "RAR5" or "CONTRASENYA_MALA" for callers to branch
     * on; the message is human-readable text.
     */
    static final class Err extends Exception {
        final String code;
        Err(String code, String msg) { super(msg); this.code = code; }
    }
}
