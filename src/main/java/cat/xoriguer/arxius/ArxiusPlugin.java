/*
 * Exposes file-manager operations to the web layer as a Capacitor plugin: browsing storage roots,
 * copying and moving, a per-volume trash with a JSON index, search, usage, cleanup and duplicate
 * analysis, thumbnails, sharing, picking files for other apps, an app manager, the caixa and the
 * servidor. Quick calls resolve on the calling thread. Reads and scans go to the two-thread
 * lectura pool, and thumbnails and icons go to the three-thread miniatures pool. Long mutating
 * jobs go through feinaLlarga onto the single-thread feina executor, so they run one after
 * another. Jobs report through progres and poll the static cancela flag, which each cancellable
 * method clears before it starts and the cancela method sets. Every method that creates or removes
 * files collects their paths and ends with escanejaTots, and intent data captured by load and
 * handleOnNewIntent is later read by the JS-facing methods.
 */
package cat.xoriguer.arxius;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;
import android.util.Size;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "Arxius",
        permissions = {
                @Permission(alias = "emmagatzematge", strings = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }),
                @Permission(alias = "notificacions", strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                })
        }
)
public class ArxiusPlugin extends Plugin {

    // Milliseconds in a day (24 × 60 × 60 × 1000). netejaRec multiplies it to get its age
    // thresholds of 30 and 90 days.
    private static final long DIA = 86_400_000L;
    // Name of the trash folder that carpetaPaperera creates at the root of each volume. categoria
    // excludes it from its query, netejaRec does not descend into it, and paperera and
    // buidaPaperera look for it under every root from arrels.
    private static final String PAPERERA = ".Paperera Xoriguer";

    // Treball en segon pla: res que pugui trigar no es fa al fil que crida
    private final ExecutorService feina = Executors.newSingleThreadExecutor();
    // lectura serves listings, searches, analyses, escriuText and the caixa PIN calls. Two of
    // these can run at once, and they read the same static cancela flag as whatever job is running
    // on feina.
    private final ExecutorService lectura = Executors.newFixedThreadPool(2);
    // A separate pool lets thumbnail and icon decoding run alongside listings instead of queuing
    // behind them on lectura.
    private final ExecutorService miniatures = Executors.newFixedThreadPool(3);

    // Marca de cancel·lació de la feina en curs; visible diu si l'app és en primer pla
    static volatile boolean cancela;
    // Written by handleOnStop and handleOnResume on the main thread and read on the feina thread
    // when feinaLlarga finishes a task. Like cancela, it is volatile so that the worker sees the
    // latest value.
    private static volatile boolean visible = true;

    // Executa la tasca al fil de feina amb el servei de primer pla actiu,
    // i l'atura en acabar
    private void feinaLlarga(final String nom, final Runnable tasca) {
        // feina has a single thread, so a second long job queues until the first one ends.
        // FeinaServei.inicia runs on that worker before the task. The finally block calls
        // FeinaServei.atura with the current visible and cancela values, even when the task
        // throws.
        feina.execute(() -> {
            FeinaServei.inicia(getContext(), nom);
            try {
                tasca.run();
            } finally {
                FeinaServei.atura(getContext(), visible, cancela);
            }
        });
    }

    // Arrels de tots els emmagatzematges: l'intern i qualsevol USB/targeta,
    // deduïdes de getExternalFilesDirs.
    private List<File> arrels() {
        // The primary external storage is added first, so index 0 of the returned list is the one
        // that unitats marks as interna.
        List<File> arrels = new ArrayList<>();
        arrels.add(Environment.getExternalStorageDirectory());
        // getExternalFilesDirs returns one app-specific folder per volume. An entry can be null
        // when that volume is not currently available, and those entries are skipped.
        for (File app : getContext().getExternalFilesDirs(null)) {
            if (app == null) continue;
            String camí = app.getAbsolutePath();
            // The volume root is the text before "/Android/". For example,
            // "/storage/XXXX-XXXX/Android/data/pkg/files" gives "/storage/XXXX-XXXX". A path that
            // lacks the segment, or that starts with it (fi <= 0), is ignored.
            int fi = camí.indexOf("/Android/");
            if (fi <= 0) continue;
            File arrel = new File(camí.substring(0, fi));
            // Roots are compared by absolute path string. The internal volume's app folder
            // produces the same root as getExternalStorageDirectory, so it is not added twice.
            boolean jà = false;
            for (File a : arrels) {
                if (a.getAbsolutePath().equals(arrel.getAbsolutePath())) jà = true;
            }
            if (!jà) arrels.add(arrel);
        }
        return arrels;
    }

    // Returns the root that contains the file, choosing the longest matching root so that a nested
    // root wins over its parent. The "/" suffix stops "/storage/emulated/0" from matching
    // "/storage/emulated/01". Returns null when no root matches. arrels is queried again on every
    // call.
    private File arrelDe(File fitxer) {
        String camí = fitxer.getAbsolutePath();
        File millor = null;
        for (File arrel : arrels()) {
            String base = arrel.getAbsolutePath();
            if (camí.equals(base) || camí.startsWith(base + "/")) {
                if (millor == null || base.length() > millor.getAbsolutePath().length()) {
                    millor = arrel;
                }
            }
        }
        return millor;
    }

