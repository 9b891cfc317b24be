/*
 * A foreground service keeps the process alive during a long operation and shows a progress
 * notification. All state is static: inicia sets the title and the active flag and starts the
 * service, progres redraws the same notification at most every half second, and atura stops the
 * service and can post a done or cancelled notice on a second channel. The notification's cancel
 * button sends CANCELA back to the service, which only raises ArxiusPlugin.cancela. Texts come
 * from TEXTOS, with Catalan defaults.
 */
package cat.xoriguer.arxius;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Servei de primer pla que mostra a la barra la barra de progrés d'una
 * operació llarga — també amb l'app tancada.
 * <p>
 * L'estat (actiu, títol, textos) és estàtic; el servei només manté viva
 * l'operació.
 */
public class FeinaServei extends Service {

    static final String CANAL = "feina";
    static final String CANAL_FET = "fet";
    /**
     * ID is shared by the foreground notification and the progress updates, so each update
     * replaces it in place; ID_FET is separate so the final notice is not removed with the
     * service.
     */
    static final int ID = 4711;
    static final int ID_FET = 4712;

    /**
     * Texts by key; t() falls back to its default when a key is absent or empty.
     */
    static final java.util.Map<String, String> TEXTOS = new java.util.HashMap<>();

    /**
     * Gates progres and atura, so both do nothing unless inicia succeeded.
     */
    private static volatile boolean actiu = false;
    private static String titolAra = "";
    /**
     * Time of the last progress redraw, for throttling.
     */
    private static long darrer = 0;

    static String t(String clau, String per_defecte) {
        String v = TEXTOS.get(clau);
        return (v == null || v.isEmpty()) ? per_defecte : v;
    }

    /**
     * Channels are created only if absent, so changed texts do not rename an existing channel.
     */
    private static void canals(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                    t("canal", "Operacions amb arxius"),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CANAL_FET) == null) {
            nm.createNotificationChannel(new NotificationChannel(CANAL_FET,
                    t("canalFet", "Operacions acabades"),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static PendingIntent obreApp(Context c) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Falls back to MainActivity when there is no launch intent; the flags bring an existing
        // instance forward instead of stacking a new one.
        if (i == null) i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static android.app.Notification notificacio(Context c,
            String titol, String text, int prog) {
        // Request code 1 keeps this service intent apart from the content intent's code 0.
        PendingIntent aturada = PendingIntent.getService(c, 1,
                new Intent(c, FeinaServei.class).setAction("CANCELA"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titol)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(obreApp(c))
                .addAction(0, t("cancela", "Cancel·la"), aturada)
                .setColor(0xFFF2650F);
        // A negative prog shows an indeterminate bar.
        if (prog < 0) b.setProgress(0, 0, true);
        else b.setProgress(100, prog, false);
        return b.build();
    }

    /** Demana mostrar la barra de progrés. */
    static void inicia(Context c, String titolClau) {
        try {
            canals(c);
            // Title from the given TEXTOS key, else the general "feina" text.
            titolAra = t(titolClau, t("feina", "Treballant…"));
            // Set before starting so onStartCommand sees it; if starting throws, it is cleared, so
            // later progres and atura calls do nothing.
            actiu = true;
            ContextCompat.startForegroundService(c, new Intent(c, FeinaServei.class)
                    .setAction("INICIA").putExtra("titol", titolAra));
        } catch (Exception e) {
            actiu = false; // sense notificació l'operació va igualment
        }
    }

    /** Actualització de progrés, com molt cada ~0,5 s. */
    static void progres(Context c, long feta, long total, String text) {
        if (!actiu) return;
        long ara = System.currentTimeMillis();
        // Updates under 500 ms apart are dropped: calls at 0, 300 and 600 ms draw only at 0 and
        // 600.
        if (ara - darrer < 500) return;
        darrer = ara;
        try {
            // feta 250 of total 1000 gives 25, capped at 100; total 0 gives -1, an indeterminate
            // bar.
            int p = total > 0 ? (int) Math.min(100, feta * 100 / total) : -1;
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(ID, notificacio(c, titolAra, text == null ? "" : text, p));
        } catch (Exception ignorat) {
            // Sense notificació la barra no es veu però l'operació segueix
        }
    }

    /** Acaba: treu la barra i, si toca, mostra «Fet»/«Cancel·lat». */
    static void atura(Context c, boolean sense_avis, boolean cancelat) {
        if (!actiu) return;
        // Cleared first, so a second call returns at once.
        actiu = false;
        try {
            c.stopService(new Intent(c, FeinaServei.class));
        } catch (Exception ignorat) {
        }
        if (sense_avis) return;
        try {
            NotificationManager nm = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(ID_FET, new NotificationCompat.Builder(c, CANAL_FET)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(cancelat ? t("cancelat", "Cancel·lat")
                            : t("acabat", "Fet"))
                    .setContentText(titolAra.replace("…", ""))
                    .setAutoCancel(true)
                    .setContentIntent(obreApp(c))
                    .setColor(0xFFF2650F)
                    .build());
        } catch (Exception ignorat) {
            // Sense notificació no hi ha avís
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int inici) {
        // Cancel only sets the flag; the running operation must notice it and finish itself.
        if ("CANCELA".equals(i != null ? i.getAction() : null)) {
            ArxiusPlugin.cancela = true;
            return START_NOT_STICKY;
        }
        // Falls back to titolAra when the intent is null or has no title extra.
        String titol = i != null && i.getStringExtra("titol") != null
                ? i.getStringExtra("titol") : titolAra;
        android.app.Notification n = notificacio(this, titol, "", -1);
        try {
            // From Android Q on, declares the dataSync type.
            ServiceCompat.startForeground(this, ID, n,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (Exception e) {
            // Si no pot passar a primer pla, s'atura
            stopSelf();
        }
        // Si l'operació ja ha acabat, el servei no cal
        if (!actiu) stopSelf();
        // Si el sistema el mata, no el resuscitem
        return START_NOT_STICKY;
    }

    /** Temps esgotat per al servei en primer pla: s'atura. */
    @Override
    public void onTimeout(int inici, int tipus) {
        // Stops when the system's time limit for the foreground service is reached.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
