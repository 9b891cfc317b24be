/*
 * Tests the app manager and the progress notifications of the Arxius connector on a Robolectric
 * phone. Fake apps are installed through the host with APK files of known text, so sizes can be
 * checked byte for byte. The tests then check the listing and its filters, icons, the intents for
 * launching, uninstalling and showing app settings, and copying APKs. They also check the
 * FeinaServei notification: indeterminate, percentage, cancel action and completion. apk writes
 * such a file, app picks a package out of a listing, avis reads a posted notification by id, and
 * barra advances time until the progress bar reaches a given state.
 */
package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SistemaTest extends AmbHoste {

    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The file's byte size equals the text length, so "1234" later shows as mida 4.
     */
    String apk(String nom, String text) throws Exception {
        return fitxer(tmp.getRoot(), "apps/" + nom, text).getPath();
    }

    static JSONObject app(JSONObject r, String paquet) throws Exception {
        JSONArray a = r.getJSONArray("apps");
        for (int k = 0; k < a.length(); k++) {
            if (a.getJSONObject(k).getString("paquet").equals(paquet)) return a.getJSONObject(k);
        }
        // Null means the package is absent from the listing, which the tests use to check
        // filtering.
        return null;
    }

    Notification avis(int id) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
    }

    // Fa córrer el telèfon fins que la barra mostra el progrés donat (-1: indeterminada)
    Notification barra(int progres) throws Exception {
        // At most 1000 steps of 10 ms on both the phone's clock and the real one before failing.
        for (int k = 0; k < 1000; k++) {
            Notification n = avis(FeinaServei.ID);
            if (n != null && (progres < 0 ? n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)
                    : n.extras.getInt(Notification.EXTRA_PROGRESS) == progres)) return n;
            h.passa(10);
        }
        throw new AssertionError("Sense barra al " + progres);
    }

    @Test
    public void gestorDApps() throws Exception {
        inicia(MainActivity.class, null, null);
        // Arguments: package, label, version name, version code, base APK, split APKs, system
        // flag, and whether it gets a launcher activity.
        h.instalaApp("org.notes", "Notes", "1.2", 12, apk("n.apk", "1234"), null, false, true);
        JSONObject a = app(ok("apps"), "org.notes");
        assertEquals("Notes", a.getString("nom"));
        assertEquals("1.2", a.getString("versio"));
        assertEquals(12, a.getLong("codi"));
        assertEquals(4, a.getLong("mida"));
        assertFalse(a.getBoolean("sistema"));
        shadowOf(ctx.getPackageManager()).setApplicationIcon("org.notes", new ColorDrawable(0xFFF2650F));
        // The icon comes back as a PNG data URL; a package that isn't installed gives an answer
        // with no src.
        assertTrue(ok("iconaApp", "paquet", "org.notes").getString("src").startsWith("data:image/png;base64,"));
        assertFalse(ok("iconaApp", "paquet", "org.cap").has("src"));
        ok("obreApp", "paquet", "org.notes");
        // Opening the app starts the launcher activity that instalaApp registered under
        // ".Principal".
        assertEquals("org.notes.Principal", darrera().getComponent().getClassName());
        ok("desinstalla", "paquet", "org.notes");
        assertEquals(Intent.ACTION_DELETE, darrera().getAction());
        assertEquals("package:org.notes", darrera().getDataString());
        ok("infoApp", "paquet", "org.notes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, darrera().getAction());
        assertEquals("package:org.notes", darrera().getDataString());
    }

    @Test
    public void llistaDApps() throws Exception {
        inicia(MainActivity.class, null, null);
        h.instalaApp("org.sis", "Sis", "1", 1, apk("s.apk", "s"), null, true, true);
        h.instalaApp("org.act", "Act", "1", 1, apk("a.apk", "a"), null, true, true);
        // The updated-system-app flag is added on top of FLAG_SYSTEM, and the listing is then
        // expected to report org.act as not a system app.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo("org.act").applicationInfo.flags
                |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        // org.fons is a non-system app with no launcher activity.
        h.instalaApp("org.fons", "Fons", "1", 1, apk("f.apk", "f"), null, false, false);
        h.instalaApp("org.gran", "Gran", "1", 1, apk("g.apk", "12"),
                new String[]{apk("g1.apk", "345"), apk("g2.apk", "6789")}, false, true);
        // The default listing leaves out system apps and apps without a launcher. mida adds base
        // and splits, 2 + 3 + 4 = 9 bytes, and splits counts 2.
        JSONObject r = ok("apps");
        assertNull(app(r, "org.sis"));
        assertFalse(app(r, "org.act").getBoolean("sistema"));
        assertNull(app(r, "org.fons"));
        assertEquals(9, app(r, "org.gran").getLong("mida"));
        assertEquals(2, app(r, "org.gran").getInt("splits"));
        // With sistema true, the system app and the launcherless app are listed too, while org.act
        // stays non-system.
        r = ok("apps", "sistema", true);
        assertTrue(app(r, "org.sis").getBoolean("sistema"));
        assertFalse(app(r, "org.act").getBoolean("sistema"));
        assertFalse(app(r, "org.fons").getBoolean("sistema"));
    }

    @Test
    public void copiaDApks() throws Exception {
        inicia(MainActivity.class, null, null);
        File desti = new File(tmp.getRoot(), "copies");
        h.instalaApp("org.notes", "Notes", "1.2", 12, apk("n/base.apk", "NN"), null, false, true);
        h.instalaApp("org.joc", "Joc", "2/beta", 2, apk("j/base.apk", "B"),
                new String[]{apk("j/split_a.apk", "SA"), apk("j/split_b.apk", "SB")}, false, true);
        // A single-APK app is copied as "<label> <version>.apk". An app with splits becomes a zip
        // named ".apks" holding base and splits by file name in that order. The "/" in "2/beta"
        // becomes "_".
        JSONObject r = ok("copiaApps", "paquets", Arrays.asList("org.notes", "org.joc"), "desti", desti.getPath());
        assertEquals(2, r.getInt("fets"));
        assertEquals("NN", llegeix(new File(desti, "Notes 1.2.apk")));
        try (ZipFile z = new ZipFile(new File(desti, "Joc 2_beta.apks"))) {
            List<String> noms = new ArrayList<>();
            z.stream().forEach(e -> noms.add(e.getName()));
            assertEquals(Arrays.asList("base.apk", "split_a.apk", "split_b.apk"), noms);
            assertEquals("SB", new String(z.getInputStream(z.getEntry("split_b.apk")).readAllBytes()));
        }
    }

    @Test
    public void notificacions() throws Exception {
        inicia(MainActivity.class, null, null);
        // The request is sent without waiting, so the permission dialog can be answered before the
        // reply is read.
        String id = h.envia("Arxius", "demanaNotificacions", null);
        h.permisos(true);
        assertTrue(h.espera(id).getJSONObject("data").getBoolean("concedit"));
        ok("textosNotificacio", "textos", new JSONObject().put("desaCompartits", "Desant…")
                .put("cancela", "Atura").put("acabat", "Llest"));
        // A pipe lets the test decide when bytes of the shared stream arrive, so each progress
        // state can be observed.
        PipedOutputStream dades = new PipedOutputStream();
        Uri u = font("/gran.bin", "gran.bin", null, "1234");
        shadowOf(ctx.getContentResolver()).registerInputStream(u, new PipedInputStream(dades));
        h.intent(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, u));
        File desti = tmp.newFolder("desti");
        id = h.envia("Arxius", "desaCompartits", new JSONObject().put("desti", desti.getPath()));
        // Before any byte arrives the bar is indeterminate.
        barra(-1);
        Thread.sleep(600); // la barra s'actualitza com a molt cada 500 ms, també entre proves
        dades.write(new byte[3]);
        dades.flush();
        // Three bytes of the four-byte item ("1234") give 3/4, which is 75 percent.
        Notification n = barra(75);
        assertEquals("Desant…", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Atura", n.actions[0].title.toString());
        // Tapping sends the notification action "cancela". One more byte unblocks the copy that is
        // waiting on the pipe, so it can see the cancel and answer cancelat.
        h.toca("cancela");
        dades.write(4);
        assertTrue(h.espera(id).getJSONObject("data").getBoolean("cancelat"));
        for (int k = 0; k < 500 && avis(FeinaServei.ID) != null; k++) h.passa(10);
        // After the cancel, the progress notification is gone, no completion notice is posted, the
        // destination stays empty and the shared item is still listed.
        assertNull(avis(FeinaServei.ID));
        assertNull(avis(FeinaServei.ID_FET));
        assertEquals(0, desti.list().length);
        assertEquals(1, ok("compartits").getJSONArray("arxius").length());

        // A complete stream replaces the pipe. The test leaves the app before saving, so the
        // "Llest" completion notice is expected while away and expected to be gone after torna.
        shadowOf(ctx.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("1234".getBytes()));
        h.surt();
        assertEquals(1, ok("desaCompartits", "desti", desti.getPath()).getJSONArray("camins").length());
        for (int k = 0; k < 500 && avis(FeinaServei.ID_FET) == null; k++) h.passa(10);
        assertEquals("Llest", avis(FeinaServei.ID_FET).extras.getString(Notification.EXTRA_TITLE));
        h.torna();
        assertNull(avis(FeinaServei.ID_FET));
    }

    @Test
    public void barraDeProgres() throws Exception {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Progress sent before inicia posts nothing, and atura with nothing running leaves no
        // notifications.
        FeinaServei.progres(ctx, 1, 2, "x");
        FeinaServei.atura(ctx, false, false);
        assertEquals(0, nm.getActiveNotifications().length);
        FeinaServei.inicia(ctx, "copia");
        // Each sleep waits out the 500 ms limit so the next update shows: 3 of 4 gives 75, and a
        // total of 0 gives an indeterminate bar.
        Thread.sleep(500);
        FeinaServei.progres(ctx, 3, 4, "x");
        assertEquals(75, avis(FeinaServei.ID).extras.getInt(Notification.EXTRA_PROGRESS));
        Thread.sleep(500);
        FeinaServei.progres(ctx, 5, 0, "x");
        assertTrue(avis(FeinaServei.ID).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // atura with true as its third argument posts the completion notice titled "Cancel·lat".
        // After cancelAll, atura with false posts nothing.
        FeinaServei.atura(ctx, false, true);
        assertEquals("Cancel·lat", avis(FeinaServei.ID_FET).extras.getString(Notification.EXTRA_TITLE));
        nm.cancelAll();
        FeinaServei.atura(ctx, false, false);
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