    // From API 30 only all-files access counts. Below that, the runtime storage permissions behind
    // the "emmagatzematge" alias decide.
    private boolean teAcces() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return getPermissionState("emmagatzematge") == PermissionState.GRANTED;
    }

    // Estat del permís d'accés a tots els arxius
    @PluginMethod
    public void estatPermis(PluginCall call) {
        // demanaPermis and permisFet both end here, so every permission call resolves with the
        // same {concedit, android} shape. android is the SDK level, which the UI can use to tell
        // which flow applies.
        JSObject ret = new JSObject();
        ret.put("concedit", teAcces());
        ret.put("android", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    // Obre la pantalla del sistema perquè l'usuari li doni accés a l'app
    @PluginMethod
    public void demanaPermis(PluginCall call) {
        // If access is already granted, the call skips the settings screen and reports the status
        // straight away.
        if (teAcces()) {
            estatPermis(call);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the app-specific all-files settings page and falls back to the general
                // list if that intent cannot be started. The call resolves at once with concedit
                // false and ajustos true, because the outcome is known only after the user
                // returns. The UI must then call estatPermis again.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                getActivity().startActivity(intent);
            }
            JSObject ret = new JSObject();
            ret.put("concedit", false);
            ret.put("ajustos", true);
            call.resolve(ret);
        } else {
            // On API levels below 30, the runtime dialog is shown, and permisFet receives this
            // same call when the user answers.
            requestPermissionForAlias("emmagatzematge", call, "permisFet");
        }
    }

    // Named as the callback in requestPermissionForAlias. It reports the state read after the
    // dialog has closed.
    @PermissionCallback
    private void permisFet(PluginCall call) {
        estatPermis(call);
    }

    // Unitats d'emmagatzematge (intern, targeta SD, OTG) amb el seu espai
    @PluginMethod
    public void unitats(PluginCall call) {
        // i follows the order of arrels, so the first root is reported as interna. Later roots
        // default to extraible unless StorageVolume says otherwise.
        JSArray llista = new JSArray();
        StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        int i = 0;
        for (File arrel : arrels()) {
            JSObject u = new JSObject();
            u.put("cami", arrel.getAbsolutePath());
            String nom = null;
            boolean extraible = i > 0;
            try {
                // getStorageVolume can throw for a path that is not on a known volume. The
                // exception is swallowed, so nom stays null and the default extraible value is
                // kept.
                StorageVolume sv = sm.getStorageVolume(arrel);
                if (sv != null) {
                    nom = sv.getDescription(getContext());
                    extraible = sv.isRemovable();
                }
            } catch (Exception ignora) {
                // El nom és decoratiu
            }
            u.put("nom", nom);
            u.put("interna", i == 0);
            u.put("extraible", extraible);
            try {
                // If StatFs fails, for example because a volume went away after arrels listed it,
                // total and lliure are reported as 0 instead of rejecting the whole list.
                StatFs stat = new StatFs(arrel.getAbsolutePath());
                u.put("total", stat.getTotalBytes());
                u.put("lliure", stat.getAvailableBytes());
            } catch (Exception ignora) {
                u.put("total", 0);
                u.put("lliure", 0);
            }
            llista.put(u);
            i++;
        }
        JSObject ret = new JSObject();
        ret.put("unitats", llista);
        // Also returns the public Downloads path, so the UI can offer it without building the path
        // itself.
        ret.put("descarregues",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath());
        call.resolve(ret);
    }

    // Builds the record shared by almost every method: nom, cami, dir, mod, ocult (true for names
    // starting with a dot) and mida. Folders report mida 0 and the number of direct children. When
    // list() returns null because the folder cannot be read, fills is 0. Callers that need real
    // folder sizes, such as info and analitza, overwrite mida afterwards.
    private JSObject fitxa(File f) {
        JSObject o = new JSObject();
        o.put("nom", f.getName());
        o.put("cami", f.getAbsolutePath());
        boolean dir = f.isDirectory();
        o.put("dir", dir);
        o.put("mod", f.lastModified());
        o.put("ocult", f.getName().startsWith("."));
        if (dir) {
            String[] fills = f.list();
            o.put("fills", fills == null ? 0 : fills.length);
            o.put("mida", 0);
        } else {
            o.put("mida", f.length());
        }
        return o;
    }

    // Llista el contingut d'una carpeta, en segon pla
    @PluginMethod
    public void llista(PluginCall call) {
        // Runs on lectura and resolves with the entries in listFiles order, unsorted. The three
        // reject codes tell apart a missing path, a path that is a file, and a folder whose
        // listFiles returns null, which is taken as having no read permission.
        String cami = call.getString("cami");
        lectura.execute(() -> {
            try {
                File dir = new File(cami);
                if (!dir.exists()) {
                    call.reject("No existeix", "NO_EXISTEIX");
                    return;
                }
                if (!dir.isDirectory()) {
                    call.reject("No és una carpeta", "NO_CARPETA");
                    return;
                }
                File[] fills = dir.listFiles();
                if (fills == null) {
                    call.reject("No es pot llegir", "SENSE_PERMIS");
                    return;
                }
                JSArray arxius = new JSArray();
                for (File f : fills) {
                    arxius.put(fitxa(f));
                }
                JSObject ret = new JSObject();
                ret.put("cami", dir.getAbsolutePath());
                ret.put("arxius", arxius);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Metadades d'un arxiu (permisos, MIME i, si es demana, mida total d'una carpeta)
    @PluginMethod
    public void info(PluginCall call) {
        String cami = call.getString("cami");
        // getBoolean can return null. Boolean.TRUE.equals turns both null and false into false.
        boolean total = Boolean.TRUE.equals(call.getBoolean("total", false));
        if (total) cancela = false;
        lectura.execute(() -> {
            File f = new File(cami);
            if (!f.exists()) {
                call.reject("No existeix", "NO_EXISTEIX");
                return;
            }
            // Starts from the common fitxa record and adds existence, read and write flags, and
            // the MIME type from mimeDe.
            JSObject o = fitxa(f);
            o.put("existeix", true);
            o.put("llegible", f.canRead());
            o.put("escrivible", f.canWrite());
            o.put("mime", mimeDe(f));
            // The full tree walk runs only when total is asked for and the path is a folder. The
            // walk can take long on large trees, and it replaces fitxa's mida of 0 with the real
            // byte sum and adds file and folder counts.
            if (total && f.isDirectory()) {
                long[] acum = new long[3];
                mesura(f, acum);
                o.put("mida", acum[0]);
                o.put("nfitxers", acum[1]);
                o.put("ncarpetes", acum[2]);
            }
            call.resolve(o);
        });
    }

    // Existeix encara el camí?
    @PluginMethod
    public void existeix(PluginCall call) {
        JSObject ret = new JSObject();
        // Runs synchronously. A missing cami becomes an empty path, which never exists, so the
        // result is false.
        ret.put("existeix", new File(call.getString("cami", "")).exists());
        call.resolve(ret);
    }

    // Suma la mida, el nombre d'arxius i el de carpetes d'un arbre sencer (acum[0], [1], [2])
    private void mesura(File dir, long[] acum) {
        // Accumulates into the caller's array: acum[0] bytes, acum[1] files, acum[2] folders. The
        // starting folder itself is not counted. For example, folder A holding files of 10 and 20
        // bytes and a subfolder B with a 5-byte file gives {35, 3, 1}. Called on a plain file, it
        // counts that one file. cancela is checked on entry to each folder, so a cancel takes
        // effect at the next folder.
        if (cancela) return;
        if (!dir.isDirectory()) {
            acum[0] += dir.length();
            acum[1]++;
            return;
        }
        File[] fills = dir.listFiles();
        // A folder whose listFiles returns null adds nothing and does not stop the walk of its
        // siblings.
        if (fills == null) return;
        for (File f : fills) {
            if (f.isDirectory()) {
                acum[2]++;
                // A linked folder is still counted in acum[2], but its contents are not added, so
                // nothing is counted twice through the link.
                if (!esEnllac(f)) mesura(f, acum);
            } else {
                acum[0] += f.length();
                acum[1]++;
            }
        }
    }

    // Un enllaç simbòlic té el camí canònic diferent de l'absolut: mai es recorre
    // com a carpeta.
    private boolean esEnllac(File f) {
        // When the canonical path cannot be resolved, the entry is treated as a normal folder and
        // is walked.
        try {
            return !f.getCanonicalPath().equals(f.getAbsolutePath());
        } catch (IOException e) {
            return false;
        }
    }

    // Crea una carpeta (i els seus pares)
    @PluginMethod
    public void creaCarpeta(PluginCall call) {
        // Runs synchronously. Any existing entry, file or folder, is rejected before mkdirs, which
        // also creates missing parents. The new folder's record is returned.
        File dir = new File(call.getString("cami", ""));
        if (dir.exists()) {
            call.reject("Ja existeix", "JA_EXISTEIX");
            return;
        }
        if (!dir.mkdirs()) {
            call.reject("No s'ha pogut crear", "ERROR");
            return;
        }
        call.resolve(fitxa(dir));
    }

    // Reanomena un arxiu o carpeta
    @PluginMethod
    public void reanomena(PluginCall call) {
        File origen = new File(call.getString("cami", ""));
        String nomNou = call.getString("nom", "");
        // A name containing "/" is refused, so the result always stays in the same parent folder.
        if (nomNou.isEmpty() || nomNou.contains("/")) {
            call.reject("Nom no vàlid", "NOM");
            return;
        }
        File desti = new File(origen.getParentFile(), nomNou);
        // The case-insensitive comparison lets a case-only rename such as "foto.jpg" to "Foto.jpg"
        // go ahead on volumes where desti.exists() reports the source itself.
        if (desti.exists() && !desti.getAbsolutePath().equalsIgnoreCase(origen.getAbsolutePath())) {
            call.reject("Ja existeix", "JA_EXISTEIX");
            return;
        }
        // renameTo only moves within one filesystem and reports failure as false, which becomes
        // the ERROR code.
        if (!origen.renameTo(desti)) {
            call.reject("No s'ha pogut reanomenar", "ERROR");
            return;
        }
        // Both paths are scanned so that MediaStore drops the old entry and indexes the new one.
        escaneja(origen);
        escaneja(desti);
        call.resolve(fitxa(desti));
    }

    // El text d'un arxiu (editor de text). Per defecte, fins a 2 MB
    @PluginMethod
    public void llegeixText(PluginCall call) {
        String cami = call.getString("cami");
        // The default limit is 2 × 1024 × 1024 = 2,097,152 bytes. For example, a 5 MB file is read
        // up to that size and tallat comes back true.
        int max = call.getInt("max", 2 * 1024 * 1024);
        lectura.execute(() -> {
            try {
                File f = new File(cami);
                // The buffer is sized to the smaller of the file length and max, so the int cast
                // cannot overflow.
                int mida = (int) Math.min(f.length(), max);
                byte[] buf = new byte[mida];
                try (InputStream in = new FileInputStream(f)) {
                    int llegit = 0;
                    // read may return fewer bytes than asked, so the loop keeps filling the buffer
                    // until it is full or the stream ends.
                    while (llegit < mida) {
                        int n = in.read(buf, llegit, mida - llegit);
                        if (n < 0) break;
                        llegit += n;
                    }
                }
                JSObject ret = new JSObject();
                // When the cut at max falls inside a multi-byte UTF-8 sequence, the String decoder
                // turns the incomplete tail into a replacement character.
                ret.put("text", new String(buf, StandardCharsets.UTF_8));
                // tallat: l'arxiu és més llarg que el que s'ha llegit
                ret.put("tallat", f.length() > max);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Desa el text d'un arxiu (l'editor de text). Escriu a un temporal i només
    // el substitueix un cop ben escrit, perquè un tall no deixi l'arxiu a mitges
    @PluginMethod
    public void escriuText(PluginCall call) {
        // Runs on lectura, not feinaLlarga, so no FeinaServei notification is shown. A missing
        // text saves an empty file.
        String cami = call.getString("cami");
        String text = call.getString("text", "");
        lectura.execute(() -> {
            try {
                File f = new File(cami);
                // The temporary file sits in the same folder so that the later renameTo stays on
                // one filesystem. Its leading dot hides it.
                File tmp = new File(f.getParentFile(), "." + f.getName() + ".xtmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // The old file is deleted only after the new content is fully on disk. If that
                // delete fails, the temporary file is removed and the original is left unchanged.
                if (f.exists() && !f.delete()) {
                    tmp.delete();
                    call.reject("No s'ha pogut desar", "ERROR");
                    return;
                }
                if (!tmp.renameTo(f)) {
                    call.reject("No s'ha pogut desar", "ERROR");
                    return;
                }
                escaneja(f);
                call.resolve(fitxa(f));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Feina pesada (còpia, compressió, paperera, neteja): en segon pla, amb
    // progrés i cancel·lació en qualsevol moment
    // ---------------------------------------------------------------------

    private void progres(String op, long fet, long total, String nom) {
        JSObject o = new JSObject();
        o.put("op", op);
        o.put("fet", fet);
        o.put("total", total);
        o.put("nom", nom);
        notifyListeners("progres", o);
        // Les cerques i anàlisis no actualitzen la notificació
        if (op.equals("cerca") || op.equals("analitza") || op.equals("neteja")
                || op.equals("duplicats")) {
            return;
        }
        FeinaServei.progres(getContext(), fet, total, nom);
    }

    @PluginMethod
    public void cancela(PluginCall call) {
        // Only sets the shared flag, which every running loop reads. The flag is cleared again
        // only when the next cancellable method starts. The call resolves at once, and the job
        // stops at its next check.
        cancela = true;
        call.resolve();
    }

    // Un nom lliure a la carpeta: el mateix o amb " (n)" abans de l'extensió
    private File lliure(File dir, String nom) {
        // Returns the name unchanged if it is free. Otherwise it tries numbered variants:
        // "foto.jpg" becomes "foto (2).jpg", then "foto (3).jpg", and so on. A name without a dot,
        // or with its only dot at position 0 such as ".bashrc", gets the suffix at the end:
        // ".bashrc (2)".
        File desti = new File(dir, nom);
        if (!desti.exists()) {
            return desti;
        }
        int punt = nom.lastIndexOf('.');
        String base = punt > 0 ? nom.substring(0, punt) : nom;
        String ext = punt > 0 ? nom.substring(punt) : "";
        for (int n = 2; n < 10000; n++) {
            desti = new File(dir, base + " (" + n + ")" + ext);
            if (!desti.exists()) {
                return desti;
            }
        }
        return desti;
    }

    // Copia o mou arxius i carpetes, amb progrés i cancel·lable.
    // conflicte: "reanomena" (per defecte), "substitueix" o "salta"
    @PluginMethod
    public void copia(PluginCall call) {
        // Reads the origin list, destination, move flag and conflict mode on the calling thread,
        // clears cancela, then queues the work on feina.
        List<String> origens = llistaDe(call.getArray("origens"));
        File desti = new File(call.getString("desti", ""));
        boolean mou = Boolean.TRUE.equals(call.getBoolean("mou", false));
        String conflicte = call.getString("conflicte", "reanomena");
        cancela = false;
        feinaLlarga("copia", () -> {
            String op = mou ? "mou" : "copia";
            List<String> escanejats = new ArrayList<>();
            try {
                // The destination is checked inside the job, so the rejection arrives
                // asynchronously like every other result.
                if (!desti.isDirectory()) {
                    call.reject("La carpeta de destinació no existeix", "NO_EXISTEIX");
                    return;
                }
                // A first pass sizes every origin with mesura, and total[0] becomes the byte total
                // in acum[1]. No copying starts until this walk ends, so a large tree delays the
                // first progress update.
                long[] total = new long[3];
                for (String o : origens) {
                    mesura(new File(o), total);
                }
                long[] acum = new long[2]; // fet, total
                acum[1] = total[0];
                int fets = 0;
                int saltats = 0;
                for (String camiOrigen : origens) {
                    if (cancela) break;
                    File origen = new File(camiOrigen);
                    if (!origen.exists()) continue;
                    // Canonical paths are compared so that links or ".." cannot hide a destination
                    // inside the source. For example, origin /a/b with destination /a/b/c starts
                    // with "/a/b/" and is rejected as DINS. The added "/" keeps /a/bc from
                    // matching /a/b.
                    String canonicOrigen = origen.getCanonicalPath();
                    String canonicDesti = desti.getCanonicalPath();
                    // No es pot copiar una carpeta dins d'ella mateixa
                    if (origen.isDirectory()
                            && (canonicDesti.equals(canonicOrigen)
                            || canonicDesti.startsWith(canonicOrigen + "/"))) {
                        call.reject("No es pot copiar una carpeta dins d'ella mateixa", "DINS");
                        return;
                    }
                    File arribada = new File(desti, origen.getName());
                    // mateixPare is true when the origin already lives directly in the destination
                    // folder.
                    boolean mateixPare = origen.getParentFile() != null
                            && origen.getParentFile().getCanonicalPath().equals(canonicDesti);
                    // Moving an item into the folder it is already in changes nothing, so it is
                    // counted as skipped.
                    if (mou && mateixPare) {
                        saltats++; // ja és al lloc
                        continue;
                    }
                    // "salta" skips existing targets. "substitueix" deletes the existing target
                    // first, except when the target is the origin itself (same parent), which
                    // would destroy the source. That case, and the default "reanomena", fall
                    // through to lliure, so copying "a.txt" into its own folder produces "a
                    // (2).txt".
                    if (arribada.exists()) {
                        if (conflicte.equals("salta")) {
                            saltats++;
                            continue;
                        } else if (conflicte.equals("substitueix") && !mateixPare) {
                            esborraRec(arribada, escanejats);
                        } else {
                            arribada = lliure(desti, origen.getName());
                        }
                    }
                    // A move first tries renameTo, which is instant on the same volume. The moved
                    // size is measured at its new place, because the origin path no longer exists.
                    // If the rename fails, for example across volumes, the code falls through to
                    // copy and delete.
                    if (mou && origen.renameTo(arribada)) {
                        acum[0] += midaDe(origen, arribada);
                        progres(op, acum[0], acum[1], origen.getName());
                        escanejats.add(origen.getAbsolutePath());
                        escanejats.add(arribada.getAbsolutePath());
                        fets++;
                        continue;
                    }
                    copiaRec(origen, arribada, acum, op, escanejats);
                    // The loop stops before the source is deleted, so a cancelled move leaves the
                    // original in place. The partial file has already been removed by copiaRec.
                    if (cancela) break;
                    if (mou) esborraRec(origen, escanejats);
                    fets++;
                }
                // Scanning happens once per job for all collected paths, on both the success and
                // the error path.
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                ret.put("fets", fets);
                ret.put("saltats", saltats);
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage() == null ? "Error" : e.getMessage(), "ERROR");
            }
        });
    }

    // Measures the item at its new place, because after a successful rename the origin path no
    // longer exists.
    private long midaDe(File origen, File arribada) {
        long[] total = new long[3];
        mesura(arribada, total);
        return total[0]; // el que s'acaba de moure fa el que ocupa
    }

    private void copiaRec(File origen, File desti, long[] acum, String op,
                          List<String> escanejats) throws IOException {
        // Each folder is created before its children are copied into it. When listFiles returns
        // null, that folder's contents are silently skipped.
        if (cancela) return;
        if (origen.isDirectory()) {
            if (!desti.exists()) {
                if (!desti.mkdirs()) {
                    throw new IOException("No s'ha pogut crear " + desti.getName());
                }
            }
            File[] fills = origen.listFiles();
            if (fills == null) return;
            for (File fill : fills) {
                copiaRec(fill, new File(desti, fill.getName()), acum, op, escanejats);
            }
        } else {
            // 256 KiB buffer. FileOutputStream truncates an existing target, so callers either
            // pick a free name with lliure or delete the target first.
            byte[] buf = new byte[256 * 1024];
            long ultim = 0;
            try (InputStream in = new FileInputStream(origen);
                 OutputStream out = new FileOutputStream(desti)) {
                int n;
                // Reading stops at end of stream, when read returns -1. cancela is checked before
                // each write, so a cancel stops within one buffer.
                while ((n = in.read(buf)) > 0) {
                    if (cancela) break;
                    out.write(buf, 0, n);
                    acum[0] += n;
                    long ara = System.currentTimeMillis();
                    // Requiring more than 150 ms between updates caps the events at about six or
                    // seven per second, however small the files are.
                    if (ara - ultim > 150) { // al màxim 7 notificacions per segon
                        ultim = ara;
                        progres(op, acum[0], acum[1], origen.getName());
                    }
                }
            }
            // A file interrupted by a cancel is deleted rather than left truncated under its final
            // name.
            if (cancela) {
                desti.delete();
                return;
            }
            // The copy keeps the source's modification time, and only finished files are added for
            // scanning, not folders.
            desti.setLastModified(origen.lastModified());
            escanejats.add(desti.getAbsolutePath());
            // One more update after each file reports its last bytes, which the throttle may have
            // skipped.
            progres(op, acum[0], acum[1], origen.getName());
        }
    }

    // Deletes depth-first, children before their parent, because File.delete fails on a non-empty
    // folder. A linked folder is removed as a link, without entering it. The list of paths for
    // scanning is capped at 5000 entries: further deletions still happen but are not added. Failed
    // deletes are not reported to the caller.
    private void esborraRec(File f, List<String> esborrats) {
        if (f.isDirectory() && !esEnllac(f)) {
            File[] fills = f.listFiles();
            if (fills != null) {
                for (File fill : fills) {
                    esborraRec(fill, esborrats);
                }
            }
        }
        if (f.delete() && esborrats.size() < 5000) {
            esborrats.add(f.getAbsolutePath());
        }
    }

    // ---------------------------------------------------------------------
    // Paperera: una carpeta oculta a l'arrel de cada unitat, amb un índex
    // ---------------------------------------------------------------------

    private File carpetaPaperera(File f) {
        // The trash is placed on the same volume as the file, so moving the file there can be a
        // rename. When arrelDe finds no root, the internal storage is used.
        File arrel = arrelDe(f);
        if (arrel == null) {
            arrel = Environment.getExternalStorageDirectory();
        }
        File paperera = new File(arrel, PAPERERA);
        if (!paperera.exists()) {
            // The folder and its .nomedia marker are created only the first time. A failure to
            // create the marker is ignored.
            paperera.mkdirs();
            try {
                new File(paperera, ".nomedia").createNewFile();
            } catch (IOException ignora) {
                // Només amaga la paperera de la galeria
            }
        }
        return paperera;
    }

    // The index maps each in-trash name (clau) to {orig, nom, t, mida, dir}. The whole file is
    // read with a loop, because read may return short counts. A missing, unreadable or malformed
    // file gives an empty index.
    private JSONObject llegeixIndex(File paperera) {
        File index = new File(paperera, ".index.json");
        try {
            if (index.exists()) {
                byte[] b = new byte[(int) index.length()];
                try (InputStream in = new FileInputStream(index)) {
                    int llegit = 0;
                    while (llegit < b.length) {
                        int n = in.read(b, llegit, b.length - llegit);
                        if (n < 0) break;
                        llegit += n;
                    }
                }
                return new JSONObject(new String(b, StandardCharsets.UTF_8));
            }
        } catch (Exception ignora) {
            // Un índex malmès es reinicia
        }
        return new JSONObject();
    }

    // Rewrites the whole index file on every call.
    private void desaIndex(File paperera, JSONObject index) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(paperera, ".index.json"))) {
            out.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Envia arxius i carpetes a la paperera
    @PluginMethod
    public void aLaPaperera(PluginCall call) {
        List<String> camins = llistaDe(call.getArray("camins"));
        cancela = false;
        feinaLlarga("aLaPaperera", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                int fets = 0;
                for (String cami : camins) {
                    File f = new File(cami);
                    if (!f.exists()) continue;
                    File paperera = carpetaPaperera(f);
                    // An item already inside the trash is deleted for good instead of being moved
                    // into the trash again.
                    if (f.getAbsolutePath().startsWith(paperera.getAbsolutePath())) {
                        // Dins la paperera no es torna a amagar: s'esborra del tot
                        esborraRec(f, escanejats);
                        fets++;
                        continue;
                    }
                    JSONObject index = llegeixIndex(paperera);
                    // Each item is stored under a new name made of the current milliseconds plus
                    // the count so far, for example "<ms>_3". The suffix keeps keys distinct when
                    // two items are handled in the same millisecond. The original name is kept
                    // only in the index.
                    String clau = System.currentTimeMillis() + "_" + fets;
                    File dinsPaperera = new File(paperera, clau);
                    long[] total = new long[3];
                    // The size is measured before moving, so the index records the size of the
                    // original.
                    mesura(f, total);
                    // Renaming is tried first. If it fails, the item is copied into the trash and
                    // the original is then deleted.
                    if (!f.renameTo(dinsPaperera)) {
                        copiaRec(f, dinsPaperera, new long[]{0, total[0]}, "paperera",
                                escanejats);
                        // Un element cancel·lat es queda al seu lloc, i la còpia a mitges no
                        // queda a la paperera
                        if (cancela) {
                            esborraRec(dinsPaperera, escanejats);
                            break;
                        }
                        esborraRec(f, escanejats);
                    }
                    JSONObject entrada = new JSONObject();
                    entrada.put("orig", f.getAbsolutePath());
                    entrada.put("nom", f.getName());
                    entrada.put("t", System.currentTimeMillis());
                    entrada.put("mida", total[0]);
                    entrada.put("dir", dinsPaperera.isDirectory());
                    index.put(clau, entrada);
                    // The index is saved after each item, so items already moved keep their
                    // entries if a later one throws.
                    desaIndex(paperera, index);
                    escanejats.add(f.getAbsolutePath());
                    fets++;
                    // Progress here counts items, not bytes.
                    progres("paperera", fets, camins.size(), f.getName());
                }
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                ret.put("fets", fets);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage());
            }
        });
    }

    // Esborra elements per sempre
    @PluginMethod
    public void esborra(PluginCall call) {
        // There is no existence check. fets counts every requested path reached before a cancel,
        // including ones that were already gone.
        List<String> camins = llistaDe(call.getArray("camins"));
        cancela = false;
        feinaLlarga("esborra", () -> {
            List<String> escanejats = new ArrayList<>();
            int fets = 0;
            for (String cami : camins) {
                if (cancela) break;
                esborraRec(new File(cami), escanejats);
                fets++;
                progres("esborra", fets, camins.size(), new File(cami).getName());
            }
            escanejaTots(escanejats);
            JSObject ret = new JSObject();
            ret.put("fets", fets);
            call.resolve(ret);
        });
    }

    // Contingut de totes les papereres (l'interna i les dels USB)
    @PluginMethod
    public void paperera(PluginCall call) {
        // Collects the items from the trash folder on every root. Entries without an index record,
        // for example after the index was reset, are still listed using the file's own name,
        // modification time and length. id and cami hold the path inside the trash, which restaura
        // and buidaPaperera expect back.
        lectura.execute(() -> {
            JSArray arxius = new JSArray();
            for (File arrel : arrels()) {
                File paperera = new File(arrel, PAPERERA);
                if (!paperera.isDirectory()) continue;
                JSONObject index = llegeixIndex(paperera);
                File[] fills = paperera.listFiles();
                if (fills == null) continue;
                for (File f : fills) {
                    // Dot names are skipped, so the index file and the .nomedia marker never show
                    // up as trash items.
                    if (f.getName().startsWith(".")) continue; // index i .nomedia
                    JSONObject entrada = index.optJSONObject(f.getName());
                    JSObject o = new JSObject();
                    o.put("id", f.getAbsolutePath());
                    o.put("cami", f.getAbsolutePath());
                    o.put("nom", entrada != null ? entrada.optString("nom", f.getName())
                            : f.getName());
                    o.put("orig", entrada != null ? entrada.optString("orig", "") : "");
                    o.put("t", entrada != null ? entrada.optLong("t", f.lastModified())
                            : f.lastModified());
                    o.put("dir", f.isDirectory());
                    o.put("mida", entrada != null ? entrada.optLong("mida", f.length())
                            : f.length());
                    arxius.put(o);
                }
            }
            JSObject ret = new JSObject();
            ret.put("arxius", arxius);
            call.resolve(ret);
        });
    }

    // Retorna elements de la paperera al lloc original
    @PluginMethod
    public void restaura(PluginCall call) {
        List<String> camins = llistaDe(call.getArray("camins"));
        cancela = false;
        feinaLlarga("restaura", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                int fets = 0;
                for (String cami : camins) {
                    File f = new File(cami);
                    // The parent of the given path is taken as the trash folder, and the file name
                    // as the index key, which matches the id that paperera returns.
                    File paperera = f.getParentFile();
                    JSONObject index = llegeixIndex(paperera);
                    JSONObject entrada = index.optJSONObject(f.getName());
                    String origen = entrada != null ? entrada.optString("orig", "") : "";
                    // Without a recorded origin, the item goes back to the root of its volume
                    // under its in-trash name.
                    File desti = origen.isEmpty()
                            ? new File(arrelDe(f), f.getName())
                            : new File(origen);
                    File pareDesti = desti.getParentFile();
                    if (pareDesti != null && !pareDesti.exists()) {
                        pareDesti.mkdirs(); // pot haver desaparegut la carpeta d'origen
                    }
                    // When the original path is taken again, a numbered free name is used instead
                    // of overwriting.
                    if (desti.exists()) {
                        desti = lliure(pareDesti, desti.getName());
                    }
                    if (!f.renameTo(desti)) {
                        copiaRec(f, desti, new long[]{0, 0}, "restaura", escanejats);
                        if (cancela) break;
                        esborraRec(f, escanejats);
                    }
                    // The entry is removed and the index saved after each item, so a later failure
                    // does not bring back entries for items already restored.
                    index.remove(f.getName());
                    desaIndex(paperera, index);
                    escanejats.add(desti.getAbsolutePath());
                    fets++;
                }
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                ret.put("fets", fets);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Buida la paperera (o només els elements indicats)
    @PluginMethod
    public void buidaPaperera(PluginCall call) {
        // An empty list empties every trash completely. Otherwise only the items whose absolute
        // paths match the ids from paperera are removed.
        List<String> ids = llistaDe(call.getArray("camins"));
        feinaLlarga("buidaPaperera", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                for (File arrel : arrels()) {
                    File paperera = new File(arrel, PAPERERA);
                    if (!paperera.isDirectory()) continue;
                    JSONObject index = llegeixIndex(paperera);
                    File[] fills = paperera.listFiles();
                    if (fills == null) continue;
                    for (File f : fills) {
                        if (f.getName().startsWith(".")) continue;
                        if (ids.isEmpty() || ids.contains(f.getAbsolutePath())) {
                            esborraRec(f, escanejats);
                            index.remove(f.getName());
                        }
                    }
                    // The index is rewritten for every trash folder that was visited, even when
                    // nothing in it matched.
                    desaIndex(paperera, index);
                }
                JSObject ret = new JSObject();
                ret.put("fets", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Cerca, anàlisi d'ús i categories
    // ---------------------------------------------------------------------

    private static String pla(String s) {
        // NFD splits accented letters into a base letter plus combining marks, \p{M} removes the
        // marks, and the result is lower-cased with Locale.ROOT. For example, "Àlbum" becomes
        // "album", so searches ignore accents and case.
        String nfd = Normalizer.normalize(s, Normalizer.Form.NFD);
        return nfd.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // Cerca recursiva pel nom (sense distingir accents ni majúscules)
    @PluginMethod
    public void cerca(PluginCall call) {
        File arrel = new File(call.getString("cami", ""));
        String text = pla(call.getString("text", ""));
        boolean ocults = Boolean.TRUE.equals(call.getBoolean("ocults", false));
        // An empty text matches every name, because contains("") is true. The default limit is
        // 1000 results.
        int max = call.getInt("max", 1000);
        cancela = false;
        lectura.execute(() -> {
            JSArray arxius = new JSArray();
            // comptadors[0]: trobats; [1]: revisats
            int[] comptadors = new int[2];
            cercaRec(arrel, text, ocults, max, arxius, comptadors);
            JSObject ret = new JSObject();
            ret.put("arxius", arxius);
            // mes is true when the limit was reached, so more matches may exist than the ones
            // returned.
            ret.put("mes", comptadors[0] >= max);
            call.resolve(ret);
        });
    }

    private void cercaRec(File dir, String text, boolean ocults, int max, JSArray arxius,
                          int[] comptadors) {
        // Walks depth-first. Limit and cancel are checked before each child, so the walk stops as
        // soon as either is hit. With ocults false, a dot-prefixed entry is neither matched nor
        // entered. A matching folder is added and its contents are still searched.
        if (cancela || comptadors[0] >= max) return;
        File[] fills = dir.listFiles();
        if (fills == null) return;
        for (File fill : fills) {
            if (comptadors[0] >= max || cancela) return;
            if (!ocults && fill.getName().startsWith(".")) continue;
            if (pla(fill.getName()).contains(text)) {
                arxius.put(fitxa(fill));
                comptadors[0]++;
            }
            if (fill.isDirectory() && !esEnllac(fill)) {
                cercaRec(fill, text, ocults, max, arxius, comptadors);
            }
            // comptadors[1] counts every visited entry and sends an update every 500 entries. The
            // total is 0 because the size of the tree is unknown.
            if (++comptadors[1] % 500 == 0) {
                progres("cerca", comptadors[1], 0, fill.getName());
            }
        }
    }

    // Quants arxius grans es retornen
    private static final int MAX_GRANS = 60;

    // Què ocupa una carpeta: fills directes (amb mida) i els arxius més grans de tot l'arbre
    @PluginMethod
    public void analitza(PluginCall call) {
        // cancela is cleared here, and the loop checks it between direct children. The result
        // reports whether the walk was cut short.
        File arrel = new File(call.getString("cami", ""));
        cancela = false;
        lectura.execute(() -> {
            JSArray fills = new JSArray();
            // Els MAX_GRANS més grans, en una cua de mínims: el més petit surt
            // quan n'entra un de més gran
            PriorityQueue<File> mesGrans = new PriorityQueue<>(
                    (x, y) -> Long.compare(x.length(), y.length()));
            long[] total = {0};
            // When listFiles returns null, the result is empty with total 0.
            File[] directes = arrel.listFiles();
            int n = 0;
            if (directes != null) {
                for (File f : directes) {
                    if (cancela) break;
                    long[] acum = new long[3];
                    // For a folder, recullGrans sums bytes and file count into acum and offers
                    // every file to the heap of large files. A plain child counts as one file and
                    // is offered directly.
                    if (f.isDirectory()) {
                        if (!esEnllac(f)) recullGrans(f, mesGrans, acum);
                    } else {
                        acum[0] = f.length();
                        acum[1] = 1;
                        afegeixGran(mesGrans, f);
                    }
                    JSObject o = fitxa(f);
                    o.put("mida", acum[0]);
                    o.put("nfitxers", acum[1]);
                    fills.put(o);
                    total[0] += acum[0];
                    // Progress counts direct children, with the number of children as the total.
                    progres("analitza", ++n, directes.length, f.getName());
                }
            }
            // A PriorityQueue iterates in heap order, not sorted order, so its contents are copied
            // and sorted largest first.
            List<File> ordenats = new ArrayList<>(mesGrans);
            ordenats.sort((x, y) -> Long.compare(y.length(), x.length()));
            JSArray grans = new JSArray();
            for (File f : ordenats) {
                grans.put(fitxa(f));
            }
            JSObject ret = new JSObject();
            ret.put("cami", arrel.getAbsolutePath());
            ret.put("total", total[0]);
            ret.put("fills", fills);
            ret.put("grans", grans);
            ret.put("cancelat", cancela);
            call.resolve(ret);
        });
    }

    // The heap holds at most MAX_GRANS files, with the smallest at the head. For example, when
    // it is full and the head is 5 MB, a 7 MB file evicts it, while a 3 MB file, or another 5 MB
    // one, is ignored.
    private void afegeixGran(PriorityQueue<File> mesGrans, File f) {
        if (mesGrans.size() < MAX_GRANS) {
            mesGrans.add(f);
        } else if (f.length() > mesGrans.peek().length()) {
            mesGrans.poll();
            mesGrans.add(f);
        }
    }

    // Suma la mida d'un arbre i recull els arxius grans (acum = mida, nfitxers)
    private void recullGrans(File dir, PriorityQueue<File> mesGrans, long[] acum) {
        // Unlike mesura, this does not count folders, and linked folders are skipped entirely.
        if (cancela) return;
        File[] fills = dir.listFiles();
        if (fills == null) return;
        for (File f : fills) {
            if (f.isDirectory()) {
                if (!esEnllac(f)) recullGrans(f, mesGrans, acum);
            } else {
                acum[0] += f.length();
                acum[1]++;
                afegeixGran(mesGrans, f);
            }
        }
    }

    // Arxius d'una categoria, demanant-los a l'índex del mitjà (MediaStore) en
    // comptes de recórrer l'emmagatzematge.
    // tipus: recents, imatges, videos, musica, documents, apk, zip
    @PluginMethod
    public void categoria(PluginCall call) {
        // Reads the DATA path of MediaStore rows, newest first, instead of walking the disk, so
        // results depend on what the media index holds. The default limit is 500 files, and an
        // unknown tipus is treated as recents.
        String tipus = call.getString("tipus", "recents");
        int max = call.getInt("max", 500);
        lectura.execute(() -> {
            try {
                Uri coleccio = MediaStore.Files.getContentUri("external");
                String[] projeccio = {MediaStore.Files.FileColumns.DATA};
                String seleccio;
                switch (tipus) {
                    case "imatges":
                        seleccio = "mime_type LIKE 'image/%'";
                        break;
                    case "videos":
                        seleccio = "mime_type LIKE 'video/%'";
                        break;
                    case "musica":
                        seleccio = "mime_type LIKE 'audio/%'";
                        break;
                    case "documents": {
                        StringBuilder sb = new StringBuilder();
                        // Builds one LIKE test per extension on the lower-cased path, joined with
                        // OR, for example "LOWER(_data) LIKE '%.pdf' OR LOWER(_data) LIKE '%.doc'
                        // …".
                        for (String ext : new String[]{"pdf", "doc", "docx", "odt", "rtf", "txt",
                                "md", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "odp",
                                "epub", "html", "json", "xml"}) {
                            if (sb.length() > 0) sb.append(" OR ");
                            sb.append("LOWER(").append(MediaStore.Files.FileColumns.DATA)
                                    .append(") LIKE '%.").append(ext).append("'");
                        }
                        seleccio = sb.toString();
                        break;
                    }
                    case "apk":
                        seleccio = "LOWER(" + MediaStore.Files.FileColumns.DATA
                                + ") LIKE '%.apk'";
                        break;
                    case "zip":
                        seleccio = "LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE '%.zip'"
                                + " OR LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE '%.rar'"
                                + " OR LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE '%.7z'"
                                + " OR LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE '%.tar'"
                                + " OR LOWER(" + MediaStore.Files.FileColumns.DATA + ") LIKE '%.gz'";
                        break;
                    default: // recents
                        seleccio = "media_type IS NOT NULL AND mime_type IS NOT NULL";
                }
                // Mai es mostren els arxius de la paperera
                seleccio = "(" + seleccio + ") AND "
                        + MediaStore.Files.FileColumns.DATA + " NOT LIKE '%/" + PAPERERA + "/%'";
                // The selection was wrapped in parentheses above, so the OR lists of documents and
                // zip stay grouped before the trash filter is joined with AND.
                JSArray arxius = new JSArray();
                try (Cursor c = getContext().getContentResolver().query(coleccio, projeccio,
                        seleccio, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
                    if (c != null) {
                        // The limit counts accepted files only. Rows whose file no longer exists,
                        // or that point to a folder, are skipped without counting.
                        while (c.moveToNext() && arxius.length() < max) {
                            String camí = c.getString(0);
                            if (camí == null) continue;
                            File f = new File(camí);
                            if (!f.exists() || f.isDirectory()) continue;
                            // Els recents no mostren mai els arxius ocults
                            if (tipus.equals("recents") && f.getName().startsWith(".")) continue;
                            arxius.put(fitxa(f));
                        }
                    }
                }
                JSObject ret = new JSObject();
                ret.put("arxius", arxius);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Previsualització: MIME, obertura, miniatures
    // ---------------------------------------------------------------------

    private static String ext(File f) {
        // Returns the lower-cased text after the last dot, or "" when there is no dot. For
        // example, "Foto.JPG" gives "jpg", "arxiu." gives "", and ".bashrc" gives "bashrc".
        String nom = f.getName();
        int punt = nom.lastIndexOf('.');
        return punt < 0 ? "" : nom.substring(punt + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeDe(File f) {
        String e = ext(f);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
        if (mime != null) {
            return mime;
        }
        // El mapa del sistema no els té tots
        switch (e) {
            case "mkv": return "video/x-matroska";
            case "apk": return "application/vnd.android.package-archive";
            case "opus": return "audio/ogg";
            case "md": return "text/plain";
            case "json": return "application/json";
            case "ini":
            case "log":
            case "conf": return "text/plain";
            default: return "*/*";
        }
    }

    // Miniatura en segon pla: {src, w, h} o buit
    @PluginMethod
    public void miniatura(PluginCall call) {
        // The default box is 160 px. The call always resolves; a file that cannot be previewed
        // yields an empty object.
        File f = new File(call.getString("cami", ""));
        int mida = call.getInt("mida", 160);
        miniatures.execute(() -> call.resolve(miniaturaDe(f, mida)));
    }

    // Miniatura d'un element de la caixa segura
    private static final long MAX_MINIATURA = 40L * 1024L * 1024L;

    // Never rejects: a closed caixa, an unknown id, an element above 40 MiB (41,943,040 bytes) or
    // any error all resolve with an empty object. Otherwise the File returned by caixa().vista
    // goes through the same miniaturaDe path as any other file.
    @PluginMethod
    public void caixaMiniatura(PluginCall call) {
        String id = call.getString("id", "");
        int mida = call.getInt("mida", 160);
        miniatures.execute(() -> {
            try {
                if (!caixa().oberta()) {
                    call.resolve(new JSObject());
                    return;
                }
                // Els elements massa grans no fan miniatura
                JSONObject e = caixa().index().optJSONObject(id);
                if (e == null || e.optLong("mida") > MAX_MINIATURA) {
                    call.resolve(new JSObject());
                    return;
                }
                call.resolve(miniaturaDe(caixa().vista(id), mida));
            } catch (Exception e) {
                call.resolve(new JSObject());
            }
        });
    }

    // Picks a decoder from the MIME family, then from the extension for apk and pdf. Any
    // Throwable, including running out of memory on a huge image, leaves bmp null and returns an
    // empty object. The result is a data URL, with w and h taken from the bitmap before it is
    // scaled down.
    private JSObject miniaturaDe(File f, int mida) {
        String mime = mimeDe(f);
        Bitmap bmp = null;
        boolean png = false;
        try {
            if (mime.startsWith("image/")) {
                bmp = imatge(f, mida);
            } else if (mime.startsWith("video/")) {
                // From API 29 the File and Size overload is used. Older levels use the path with
                // MINI_KIND.
                bmp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? ThumbnailUtils.createVideoThumbnail(f, new Size(mida, mida), null)
                        : ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
            } else if (mime.startsWith("audio/")) {
                // Audio previews use only the embedded cover picture. Files without one give no
                // thumbnail.
                MediaMetadataRetriever mr = new MediaMetadataRetriever();
                try {
                    mr.setDataSource(f.getAbsolutePath());
                    byte[] art = mr.getEmbeddedPicture();
                    if (art != null) {
                        bmp = BitmapFactory.decodeByteArray(art, 0, art.length);
                    }
                } finally {
                    try {
                        mr.release();
                    } catch (Exception ignora) {
                        // Un error en alliberar no afecta la miniatura
                    }
                }
            } else if (ext(f).equals("apk")) {
                PackageManager pm = getContext().getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
                if (info != null) {
                    ApplicationInfo ai = info.applicationInfo;
                    // Pointing both source fields at the archive path makes loadIcon read the icon
                    // from the APK file itself, which is not installed.
                    ai.sourceDir = f.getAbsolutePath();
                    ai.publicSourceDir = f.getAbsolutePath();
                    Drawable d = ai.loadIcon(pm);
                    bmp = Bitmap.createBitmap(mida, mida, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    d.setBounds(0, 0, mida, mida);
                    d.draw(c);
                    // Only APK icons are encoded as PNG, which keeps their transparency.
                    // Everything else becomes JPEG at quality 78.
                    png = true;
                }
            } else if (ext(f).equals("pdf")) {
                // Primera pàgina, amb el renderitzador del sistema
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer pdf = new PdfRenderer(pfd);
                     PdfRenderer.Page pagina = pdf.openPage(0)) {
                    // The longer side is scaled to mida. For example, a 600×800 page with mida 160
                    // gives a scale of 0.2 and a 120×160 bitmap. Math.max(1, …) keeps a very thin
                    // page from producing a zero dimension.
                    float escala = (float) mida / Math.max(pagina.getWidth(), pagina.getHeight());
                    bmp = Bitmap.createBitmap(Math.max(1, (int) (pagina.getWidth() * escala)),
                            Math.max(1, (int) (pagina.getHeight() * escala)), Bitmap.Config.ARGB_8888);
                    // The bitmap is filled with opaque white before rendering, so transparent page
                    // areas do not turn black when encoded as JPEG.
                    bmp.eraseColor(Color.WHITE);
                    pagina.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            }
        } catch (Throwable e) {
            bmp = null;
        }
        JSObject o = new JSObject();
        if (bmp != null) {
            Bitmap escalat = escala(bmp, mida);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            escalat.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 78, out);
            o.put("src", "data:image/" + (png ? "png" : "jpeg") + ";base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            o.put("w", bmp.getWidth());
            o.put("h", bmp.getHeight());
        }
        return o;
    }

    // Only shrinks: a bitmap already within mida is returned unchanged. For example, 800×400 with
    // mida 160 gives a scale of 0.2 and a 160×80 bitmap.
    private Bitmap escala(Bitmap bmp, int mida) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float escala = (float) mida / Math.max(w, h);
        if (escala >= 1f) return bmp;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (w * escala)),
                Math.max(1, (int) (h * escala)), true);
    }

    // The first decode reads only the image size. The sample factor doubles while another halving
    // still keeps both sides at or above mida. For example, 4000×3000 with mida 160 stops at 16,
    // decoding about 250×187, which escala then reduces. If the size cannot be read, the factor
    // stays 1 and the decode returns null.
    private Bitmap imatge(File f, int mida) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        int mostra = 1;
        while (opt.outWidth / (mostra * 2) >= mida && opt.outHeight / (mostra * 2) >= mida) {
            mostra *= 2;
        }
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inSampleSize = mostra;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opt2);
        if (bmp == null) return null;
        int angle = 0;
        try {
            int o = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are applied. Mirrored and other orientation values
            // leave the angle at 0.
            if (o == ExifInterface.ORIENTATION_ROTATE_90) angle = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) angle = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) angle = 270;
        } catch (Exception ignora) {}
        if (angle != 0) {
            Matrix m = new Matrix();
            m.postRotate(angle);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        return bmp;
    }

    private Uri uriDe(File f) {
        // The FileProvider authority is the package name plus ".fileprovider". getUriForFile
        // throws for a file outside the provider's configured paths, and the callers' catch blocks
        // turn that into a rejection.
        return FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
    }

    // Obre un arxiu amb l'app associada, i diu si no n'hi ha cap.
    // tria = true força el selector ("Obre amb")
    @PluginMethod
    public void obre(PluginCall call) {
        File f = new File(call.getString("cami", ""));
        boolean tria = Boolean.TRUE.equals(call.getBoolean("tria", false));
        String paquet = call.getString("paquet");
        try {
            // A mime passed in by JS overrides the guess from mimeDe.
            String mime = call.getString("mime", mimeDe(f));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriDe(f), mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A requested app is used only if it is installed. Otherwise the intent resolves
            // normally, without being tied to a package.
            if (paquet != null && instal(paquet)) {
                // Amb l'app indicada, si hi és
                intent.setPackage(paquet);
            }
            // With tria the intent is wrapped in a chooser, so the user picks an app even when a
            // default exists.
            if (tria) {
                intent = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No hi ha cap app per obrir-lo", "CAP_APP");
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // Any failure of the lookup, usually a package that is not installed, counts as not installed.
    private boolean instal(String paquet) {
        try {
            getContext().getPackageManager().getPackageInfo(paquet, 0);
            return true;
        } catch (Exception ignora) {
            return false;
        }
    }

    @PluginMethod
    public void teApp(PluginCall call) {
        JSObject ret = new JSObject();
        // A missing paquet becomes an empty name, which is never found, so the result is false.
        ret.put("instal", instal(call.getString("paquet", "")));
        call.resolve(ret);
    }

    // ---------------------------------------------------------------------
    // Compartició i obertura
    // ---------------------------------------------------------------------

    // Comparteix uns arxius amb qualsevol altra app (per Bluetooth, correu…).
    // Les carpetes no es poden compartir: se n'obvien.
    @PluginMethod
    public void comparteix(PluginCall call) {
        // Folders are skipped, and if no file remains the call rejects with BUIT.
        List<String> camins = llistaDe(call.getArray("camins"));
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            // El tipus més concret que els inclou tots
            String tipus = null;
            for (String cami : camins) {
                File f = new File(cami);
                if (f.isDirectory()) continue;
                uris.add(uriDe(f));
                String mf = mimeDe(f);
                if (tipus == null) tipus = mf;
                else if (!tipus.equals(mf)) {
                    tipus = tipus.split("/")[0].equals(mf.split("/")[0])
                            ? tipus.split("/")[0] + "/*" : "*/*";
                }
            }
            if (uris.isEmpty()) {
                call.reject("No hi ha arxius per compartir", "BUIT");
                return;
            }
            Intent intent;
            // A single file uses SEND with one stream. Several use SEND_MULTIPLE with the whole
            // list.
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType(tipus);
            // The read grant lets the receiving app open the FileProvider Uris. The chooser always
            // opens, even if there is only one target.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent tria = Intent.createChooser(intent, null);
            tria.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(tria);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Compressió ZIP: crear (amb o sense contrasenya) i extreure
    // ---------------------------------------------------------------------

    private Comprimits.Progres prog(String op) {
        // Adapts Comprimits.Progres to this plugin: progress goes to progres under the given op,
        // and the shared cancela flag answers cancelat.
        return new Comprimits.Progres() {
            @Override
            public void p(long fet, long total, String nom) {
                progres(op, fet, total, nom);
            }

            @Override
            public boolean cancelat() {
                return cancela;
            }
        };
    }

    private void rebutja(PluginCall call, Exception e) {
        // A Comprimits.Err keeps its own code. Any other exception is rejected with the code ZIP,
        // using "Error" when it has no message.
        if (e instanceof Comprimits.Err) {
            call.reject(e.getMessage(), ((Comprimits.Err) e).code);
        } else {
            call.reject(e.getMessage() == null ? "Error" : e.getMessage(), "ZIP");
        }
    }

    // Comprimeix arxius i carpetes en un ZIP (xifrat, si s'indica una contrasenya)
    @PluginMethod
    public void comprimeix(PluginCall call) {
        List<String> camins = llistaDe(call.getArray("camins"));
        File desti = new File(call.getString("desti", ""));
        String contrasenya = call.getString("contrasenya");
        cancela = false;
        feinaLlarga("comprimeix", () -> {
            // No se sobreescriu mai un zip que ja hi sigui
            File sortida = desti.exists() ? lliure(desti.getParentFile(), desti.getName()) : desti;
            try {
                // The sources are measured first, and their byte total is passed to creaZip for
                // progress.
                long[] total = new long[3];
                List<File> fonts = new ArrayList<>();
                for (String cami : camins) {
                    File f = new File(cami);
                    fonts.add(f);
                    mesura(f, total);
                }
                Comprimits.creaZip(fonts, sortida, contrasenya, total[0], prog("comprimeix"));
                // A cancelled run deletes the partial archive and resolves with cancelat true
                // instead of rejecting.
                if (cancela) {
                    sortida.delete(); // el zip a mitges no serveix
                    JSObject ret = new JSObject();
                    ret.put("cancelat", true);
                    call.resolve(ret);
                    return;
                }
                escaneja(sortida);
                call.resolve(fitxa(sortida));
            } catch (Exception e) {
                // On any exception the output file is deleted before the rejection.
                sortida.delete();
                rebutja(call, e);
            }
        });
    }

    // Contingut d'un ZIP sense extreure res
    @PluginMethod
    public void llistaZip(PluginCall call) {
        // Runs on lectura and resolves with whatever Comprimits.llista returns for the archive.
        File arxiu = new File(call.getString("cami", ""));
        lectura.execute(() -> {
            try {
                call.resolve(Comprimits.llista(arxiu));
            } catch (Exception e) {
                rebutja(call, e);
            }
        });
    }

    // Extreu un ZIP en una carpeta destí
    @PluginMethod
    public void descomprimeix(PluginCall call) {
        File arxiu = new File(call.getString("cami", ""));
        File desti = new File(call.getString("desti", ""));
        String contrasenya = call.getString("contrasenya");
        cancela = false;
        feinaLlarga("descomprimeix", () -> {
            // La carpeta no es fusiona mai amb una que ja existeixi
            File carpeta = desti;
            if (carpeta.exists()) {
                carpeta = lliure(carpeta.getParentFile(), carpeta.getName());
            }
            // After lliure the chosen folder normally does not exist yet, so jaExistia is usually
            // false. It guards the cleanup below.
            boolean jaExistia = carpeta.exists();
            List<String> escanejats = new ArrayList<>();
            try {
                Comprimits.extreu(arxiu, carpeta, contrasenya, prog("descomprimeix"),
                        escanejats);
                escanejaTots(escanejats);
                JSObject ret = fitxa(carpeta);
                // A cancelled extraction still resolves, with the files already written kept and
                // cancelat set.
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                // The new folder is removed only if nothing was reported as extracted, so partial
                // results are never thrown away.
                if (!jaExistia && escanejats.isEmpty()) {
                    esborraRec(carpeta, new ArrayList<>());
                }
                rebutja(call, e);
            }
        });
    }

    // ---------------------------------------------------------------------
    // Neteja intel·ligent
    // ---------------------------------------------------------------------

    // Troba el que es pot netejar: mitjans de WhatsApp i Telegram, APK, captures
    // i descàrregues velles, arxius grans i carpetes buides
    @PluginMethod
    public void neteja(PluginCall call) {
        // Walks only the internal storage root, not removable volumes. The LinkedHashMap keeps the
        // groups in the order listed, which is the order of the result.
        cancela = false;
        lectura.execute(() -> {
            try {
                File arrel = Environment.getExternalStorageDirectory();
                String base = arrel.getAbsolutePath();
                Map<String, List<File>> grups = new LinkedHashMap<>();
                for (String id : new String[]{"wa_videos", "wa_imatges", "wa_veu", "telegram",
                        "apk_instal", "apk", "captures", "descarregues", "grans", "buides"}) {
                    grups.put(id, new ArrayList<>());
                }
                // Recorre tot l'emmagatzematge intern, amb progrés i cancel·lable
                netejaRec(arrel, base, grups, System.currentTimeMillis(),
                        getContext().getPackageManager(), new int[]{0});
                // Empty groups are left out of the result.
                JSArray resultat = new JSArray();
                for (Map.Entry<String, List<File>> e : grups.entrySet()) {
                    List<File> fitxers = e.getValue();
                    if (fitxers.isEmpty()) continue;
                    // Files are sorted largest first. mida sums only regular files, so the buides
                    // group always reports 0 bytes. At most 3000 records are sent per group, while
                    // n gives the full count.
                    fitxers.sort((x, y) -> Long.compare(y.length(), x.length()));
                    JSArray arxius = new JSArray();
                    long mida = 0;
                    for (File f : fitxers) {
                        mida += f.isFile() ? f.length() : 0;
                        if (arxius.length() < 3000) arxius.put(fitxa(f));
                    }
                    JSObject grup = new JSObject();
                    grup.put("id", e.getKey());
                    grup.put("mida", mida);
                    grup.put("n", fitxers.size());
                    grup.put("arxius", arxius);
                    resultat.put(grup);
                }
                JSObject ret = new JSObject();
                ret.put("grups", resultat);
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Recorre l'arbre classificant el que es pot netejar. Retorna si la carpeta
    // conté alguna cosa (les subcarpetes buides i visibles no compten).
    private boolean netejaRec(File dir, String base, Map<String, List<File>> grups,
                              long ara, PackageManager pm, int[] revisats) {
        // A cancelled run or an unreadable folder returns false, meaning nothing was found in it.
        // The return value tells the parent whether this folder holds anything.
        if (cancela) return false;
        File[] fills = dir.listFiles();
        if (fills == null) return false; // no es pot llegir
        String camí = dir.getAbsolutePath();
        // rel is the path relative to the storage root without a leading slash, and "" at the
        // root. For example, with base /storage/emulated/0, the folder
        // /storage/emulated/0/Download/x gives rel "Download/x", so desc is true.
        String rel = camí.length() > base.length() ? camí.substring(base.length() + 1) : "";
        String relBaix = rel.toLowerCase(Locale.ROOT);
        // The wa and telegram flags come from the folder's own path, so they apply to every file
        // directly in it. The finer split into groups uses folder-name substrings.
        boolean wa = relBaix.startsWith("whatsapp/media/")
                || relBaix.startsWith("android/media/com.whatsapp/whatsapp/media/");
        boolean telegram = relBaix.startsWith("telegram")
                || relBaix.startsWith("android/media/org.telegram.messenger");
        // A folder whose path ends in, or passes through, a "screenshots" folder marks its files
        // as captures.
        boolean captures = relBaix.endsWith("screenshots") || relBaix.contains("/screenshots/");
        boolean desc = relBaix.equals("download") || relBaix.startsWith("download/");
        boolean sobreviu = false;
        for (File f : fills) {
            String nom = f.getName();
            if (f.isDirectory()) {
                // Linked folders, the trash, and Android/data and Android/obb are not entered.
                // They still count as content, so their parent is never reported as empty.
                if (!esEnllac(f) && !nom.equals(PAPERERA)) {
                    String filRel = rel.isEmpty() ? nom : rel + "/" + nom;
                    if (!filRel.equalsIgnoreCase("Android/data")
                            && !filRel.equalsIgnoreCase("Android/obb")) {
                        boolean ple = netejaRec(f, base, grups, ara, pm, revisats);
                        // An empty visible folder outside the android tree is collected, and the
                        // continue keeps it from marking the parent as non-empty. For example,
                        // empty Fotos/Vell adds Vell, and then Fotos too if it holds nothing else.
                        // Hidden empty folders still count as content.
                        if (!ple && !nom.startsWith(".") && !relBaix.startsWith("android")) {
                            grups.get("buides").add(f);
                        }
                        if (!ple && !nom.startsWith(".")) continue;
                    }
                }
                sobreviu = true;
                continue;
            }
            // Any file marks the folder as having content, including .nomedia, even though
            // .nomedia itself is not classified.
            sobreviu = true;
            if (nom.equals(".nomedia")) continue;
            // revisats is shared across the whole walk and sends an update every 400 files, with
            // total 0.
            if (++revisats[0] % 400 == 0) {
                progres("neteja", revisats[0], 0, nom);
            }
            String nomMin = nom.toLowerCase(Locale.ROOT);
            long mida = f.length();
            long antiga = ara - f.lastModified();

            // Mitjans de WhatsApp i Telegram: es classifiquen per carpeta
            if (wa) {
                if (relBaix.contains("whatsapp video")) {
                    grups.get("wa_videos").add(f);
                } else if (relBaix.contains("whatsapp images")
                        || relBaix.contains("whatsapp animated gifs")) {
                    grups.get("wa_imatges").add(f);
                } else if (relBaix.contains("whatsapp voice notes")
                        || relBaix.contains("whatsapp audio")) {
                    grups.get("wa_veu").add(f);
                }
            } else if (telegram) {
                grups.get("telegram").add(f);
            }

            // APK: ja instal·lat (mateixa versió o més nova) o no
            if (nomMin.endsWith(".apk")) {
                String idGrup = "apk";
                try {
                    PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
                    if (pi != null) {
                        PackageInfo instal = pm.getPackageInfo(pi.packageName, 0);
                        if (instal.getLongVersionCode() >= pi.getLongVersionCode()) {
                            idGrup = "apk_instal";
                        }
                    }
                } catch (Exception ignora) {
                    // No instal·lat o il·legible: grup general
                }
                grups.get(idGrup).add(f);
            } else if (captures && antiga > 30 * DIA) {
                grups.get("captures").add(f);
            } else if (desc && antiga > 90 * DIA) {
                grups.get("descarregues").add(f);
            }

            // Els de més de 100 MB, fora dels mitjans de WhatsApp
            if (mida > 100L * 1024 * 1024 && !wa) {
                grups.get("grans").add(f);
            }
        }
        return sobreviu;
    }

    // ---------------------------------------------------------------------
    // Arxius duplicats
    // ---------------------------------------------------------------------

    @PluginMethod
    public void duplicats(PluginCall call) {
        // Defaults to the internal storage root. Files smaller than minim, 10,000 bytes by
        // default, are not considered.
        File arrel = new File(call.getString("cami", Environment.getExternalStorageDirectory().getAbsolutePath()));
        long minim = call.getData().optLong("minim", 10000L);
        cancela = false;
        lectura.execute(() -> {
            try {
                // 1) agrupem per mida: només el que es repeteix en mida es candidat
                Map<Long, List<File>> per_mida = new HashMap<>();
                // comptadors[0] counts every file examined during the first pass and is returned
                // as revisats.
                int[] comptadors = {0};
                recullMides(arrel, per_mida, minim, comptadors);
                // 2) dins de cada grup, per un resum dels extrems (ràpid) i per un
                // resum complet només entre els que hi coincideixen encara (fiable)
                List<List<File>> grups = new ArrayList<>();
                int total = 0;
                // Only files in size groups with two or more members are hashed. Their count is
                // the denominator for progress.
                for (List<File> g : per_mida.values()) {
                    if (g.size() > 1) total += g.size();
                }
                int fets = 0;
                for (List<File> g : per_mida.values()) {
                    if (cancela) break;
                    if (g.size() < 2) continue;
                    Map<String, List<File>> per_extrems = new HashMap<>();
                    for (File f : g) {
                        // Files are first split by the hash of their first and last parts, which
                        // is cheap to compute. A file that cannot be read gets its own path as
                        // hash, so it never pairs with another.
                        per_extrems.computeIfAbsent(resum(f, true), k -> new ArrayList<>()).add(f);
                        progres("duplicats", ++fets, total, f.getName());
                    }
                    for (List<File> candidats : per_extrems.values()) {
                        if (candidats.size() < 2 || cancela) continue;
                        Map<String, List<File>> per_contingut = new HashMap<>();
                        for (File f : candidats) {
                            // The full-content hash is computed only inside groups that still have
                            // at least two members after the first split.
                            per_contingut.computeIfAbsent(resum(f, false), k -> new ArrayList<>()).add(f);
                        }
                        for (List<File> de_veritat : per_contingut.values()) {
                            if (de_veritat.size() > 1) {
                                grups.add(de_veritat);
                            }
                        }
                    }
                }
                // 3) els que més espai es poden estalviar primer
                grups.sort((a, b) -> Long.compare(b.get(0).length() * (b.size() - 1),
                        a.get(0).length() * (a.size() - 1)));
                // Groups were sorted by bytes that could be freed, size × (copies − 1). For
                // example, three copies of a 50 MB file free 100 MB. Only the first 500 groups are
                // returned, sobra sums only those, and each group is listed oldest first.
                JSArray arxius = new JSArray();
                long sobra = 0;
                for (List<File> g : grups) {
                    if (arxius.length() >= 500) break;
                    g.sort((x, y) -> Long.compare(x.lastModified(), y.lastModified()));
                    JSArray d = new JSArray();
                    for (File f : g) d.put(fitxa(f));
                    JSObject o = new JSObject();
                    o.put("mida", g.get(0).length());
                    o.put("arxius", d);
                    arxius.put(o);
                    sobra += g.get(0).length() * (g.size() - 1);
                }
                JSObject ret = new JSObject();
                ret.put("grups", arxius);
                ret.put("sobra", sobra);
                ret.put("cancelat", cancela);
                ret.put("revisats", comptadors[0]);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Dot-prefixed names are skipped entirely, files and folders alike. Folders named data or obb
    // are skipped only when their parent is named Android, at any depth. Progress is sent with fet
    // and total both 0, as a sign of activity.
    private void recullMides(File dir, Map<Long, List<File>> per_mida, long minim, int[] comptadors) {
        if (cancela) return;
        File[] fills = dir.listFiles();
        if (fills == null) return;
        for (File f : fills) {
            String nom = f.getName();
            if (nom.startsWith(".")) continue;
            if (f.isDirectory()) {
                if (esEnllac(f)) continue;
                // Android/data i Android/obb no es recorren
                if (nom.equalsIgnoreCase("data") && dir.getName().equalsIgnoreCase("Android")) continue;
                if (nom.equalsIgnoreCase("obb") && dir.getName().equalsIgnoreCase("Android")) continue;
                recullMides(f, per_mida, minim, comptadors);
            } else {
                long mida = f.length();
                if (mida >= minim) {
                    per_mida.computeIfAbsent(mida, k -> new ArrayList<>()).add(f);
                }
                if (++comptadors[0] % 500 == 0) {
                    progres("duplicats", 0, 0, nom);
                }
            }
        }
    }

    // Resum MD5 d'un arxiu: només dels primers i els darrers 64 KB (extrems)
    // o del contingut sencer. Si no es pot llegir, el camí fa de resum únic.
    private static String resum(File f, boolean extrems) {
        // For example, a 200 KB file hashes its first 64 KiB and its last 65,536 bytes. A file of
        // up to 128 KiB hashes only its first 64 KiB, so head and tail never overlap; the full
        // mode later compares such files completely. Every readable file gives a 32-character hex
        // MD5.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[256 * 1024];
            if (extrems) {
                try (RandomAccessFile ra = new RandomAccessFile(f, "r")) {
                    int n = ra.read(buf, 0, (int) Math.min(65536L, f.length()));
                    if (n > 0) md.update(buf, 0, n);
                    if (f.length() > 131072L) {
                        ra.seek(f.length() - 65536L);
                        int m = ra.read(buf, 0, 65536);
                        if (m > 0) md.update(buf, 0, m);
                    }
                }
            } else {
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        md.update(buf, 0, n);
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // The path fallback is unique to each file, so a read error never makes two files look
            // like duplicates.
            return f.getAbsolutePath();
        }
    }

    // ---------------------------------------------------------------------
    // Compartits: arxius (o text) que arriben des d'altres apps
    // ---------------------------------------------------------------------

    // Uri rebut amb VIEW ("obre amb…"), pendent de llegir
    private Uri uriObert = null;

    // ---------------------------------------------------------------------
    // Mode tria: una altra app ha demanat un arxiu (GET_CONTENT / PICK); es
    // torna l'Uri del triat amb permís de lectura
    // ---------------------------------------------------------------------

    private boolean modeTria = false;
    // Set by llegeixIntent when another app starts this one with GET_CONTENT or PICK. They are
    // read by modeTria and altresLlocs. Once set to true, modeTria stays true for the life of this
    // plugin instance, and handleOnNewIntent then ignores later intents.
    private boolean triaMultiple = false;
    private final List<String> triaTipus = new ArrayList<>();

    @PluginMethod
    public void modeTria(PluginCall call) {
        // Besides the picking mode, multiple flag and requested types, it reports the calling
        // app's label. getCallingActivity is only non-null when this activity was started for a
        // result, and any failure leaves the label empty.
        JSObject ret = new JSObject();
        ret.put("tria", modeTria);
        ret.put("multiple", triaMultiple);
        JSArray tipus = new JSArray();
        for (String t : triaTipus) {
            tipus.put(t);
        }
        ret.put("tipus", tipus);
        String app = "";
        try {
            ComponentName cridant = getActivity().getCallingActivity();
            if (cridant != null) {
                PackageManager pm = getContext().getPackageManager();
                app = pm.getApplicationLabel(pm.getApplicationInfo(cridant.getPackageName(), 0))
                        .toString();
            }
        } catch (Exception ignora) {
        }
        ret.put("app", app);
        call.resolve(ret);
    }

    // Uri del FileProvider perquè l'app que crida pugui llegir l'arxiu
    private Uri uriPerTornar(File f) {
        return FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
    }

    // Torna els Uri triats a l'app que crida (RESULT_OK) i tanca l'activitat
    private void tornaTriats(List<Uri> uris) {
        // The first Uri is set as the data. When there are several, all of them also go into
        // ClipData: the first as the initial item and the rest appended. The read grant covers
        // both the data and the ClipData items.
        Intent resultat = new Intent();
        resultat.setData(uris.get(0));
        if (uris.size() > 1) {
            ClipData dades = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                dades.addItem(new ClipData.Item(uris.get(i)));
            }
            resultat.setClipData(dades);
        }
        resultat.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // setResult and finish run on the UI thread, ending this activity and handing the result
        // back to the app that asked.
        getActivity().runOnUiThread(() -> {
            getActivity().setResult(Activity.RESULT_OK, resultat);
            getActivity().finish();
        });
    }

    @PluginMethod
    public void retornaTriats(PluginCall call) {
        try {
            // Paths that are not readable regular files are skipped silently. The call rejects
            // only if none remain. A missing camins array throws and ends in the catch block.
            JSArray camins = call.getArray("camins");
            List<Uri> uris = new ArrayList<>();
            for (int i = 0; i < camins.length(); i++) {
                File f = new File(camins.getString(i));
                if (f.isFile() && f.canRead()) {
                    uris.add(uriPerTornar(f));
                }
            }
            if (uris.isEmpty()) {
                call.reject("No es pot llegir l'arxiu", "NO_LLEGIBLE");
                return;
            }
            // Es resol abans de tancar l'activitat
            call.resolve();
            tornaTriats(uris);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void cancelaTria(PluginCall call) {
        // Resolves first, then finishes with RESULT_CANCELED, so the calling app receives no Uri.
        call.resolve();
        getActivity().runOnUiThread(() -> {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        });
    }

    // El selector del sistema ("altres llocs"), amb els tipus demanats
    @PluginMethod
    public void altresLlocs(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(triaTipus.size() == 1 ? triaTipus.get(0) : "*/*");
        if (triaTipus.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, triaTipus.toArray(new String[0]));
        }
        startActivityForResult(call, intent, "resultatAltresLlocs");
    }

    @ActivityCallback
    private void resultatAltresLlocs(PluginCall call, ActivityResult activityResult) {
        // The call can be null if the saved call was lost while the picker was open, and then
        // there is no one to answer.
        if (call == null) return;
        if (activityResult.getResultCode() != Activity.RESULT_OK
                || activityResult.getData() == null
                || activityResult.getData().getData() == null) {
            call.resolve(new JSObject().put("triat", false));
            return;
        }
        Uri origen = activityResult.getData().getData();
        // Es copia l'arxiu a la cache i es torna pel FileProvider propi
        lectura.execute(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "triats");
                // The triats cache folder is cleared first, so only the latest picked copy is kept
                // there.
                esborraRec(dir, new ArrayList<>());
                dir.mkdirs();
                File copia = new File(dir, nomDeUri(origen));
                try (InputStream in = getContext().getContentResolver().openInputStream(origen);
                     OutputStream out = new FileOutputStream(copia)) {
                    if (in == null) {
                        throw new IOException("No es pot llegir");
                    }
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                List<Uri> uris = new ArrayList<>();
                uris.add(uriPerTornar(copia));
                // Resolved before tornaTriats finishes the activity, as in retornaTriats.
                call.resolve(new JSObject().put("triat", true));
                tornaTriats(uris);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Arxius (o text) rebuts amb SEND / SEND_MULTIPLE
    private final List<Uri> rebuts = new CopyOnWriteArrayList<>();
    // rebuts and textRebut are filled by llegeixIntent from SEND and SEND_MULTIPLE intents. They
    // are read by compartits and desaCompartits, and cleared by descartaCompartits or after a
    // complete save.
    private String textRebut = null;

    @Override
    public void load() {
        try {
            llegeixIntent(getActivity().getIntent());
        } catch (Exception e) {
            // Sense intent encara: res a fer
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Notifies JS only when llegeixIntent found something. Opening a file raises "obert", and
        // shares raise "compartit" with a count: for example, 3 streams and no text give n 3, and
        // text alone gives n 1.
        if (modeTria) return; // en mode tria no s'atenen compartits
        if (!llegeixIntent(intent)) return;
        if (uriObert != null) {
            notifyListeners("obert", new JSObject());
        } else {
            notifyListeners("compartit", new JSObject()
                    .put("n", rebuts.size() + (textRebut != null ? 1 : 0)));
        }
    }

    // L'arxiu rebut amb "obre amb…" (objecte buit si no n'hi ha)
    @PluginMethod
    public void obertAmb(PluginCall call) {
        // The pending Uri is taken and cleared before the background work starts, so a second call
        // gets an empty object.
        Uri uri = uriObert;
        uriObert = null;
        if (uri == null) {
            call.resolve(new JSObject());
            return;
        }
        lectura.execute(() -> {
            try {
                boolean temporal = false;
                File f = null;
                // For a file scheme, the Uri path is used directly.
                if ("file".equals(uri.getScheme())) { // el camí és directe
                    f = new File(uri.getPath());
                } else {
                    // For other schemes, the DATA column is tried to get a real path. Many
                    // providers lack it, and that exception is ignored.
                    try (Cursor c = getContext().getContentResolver().query(
                            uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                        if (c != null && c.moveToFirst() && !c.isNull(0)) {
                            f = new File(c.getString(0));
                        }
                    } catch (Exception ignora) {
                        // Sense camí directe: es fa una còpia
                    }
                }
                // If there is no readable real path, the content is copied into the obert cache
                // folder, which is cleared each time. temporal tells the UI it is working on a
                // copy.
                if (f == null || !f.isFile() || !f.canRead()) {
                    // Còpia a la cache a partir de l'Uri
                    File cache = new File(getContext().getCacheDir(), "obert");
                    esborraRec(cache, new ArrayList<>());
                    cache.mkdirs();
                    File copia = new File(cache, nomDeUri(uri));
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(copia)) {
                        if (in == null) {
                            throw new IOException("No es pot llegir");
                        }
                        byte[] buf = new byte[256 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                    f = copia;
                    temporal = true;
                }
                JSObject ret = fitxa(f);
                ret.put("temporal", temporal);
                ret.put("hiHa", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Interpreta un intent de selector (GET_CONTENT / PICK) o de compartició del
    // sistema. Retorna cert si conté arxius o text a processar.
    private boolean llegeixIntent(Intent intent) {
        // Checks picker actions first, then VIEW, then the share actions, and returns false for
        // anything else. Replacing the activity's intent with ACTION_MAIN stops the same VIEW or
        // SEND from being handled again later.
        if (intent == null) return false;
        String action = intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
            // Mode tria: una altra app em crida per triar i em vol de tornada l'acció
            modeTria = true;
            triaTipus.clear();
            if (intent.getType() != null) triaTipus.add(intent.getType());
            String[] mimes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
            if (mimes != null) {
                for (String m : mimes) {
                    if (m != null && !triaTipus.contains(m)) triaTipus.add(m);
                }
            }
            triaMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            return false; // no hi ha res a processar: l'usuari encara ha de triar
        }
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uriObert = intent.getData();
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN)); // ja ho he llegit: no ho torno a agafar
            return true;
        }
        if (!Intent.ACTION_SEND.equals(action)
                && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return false;
        }
        // A new share replaces any earlier share that has not been saved yet.
        rebuts.clear();
        textRebut = null;
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> llista = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (llista != null) rebuts.addAll(llista);
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) rebuts.add(uri);
        }
        // Text is kept only when the share carried no streams.
        if (rebuts.isEmpty()) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) textRebut = text.toString();
        }
        getActivity().setIntent(new Intent(Intent.ACTION_MAIN)); // no el reprocessi en tornar-m'hi
        return !rebuts.isEmpty() || textRebut != null;
    }

    // Nom de l'arxiu d'un Uri, apte per desar-lo
    private String nomDeUri(Uri uri) {
        // Uses the provider's display name, then the last path segment, then "arxiu". Slashes are
        // replaced so the name is a single path component. If there is no dot, the extension for
        // the Uri's MIME type is added: for example, "IMG" with image/jpeg becomes "IMG.jpg".
        String nom = null;
        try (Cursor c = getContext().getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) nom = c.getString(0);
        } catch (Exception ignora) {
            // Sense nom: es fa servir el de l'Uri
        }
        if (nom == null) nom = uri.getLastPathSegment();
        if (nom == null || nom.isEmpty()) nom = "arxiu";
        nom = nom.replace('/', '_');
        if (nom.indexOf('.') < 0) {
            // Sense extensió: s'afegeix la del tipus MIME
            String tipus = getContext().getContentResolver().getType(uri);
            String ext = tipus != null
                    ? MimeTypeMap.getSingleton().getExtensionFromMimeType(tipus) : null;
            if (ext != null) nom += "." + ext;
        }
        return nom;
    }

    // Returns -1 when the provider reports no size or the query fails.
    private long midaDeUri(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignora) {
            // Sense mida
        }
        return -1;
    }

    // Nom i mida de cada element compartit, sense llegir-los
    @PluginMethod
    public void compartits(PluginCall call) {
        JSArray arxius = new JSArray();
        for (Uri uri : rebuts) {
            JSObject o = new JSObject();
            o.put("nom", nomDeUri(uri));
            o.put("mida", midaDeUri(uri));
            arxius.put(o);
        }
        if (textRebut != null) {
            JSObject o = new JSObject();
            o.put("nom", "text");
            o.put("text", textRebut);
            // The shared text is reported with its length in characters, not UTF-8 bytes.
            o.put("mida", textRebut.length());
            arxius.put(o);
        }
        JSObject ret = new JSObject();
        ret.put("arxius", arxius);
        call.resolve(ret);
    }

    @PluginMethod
    public void descartaCompartits(PluginCall call) {
        // Clears both the files and the text, so a later compartits returns an empty list.
        rebuts.clear();
        textRebut = null;
        call.resolve();
    }

    // Desa els compartits a una carpeta, en segon pla i cancel·lable
    @PluginMethod
    public void desaCompartits(PluginCall call) {
        File desti = new File(call.getString("desti", ""));
        String nomText = call.getString("nomText", "Text.txt");
        cancela = false;
        feinaLlarga("desaCompartits", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                long total = 0;
                // Unknown sizes (-1) count as 0, so fet can end up larger than total.
                for (Uri uri : rebuts) total += Math.max(0, midaDeUri(uri));
                long[] acum = {0};
                byte[] buf = new byte[256 * 1024];
                JSArray camins = new JSArray();
                for (Uri uri : rebuts) {
                    if (cancela) break;
                    String nom = nomDeUri(uri);
                    // Each file gets a free numbered name, so existing files in the destination
                    // are never overwritten.
                    File arribada = lliure(desti, nom);
                    long ultim = 0;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(arribada)) {
                        if (in == null) continue;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (cancela) break;
                            out.write(buf, 0, n);
                            acum[0] += n;
                            long ara = System.currentTimeMillis();
                            if (ara - ultim > 150) {
                                ultim = ara;
                                progres("copia", acum[0], total, arribada.getName());
                            }
                        }
                    }
                    // A cancel deletes the partial file and stops the loop. The shares are kept,
                    // so a later call can try again.
                    if (cancela) {
                        arribada.delete();
                        break;
                    }
                    escanejats.add(arribada.getAbsolutePath());
                    camins.put(arribada.getAbsolutePath());
                }
                if (textRebut != null && !cancela) {
                    // The text is saved as nomText, "Text.txt" by default, under a free name,
                    // using UTF-8.
                    File arribada = lliure(desti, nomText);
                    try (OutputStream out = new FileOutputStream(arribada)) {
                        out.write(textRebut.getBytes(StandardCharsets.UTF_8));
                    }
                    escanejats.add(arribada.getAbsolutePath());
                    camins.put(arribada.getAbsolutePath());
                }
                escanejaTots(escanejats);
                // The received items are cleared only when everything was saved without a cancel.
                if (!cancela) {
                    rebuts.clear();
                    textRebut = null;
                }
                JSObject ret = new JSObject();
                ret.put("camins", camins);
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Gestor d'aplicacions
    // ---------------------------------------------------------------------

    @PluginMethod
    public void apps(PluginCall call) {
        // Runs on lectura. The sistema flag also decides whether packages without a launcher entry
        // are included.
        boolean incloureSistema = Boolean.TRUE.equals(call.getBoolean("sistema", false));
        lectura.execute(() -> {
            try {
                PackageManager pm = getContext().getPackageManager();
                JSArray arxius = new JSArray();
                List<PackageInfo> paquets = pm.getInstalledPackages(0);
                for (PackageInfo pi : paquets) {
                    ApplicationInfo ai = pi.applicationInfo;
                    if (ai == null) continue;
                    // An updated system app does not count as a system app, so it is listed even
                    // when sistema is false.
                    boolean sistema = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                    if (sistema && !incloureSistema) continue;
                    // Sense les de sistema, només les apps que es poden obrir
                    if (pm.getLaunchIntentForPackage(pi.packageName) == null
                            && !incloureSistema) continue;
                    // Mida: l'APK base més els splits
                    long mida = new File(ai.sourceDir).length();
                    int splits = 0;
                    if (ai.splitSourceDirs != null) {
                        splits = ai.splitSourceDirs.length;
                        for (String dir : ai.splitSourceDirs) {
                            mida += new File(dir).length();
                        }
                    }
                    JSObject o = new JSObject();
                    o.put("paquet", pi.packageName);
                    o.put("nom", String.valueOf(ai.loadLabel(pm)));
                    o.put("versio", pi.versionName);
                    o.put("codi", pi.getLongVersionCode());
                    o.put("mida", mida);
                    o.put("instal", pi.firstInstallTime);
                    o.put("mod", pi.lastUpdateTime);
                    o.put("sistema", sistema);
                    o.put("splits", splits);
                    arxius.put(o);
                }
                JSObject ret = new JSObject();
                ret.put("apps", arxius);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // Icona d'una app com a imatge PNG
    @PluginMethod
    public void iconaApp(PluginCall call) {
        // Draws the icon into a square of mida pixels, 96 by default. The PNG quality value has no
        // effect, because PNG is lossless. An unknown package resolves with an empty object.
        String paquet = call.getString("paquet", "");
        int mida = call.getInt("mida", 96);
        miniatures.execute(() -> {
            JSObject ret = new JSObject();
            try {
                Drawable icona = getContext().getPackageManager().getApplicationIcon(paquet);
                Bitmap bmp = Bitmap.createBitmap(mida, mida, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                icona.setBounds(0, 0, mida, mida);
                icona.draw(c);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                ret.put("src", "data:image/png;base64,"
                        + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            } catch (Exception ignora) {
                // Sense icona: objecte buit
            }
            call.resolve(ret);
        });
    }

    // Copia les APK de les apps (.apk si és una sola, .apks amb tots els splits)
    @PluginMethod
    public void copiaApps(PluginCall call) {
        List<String> paquets = llistaDe(call.getArray("paquets"));
        File desti = new File(call.getString("desti", ""));
        cancela = false;
        feinaLlarga("copiaApps", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                desti.mkdirs();
                PackageManager pm = getContext().getPackageManager();
                // The total is computed before any copy. An unknown package throws here, and the
                // whole job is rejected before anything is written.
                long total = 0;
                for (String paquet : paquets) {
                    ApplicationInfo ai = pm.getApplicationInfo(paquet, 0);
                    total += new File(ai.sourceDir).length();
                    if (ai.splitSourceDirs != null) {
                        for (String dir : ai.splitSourceDirs) {
                            total += new File(dir).length();
                        }
                    }
                }
                long[] acum = {0, total};
                for (String paquet : paquets) {
                    if (cancela) break;
                    PackageInfo pi = pm.getPackageInfo(paquet, 0);
                    ApplicationInfo ai = pi.applicationInfo;
                    // The file name is the app label plus its version, with characters that file
                    // systems reject replaced by "_". For example, "Notes 1.2/beta" becomes "Notes
                    // 1.2_beta".
                    String nom = (String.valueOf(ai.loadLabel(pm)) + " "
                            + (pi.versionName == null ? "" : pi.versionName))
                            .trim().replaceAll("[/\\\\:*?\"<>|]", "_");
                    // Apps with splits are packed into a .apks zip that holds the base APK and
                    // every split under its own file name. Apps without splits are copied as a
                    // single .apk through copiaRec.
                    if (ai.splitSourceDirs != null && ai.splitSourceDirs.length > 0) {
                        // .apks: l'APK base i tots els splits en un zip
                        File arxiu = lliure(desti, nom + ".apks");
                        try (ZipOutputStream zip = new ZipOutputStream(
                                new BufferedOutputStream(new FileOutputStream(arxiu)))) {
                            List<String> fonts = new ArrayList<>();
                            fonts.add(ai.sourceDir);
                            Collections.addAll(fonts, ai.splitSourceDirs);
                            byte[] buf = new byte[256 * 1024];
                            for (String dir : fonts) {
                                File peça = new File(dir);
                                zip.putNextEntry(new ZipEntry(peça.getName()));
                                try (InputStream in = new FileInputStream(peça)) {
                                    int n;
                                    while ((n = in.read(buf)) > 0) {
                                        zip.write(buf, 0, n);
                                        acum[0] += n;
                                    }
                                }
                                zip.closeEntry();
                                progres("copia", acum[0], acum[1], peça.getName());
                            }
                        }
                        escanejats.add(arxiu.getAbsolutePath());
                    } else {
                        File arxiu = lliure(desti, nom + ".apk");
                        copiaRec(new File(ai.sourceDir), arxiu, acum, "copia", escanejats);
                    }
                }
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                // fets counts the files written, so it can differ from the number of packages.
                ret.put("fets", escanejats.size());
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void obreApp(PluginCall call) {
        // Uses the package's launcher intent. Packages without one reject with CAP_APP.
        Intent intent = getContext().getPackageManager()
                .getLaunchIntentForPackage(call.getString("paquet", ""));
        if (intent == null) {
            call.reject("No es pot obrir", "CAP_APP");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Obre la pantalla del sistema per desinstal·lar
    @PluginMethod
    public void desinstalla(PluginCall call) {
        try {
            // Opens the system uninstall screen for the package. The call resolves as soon as the
            // screen opens, not when the app is removed.
            Intent intent = new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + call.getString("paquet", "")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void infoApp(PluginCall call) {
        try {
            // Opens the system app-details page for the package.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + call.getString("paquet", "")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Caixa segura xifrada (vault amb PIN i empremta digital)
    // ---------------------------------------------------------------------

    private Caixa caixa;

    // Created lazily and kept for the life of the plugin. handleOnResume and handleOnDestroy use
    // the field directly so that they never create it.
    private Caixa caixa() {
        if (caixa == null) {
            caixa = new Caixa(getContext());
        }
        return caixa;
    }

    private boolean bioDisponible() {
        // Only strong biometrics are accepted, because the prompt is tied to a CryptoObject.
        return BiometricManager.from(getContext())
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @PluginMethod
    public void caixaEstat(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("configurada", caixa().configurada());
        ret.put("oberta", caixa().oberta());
        ret.put("empremta", caixa().empremta());
        ret.put("empremtaDisponible", bioDisponible());
        call.resolve(ret);
    }

    @PluginMethod
    public void caixaCrea(PluginCall call) {
        String pin = call.getString("pin", "");
        lectura.execute(() -> {
            try {
                // The PIN must have at least 4 characters, and an existing caixa is never
                // recreated.
                if (pin.length() < 4) {
                    call.reject("PIN curt", "PIN_CURT");
                    return;
                }
                if (caixa().configurada()) {
                    call.reject("Ja existeix", "JA_EXISTEIX");
                    return;
                }
                caixa().crea(pin);
                caixaEstat(call);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void caixaObre(PluginCall call) {
        String pin = call.getString("pin", "");
        lectura.execute(() -> {
            try {
                // A false result from obre becomes the PIN_INCORRECTE code. Exceptions are
                // rejected with their own message.
                if (!caixa().obre(pin)) {
                    call.reject("PIN incorrecte", "PIN_INCORRECTE");
                    return;
                }
                caixaEstat(call);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void caixaCanviaPin(PluginCall call) {
        String nou = call.getString("nou", "");
        lectura.execute(() -> {
            try {
                // The new PIN is accepted only while the caixa is open and must also have at least
                // 4 characters.
                if (!caixa().oberta()) {
                    call.reject("Tancada", "TANCADA");
                    return;
                }
                if (nou.length() < 4) {
                    call.reject("PIN curt", "PIN_CURT");
                    return;
                }
                caixa().canviaPin(nou);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void caixaTanca(PluginCall call) {
        caixa().tanca();
        call.resolve();
    }

    // Demana l'empremta amb el xifrador; el xifrador autenticat es fa servir
    // fora del fil de la interfície
    private void demanaEmpremta(final PluginCall call, Cipher cipher, String titol, String sub,
                                final Consumer<Cipher> ok) {
        // The prompt is built and shown on the UI thread. Its callbacks run on the main executor,
        // and success hands the authenticated Cipher to lectura so that the ok step runs off the
        // UI thread. Any error, including the negative button, rejects with EMPREMTA_CANCELADA. A
        // single unrecognised finger does not end the prompt, because onAuthenticationFailed is
        // not overridden.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            lectura.execute(() -> ok.accept(r.getCryptoObject().getCipher()));
                        }

                        @Override
                        public void onAuthenticationError(int codi, CharSequence missatge) {
                            call.reject(String.valueOf(missatge), "EMPREMTA_CANCELADA");
                        }
                    });
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(titol)
                    .setSubtitle(sub)
                    .setNegativeButtonText(call.getString("cancela", "Cancel·la"))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        });
    }

    // Activa l'obertura de la caixa amb empremta
    @PluginMethod
    public void caixaActivaEmpremta(PluginCall call) {
        try {
            if (!caixa().oberta()) {
                call.reject("Tancada", "TANCADA");
                return;
            }
            if (!bioDisponible()) {
                call.reject("Sense empremta", "SENSE_EMPREMTA");
                return;
            }
            // Requires an open caixa and strong biometrics. The Cipher from xifradorBio(true) must
            // be authenticated by the prompt before desaBio can use it.
            Cipher cipher = caixa().xifradorBio(true);
            demanaEmpremta(call, cipher, call.getString("titol", "Xoriguer Arxius"),
                    call.getString("sub", ""), xifrat -> {
                        try {
                            caixa().desaBio(xifrat);
                            caixaEstat(call);
                        } catch (Exception e) {
                            call.reject(e.getMessage());
                        }
                    });
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void caixaObreEmpremta(PluginCall call) {
        try {
            Cipher cipher;
            try {
                // A permanently invalidated key removes the stored fingerprint data with treuBio
                // and rejects with EMPREMTA_INVALIDA, so the UI can fall back to the PIN.
                cipher = caixa().xifradorBio(false);
            } catch (KeyPermanentlyInvalidatedException e) {
                caixa().treuBio(); // les empremtes han canviat: la clau ja no serveix
                call.reject("Empremtes canviades", "EMPREMTA_INVALIDA");
                return;
            }
            demanaEmpremta(call, cipher, call.getString("titol", "Xoriguer Arxius"),
                    call.getString("sub", ""), xifrat -> {
                        try {
                            caixa().obreBio(xifrat);
                            caixaEstat(call);
                        } catch (Exception e) {
                            call.reject(e.getMessage());
                        }
                    });
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void caixaTreuEmpremta(PluginCall call) {
        try {
            // Removes the fingerprint data and replies with the updated state.
            caixa().treuBio();
            caixaEstat(call);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void caixaLlista(PluginCall call) {
        if (!caixa().oberta()) {
            call.reject("Tancada", "TANCADA");
            return;
        }
        JSArray arxius = new JSArray();
        JSONObject index = caixa().index();
        Iterator<String> it = index.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject e = index.optJSONObject(id);
            if (e == null) continue;
            JSObject o = new JSObject();
            o.put("id", id);
            o.put("cami", "caixa:" + id);
            o.put("nom", e.optString("nom"));
            o.put("mida", e.optLong("mida"));
            o.put("mod", e.optLong("mod"));
            o.put("orig", e.optString("orig"));
            o.put("t", e.optLong("t"));
            o.put("dir", false);
            arxius.put(o);
        }
        JSObject ret = new JSObject();
        ret.put("arxius", arxius);
        call.resolve(ret);
    }

    // fet is an array shared by all the adapters of a job, so byte progress accumulates across
    // files. darrer belongs to each adapter, so the 150 ms throttle restarts with each file. nom
    // is read at the time of each update.
    private Caixa.Progres progCaixa(String op, long[] fet, long total, String[] nom) {
        return new Caixa.Progres() {
            long darrer = 0;

            @Override
            public void p(long n) {
                fet[0] += n;
                long ara = System.currentTimeMillis();
                if (ara - darrer > 150) {
                    darrer = ara;
                    progres(op, fet[0], total, nom[0]);
                }
            }

            @Override
            public boolean cancelat() {
                return cancela;
            }
        };
    }

    // Passa arxius a la caixa segura (els xifra i esborra l'original)
    @PluginMethod
    public void caixaAfegeix(PluginCall call) {
        List<String> camins = llistaDe(call.getArray("camins"));
        cancela = false;
        feinaLlarga("caixaAfegeix", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                if (!caixa().oberta()) {
                    call.reject("Tancada", "TANCADA");
                    return;
                }
                // Folders are flattened into the files they contain, and the byte total of those
                // files drives progress.
                List<File> arxius = new ArrayList<>();
                for (String cami : camins) {
                    recullFitxers(new File(cami), arxius);
                }
                long total = 0;
                for (File f : arxius) total += f.length();
                long[] acum = {0};
                String[] nom = {""};
                int fets = 0;
                for (File f : arxius) {
                    if (cancela) break;
                    nom[0] = f.getName();
                    // A null result from afegeix stops the loop before the original is deleted,
                    // and the remaining files are not processed.
                    if (caixa().afegeix(f, progCaixa("caixa", acum, total, nom)) == null) {
                        break; // sense resultat: no s'esborra res més
                    }
                    if (f.delete()) escanejats.add(f.getAbsolutePath());
                    fets++;
                }
                // Les carpetes d'origen que queden s'esborren
                for (String cami : camins) {
                    File f = new File(cami);
                    // Source folders are then deleted recursively, unless the job was cancelled.
                    if (f.isDirectory() && !cancela) esborraRec(f, escanejats);
                }
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                ret.put("fets", fets);
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage());
            }
        });
    }

    // Collects regular files depth-first. Entries that are neither files nor folders are ignored.
    private void recullFitxers(File f, List<File> acum) {
        if (f.isDirectory()) {
            File[] fills = f.listFiles();
            if (fills != null) {
                for (File fill : fills) {
                    recullFitxers(fill, acum);
                }
            }
        } else if (f.isFile()) {
            acum.add(f);
        }
    }

    // Treu arxius de la caixa segura cap a una carpeta de l'emmagatzematge
    @PluginMethod
    public void caixaTreu(PluginCall call) {
        List<String> ids = llistaDe(call.getArray("ids"));
        File desti = new File(call.getString("desti", ""));
        cancela = false;
        feinaLlarga("caixaTreu", () -> {
            List<String> escanejats = new ArrayList<>();
            try {
                if (!caixa().oberta()) {
                    call.reject("Tancada", "TANCADA");
                    return;
                }
                // Progress total is the sum of the mida values in the index for the requested ids.
                // Unknown ids are skipped.
                desti.mkdirs();
                long total = 0;
                for (String id : ids) {
                    JSONObject e = caixa().index().optJSONObject(id);
                    if (e != null) total += e.optLong("mida");
                }
                long[] acum = {0};
                String[] nom = {""};
                int fets = 0;
                for (String id : ids) {
                    if (cancela) break;
                    JSONObject e = caixa().index().optJSONObject(id);
                    if (e == null) continue;
                    nom[0] = e.optString("nom");
                    // Each element is written under a free name in the destination.
                    File arribada = lliure(desti, nom[0]);
                    caixa().desxifra(id, arribada, progCaixa("treu", acum, total, nom));
                    if (cancela) break; // cancel·lat: l'element es queda a la caixa
                    // The stored modification time is restored before the element is removed from
                    // the caixa.
                    if (e.optLong("mod") > 0) arribada.setLastModified(e.optLong("mod"));
                    caixa().esborra(id);
                    escanejats.add(arribada.getAbsolutePath());
                    fets++;
                }
                escanejaTots(escanejats);
                JSObject ret = new JSObject();
                ret.put("fets", fets);
                ret.put("cancelat", cancela);
                call.resolve(ret);
            } catch (Exception e) {
                escanejaTots(escanejats);
                call.reject(e.getMessage());
            }
        });
    }

    // Mostra un element de la caixa (el desxifra a un camí temporal)
    @PluginMethod
    public void caixaMostra(PluginCall call) {
        String id = call.getString("id", "");
        // Runs on feina directly, not through feinaLlarga, so it waits behind any long job and
        // shows no FeinaServei notification.
        feina.execute(() -> {
            try {
                if (!caixa().oberta()) {
                    call.reject("Tancada", "TANCADA");
                    return;
                }
                File temp = caixa().vista(id);
                call.resolve(fitxa(temp));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void caixaEsborra(PluginCall call) {
        List<String> ids = llistaDe(call.getArray("ids"));
        feina.execute(() -> {
            try {
                if (!caixa().oberta()) {
                    call.reject("Tancada", "TANCADA");
                    return;
                }
                for (String id : ids) caixa().esborra(id);
                JSObject ret = new JSObject();
                // fets is the number of requested ids, not a count of confirmed deletions.
                ret.put("fets", ids.size());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Notificacions i cicle de vida
    // ---------------------------------------------------------------------

    @PluginMethod
    public void textosNotificacio(PluginCall call) {
        // Copies each key and value into FeinaServei.TEXTOS, replacing earlier values for the same
        // keys.
        JSObject textos = call.getObject("textos", new JSObject());
        Iterator<String> claus = textos.keys();
        while (claus.hasNext()) {
            String clau = claus.next();
            FeinaServei.TEXTOS.put(clau, textos.optString(clau, ""));
        }
        call.resolve();
    }

    @PluginMethod
    public void demanaNotificacions(PluginCall call) {
        // From API 33 notifications need a runtime permission. Below that, it is reported as
        // granted without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notificacions") != PermissionState.GRANTED) {
            requestPermissionForAlias("notificacions", call, "notificacionsFet");
        } else {
            call.resolve(new JSObject().put("concedit", true));
        }
    }

    @PermissionCallback
    private void notificacionsFet(PluginCall call) {
        call.resolve(new JSObject()
                .put("concedit", getPermissionState("notificacions") == PermissionState.GRANTED));
    }

    // Si l'app torna després de més d'un minut fora, la caixa es tanca
    @Override
    protected void handleOnStop() {
        // Records when the app left the foreground, so handleOnResume can measure the time spent
        // away.
        super.handleOnStop();
        tancaEn = System.currentTimeMillis();
        visible = false;
    }

    // 0 means the app has not been stopped since the last resume.
    private long tancaEn = 0;

    @Override
    protected void handleOnResume() {
        // Clears FeinaServei's final notice when the app comes back. If the caixa is
        // open and more than 60,000 ms passed since handleOnStop, it is closed. For example, a
        // return after 90 s closes it and a return after 30 s does not.
        super.handleOnResume();
        visible = true;
        try {
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(FeinaServei.ID_FET);
        } catch (Exception ignora) {
        }
        if (caixa != null && caixa.oberta() && tancaEn > 0
                && System.currentTimeMillis() - tancaEn > 60_000) {
            caixa.tanca();
        }
        tancaEn = 0;
    }

    @Override
    protected void handleOnDestroy() {
        // Closes the caixa, stops the servidor and lets the pools end once their queued work is
        // done, before the plugin is torn down.
        if (caixa != null) caixa.tanca();
        if (servidor != null) servidor.atura();
        feina.shutdown();
        lectura.shutdown();
        miniatures.shutdown();
        super.handleOnDestroy();
    }

    // ---------------------------------------------------------------------
    // Recepció per la xarxa local
    // ---------------------------------------------------------------------

    private Servidor servidor;

    @PluginMethod
    public void servidorInicia(PluginCall call) {
        // Any running servidor is stopped first. Without an IP address from Servidor.ip the call
        // rejects with SENSE_WIFI.
        String pagina = call.getString("pagina", "");
        lectura.execute(() -> {
            try {
                if (servidor != null) servidor.atura();
                String ip = Servidor.ip();
                if (ip == null) {
                    call.reject("Sense wifi", "SENSE_WIFI");
                    return;
                }
                StringBuilder clau = new StringBuilder();
                SecureRandom rng = new SecureRandom();
                // Six characters from this 31-character alphabet give 31^6 = 887,503,681 possible
                // keys. The key is returned to JS and included in the URL as k.
                String alfabet = "abcdefghjkmnpqrstuvwxyz23456789"; // sense confusions
                for (int i = 0; i < 6; i++) {
                    clau.append(alfabet.charAt(rng.nextInt(alfabet.length())));
                }
                List<File> arrelsServ = arrels();
                List<String> noms = new ArrayList<>();
                JSArray nomsArr = call.getArray("noms");
                // Each root is labelled with the name JS sent for the same index, or with the
                // folder's own name when JS sent none.
                for (int i = 0; i < arrelsServ.size(); i++) {
                    noms.add(nomsArr != null && i < nomsArr.length()
                            ? nomsArr.optString(i, arrelsServ.get(i).getName())
                            : arrelsServ.get(i).getName());
                }
                // Avisos forwards servidor events to JS as "servidor" and passes written files to
                // escaneja.
                servidor = new Servidor(arrelsServ, noms, pagina, clau.toString(),
                        new Servidor.Avisos() {
                            @Override
                            public void esdeveniment(String accio, String nom, long mida) {
                                notifyListeners("servidor", new JSObject()
                                        .put("accio", accio).put("nom", nom).put("mida", mida));
                            }

                            @Override
                            public void escaneja(File fitxer) {
                                ArxiusPlugin.this.escaneja(fitxer);
                            }
                        });
                servidor.inicia();
                // La pantalla no s'apaga mentre el servidor és actiu
                getActivity().runOnUiThread(() ->
                        getActivity().getWindow().addFlags(
                                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                JSObject ret = new JSObject();
                ret.put("url", "http://" + ip + ":" + servidor.port + "/?k=" + clau);
                ret.put("ip", ip);
                ret.put("port", servidor.port);
                ret.put("clau", clau.toString());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void servidorAtura(PluginCall call) {
        // Stopping when nothing is running still clears the screen flag and resolves.
        if (servidor != null) {
            servidor.atura();
            servidor = null;
        }
        getActivity().runOnUiThread(() ->
                getActivity().getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        call.resolve();
    }

    // A null array gives an empty list, so the caller then processes nothing. Entries for which
    // optString returns null are dropped.
    private List<String> llistaDe(JSArray array) {
        List<String> llista = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String s = array.optString(i, null);
                if (s != null) llista.add(s);
            }
        }
        return llista;
    }

    private void escaneja(File f) {
        escanejaTots(Collections.singletonList(f.getAbsolutePath()));
    }

    private void escanejaTots(List<String> camins) {
        // An empty list is skipped. scanFile returns without waiting for the scan, and its errors
        // are ignored so that they never change an operation's result.
        if (camins.isEmpty()) return;
        try {
            MediaScannerConnection.scanFile(getContext(), camins.toArray(new String[0]), null, null);
        } catch (Exception ignora) {
            // Un error d'escaneig no afecta l'operació
        }
    }
}
