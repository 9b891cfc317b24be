/*
 * Substitut de l'índex multimèdia d'Android (MediaStore, autoritat "media"), només sota
 * Robolectric (l'inici i les proves), que no en té cap. Cada consulta torna a indexar els arxius
 * de les arrels de l'emmagatzematge en una taula SQLite en memòria i hi fa la consulta tal com
 * arriba.
 */
package cat.xoriguer.arxius.hoste;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class ProveidorMedia extends ContentProvider {

    // Una sola base en memòria; les consultes van una darrere l'altra
    private SQLiteDatabase base;

    @Override
    public boolean onCreate() {
        base = SQLiteDatabase.create(null);
        base.execSQL("CREATE TABLE arxius (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE,"
                + " mime_type TEXT, media_type INTEGER NOT NULL, date_modified INTEGER)");
        return true;
    }

    // Desa a la taula tots els arxius de sota la carpeta (les carpetes no)
    private static void indexa(File carpeta, SQLiteStatement insereix) {
        File[] fills = carpeta.listFiles();
        if (fills == null) return;
        for (File f : fills) {
            if (f.isDirectory()) {
                indexa(f, insereix);
                continue;
            }
            String nom = f.getName();
            int punt = nom.lastIndexOf('.');
            String mime = punt < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(nom.substring(punt + 1).toLowerCase(Locale.ROOT));
            insereix.clearBindings();
            insereix.bindString(1, f.getAbsolutePath());
            if (mime == null) insereix.bindNull(2); else insereix.bindString(2, mime);
            insereix.bindLong(3, tipusDe(mime));
            insereix.bindLong(4, f.lastModified() / 1000);
            insereix.executeInsert();
        }
    }

    // media_type com el posa Android: imatge, àudio, vídeo o cap (0)
    private static int tipusDe(String mime) {
        if (mime == null) return FileColumns.MEDIA_TYPE_NONE;
        if (mime.startsWith("image/")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (mime.startsWith("audio/")) return FileColumns.MEDIA_TYPE_AUDIO;
        if (mime.startsWith("video/")) return FileColumns.MEDIA_TYPE_VIDEO;
        return FileColumns.MEDIA_TYPE_NONE;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projeccio, String seleccio,
                                     String[] args, String ordre) {
        base.beginTransaction();
        try {
            base.delete("arxius", null, null);
            // INSERT OR IGNORE: una arrel dins d'una altra no repeteix els arxius
            SQLiteStatement insereix = base.compileStatement("INSERT OR IGNORE INTO arxius"
                    + " (_data, mime_type, media_type, date_modified) VALUES (?, ?, ?, ?)");
            for (File arrel : OmbraContextImpl.unitats) indexa(arrel, insereix);
            insereix.close();
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }
        // Un Uri d'un sol element (…/file/12) només en dona aquell
        String darrer = uri.getLastPathSegment();
        if (darrer != null && darrer.matches("\\d+")) {
            seleccio = DatabaseUtils.concatenateWhere(seleccio, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{darrer});
        }
        Cursor c = base.query("arxius", projeccio, seleccio, args, null, null, ordre);
        // Omple ja la finestra, abans que una altra consulta torni a fer la taula
        c.getCount();
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        throw new UnsupportedOperationException("Índex només de lectura");
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        return 0;
    }
}
