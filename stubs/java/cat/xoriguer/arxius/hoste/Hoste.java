// Peça de l'amfitrió, no de l'app: fa de telèfon (Robolectric) i de capa web. Arrenca l'activitat
// amb el pont real de Capacitor, envia les crides tal com les envia la capa web
// (MessageHandler.postMessage) i llegeix les respostes i els esdeveniments que el pont hi torna.
// També fa la part d'Android: intents nous, resultats, apps instal·lades, permisos, serveis,
// notificacions, diàlegs i el sensor d'empremtes. L'inici (Inici) i les proves el fan servir igual.
package cat.xoriguer.arxius.hoste;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;

import com.getcapacitor.BridgeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Hoste {

    private static final String PREFIX = "window.Capacitor.fromNative(";

    public final ActivityController<? extends Activity> controlador;
    public final Activity activitat;
    private final Object missatger;
    private final OmbraWebView web;
    private final Application app;
    private final Consumer<String> sortida;

    private int llegits = 0;
    private int comptador = 0;
    private final Map<String, String> pendents = new LinkedHashMap<>();
    private final Map<String, JSONObject> respostes = new HashMap<>();
    private final Map<String, String> escoltes = new HashMap<>();
    /** Els esdeveniments rebuts, en ordre: {"nom", "dades"}. */
    public final List<JSONObject> esdeveniments = new ArrayList<>();
    /** Les activitats que l'app ha iniciat, en ordre. */
    public final List<Intent> activitats = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> serveis = new HashMap<>();
    private final Map<Integer, String> notificacions = new HashMap<>();
    private Intent perResultat;
    private Object respost;
    private boolean acabada = false;
    private int dialegs = 0;

    private Hoste(ActivityController<? extends Activity> controlador, Consumer<String> sortida) {
        this.controlador = controlador;
        this.activitat = controlador.get();
        this.sortida = sortida;
        this.app = RuntimeEnvironment.getApplication();
        android.webkit.WebView wv = ((BridgeActivity) activitat).getBridge().getWebView();
        this.web = Shadow.extract(wv);
        this.missatger = web.getJavascriptInterface("androidBridge");
    }

    /**
     * Arrenca l'app com ho fa Android: l'emmagatzematge principal a intern (i una unitat
     * extraïble, si n'hi ha), i l'activitat amb l'intent donat (el del llançador si és null).
     */
    public static Hoste arrenca(File intern, File extraible, Class<? extends Activity> classe,
            Intent intent, String cridant, Consumer<String> sortida) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        ShadowEnvironment.setExternalStorageDirectory(intern.toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Environment.isExternalStorageManager() mira el primer d'aquests
        ShadowEnvironment.addExternalDir(intern.getAbsolutePath());
        ShadowEnvironment.setExternalStoragePublicDirectory(intern.toPath());
        OmbraContextImpl.unitats = extraible == null ? new File[]{intern} : new File[]{intern, extraible};
        // L'espai de cada unitat és el del disc on és la carpeta
        for (File f : OmbraContextImpl.unitats) {
            org.robolectric.shadows.ShadowStatFs.registerStats(f, (int) (f.getTotalSpace() / 4096),
                    (int) (f.getFreeSpace() / 4096), (int) (f.getUsableSpace() / 4096));
        }
        MagatzemClaus.instala();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), classe));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(classe, intent);
        if (cridant != null) {
            shadowOf(c.get()).setCallingActivity(new ComponentName(cridant, cridant + ".Activitat"));
        }
        c.setup();
        // Com a un telèfon, l'app té la icona del seu llançador
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        Robolectric.setupContentProvider(ProveidorMedia.class, "media");
        Hoste h = new Hoste(c, sortida == null ? s -> { } : sortida);
        h.accesATotsElsArxius(AppOpsManager.MODE_DEFAULT);
        h.bomba();
        return h;
    }

    // ---- La capa web ----

    /** Envia una crida sense esperar-ne la resposta; torna el callbackId. */
    public String envia(String connector, String metode, JSONObject opcions) {
        try {
            String id = String.valueOf(++comptador);
            JSONObject m = new JSONObject().put("callbackId", id).put("pluginId", connector)
                    .put("methodName", metode)
                    .put("options", opcions == null ? new JSONObject() : opcions);
            pendents.put(id, connector + "." + metode);
            com.getcapacitor.PluginHandle ph = ((BridgeActivity) activitat).getBridge().getPlugin(connector);
            if (ph == null || ph.getMethods().stream().noneMatch(x -> x.getName().equals(metode))) {
                // Com la capa web, que refusa el que la capçalera del connector no té
                JSONObject r = new JSONObject().put("success", false).put("error", new JSONObject()
                        .put("message", "\"" + connector + "." + metode + "()\" is not implemented on android")
                        .put("code", "UNIMPLEMENTED"));
                sortida.accept("<- " + pendents.remove(id) + " " + r);
                respostes.put(id, r);
                return id;
            }
            String esdeveniment = m.getJSONObject("options").optString("eventName");
            if ("addListener".equals(metode)) escoltes.put(id, connector + "." + esdeveniment);
            missatger.getClass().getMethod("postMessage", String.class).invoke(missatger, m.toString());
            if ("addListener".equals(metode)) {
                // Com a la capa web, l'escolta hi és abans que res més pugui passar
                com.getcapacitor.Plugin p = ((BridgeActivity) activitat).getBridge()
                        .getPlugin(connector).getInstance();
                java.lang.reflect.Method te = com.getcapacitor.Plugin.class
                        .getDeclaredMethod("hasListeners", String.class);
                te.setAccessible(true);
                while (!(Boolean) te.invoke(p, esdeveniment)) dorm(2);
            }
            return id;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Espera la resposta d'una crida: {"success", "data"} o {"success": false, "error"}. */
    public JSONObject espera(String id) {
        long limit = System.currentTimeMillis() + 120_000;
        while (!respostes.containsKey(id)) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("Sense resposta: " + pendents.get(id));
            dorm(5);
            bomba();
        }
        return respostes.remove(id);
    }

    /** Envia una crida i n'espera la resposta. */
    public JSONObject crida(String connector, String metode, JSONObject opcions) {
        return espera(envia(connector, metode, opcions));
    }

    /** Escolta un esdeveniment d'un connector (com addListener a la capa web). */
    public void escolta(String connector, String esdeveniment) {
        try {
            envia(connector, "addListener", new JSONObject().put("eventName", esdeveniment));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Espera que arribin totes les respostes encara pendents (les escoltes no compten). */
    public void esperaTotes() {
        for (String id : new ArrayList<>(pendents.keySet())) {
            if (!escoltes.containsKey(id) && pendents.containsKey(id)) espera(id);
        }
    }

    // ---- La part d'Android ----

    /** Android dona un intent nou a l'activitat que ja corre. */
    public void intent(Intent i) {
        controlador.newIntent(i);
        bomba();
    }

    /** El selector del sistema torna un document (o res, si es cancel·la). */
    public void resultat(Intent dades) {
        // El selector s'obre des del fil del connector, i Robolectric en desa l'intent i el codi
        // de petició en dos passos: s'espera que hi siguin tots dos
        for (int i = 0; ; i++) {
            bomba();
            try {
                if (perResultat != null) {
                    shadowOf(activitat).receiveResult(perResultat,
                            dades == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, dades);
                    perResultat = null;
                    break;
                }
                if (i > 1000) throw new IllegalStateException("Cap activitat espera resultat");
            } catch (RuntimeException e) {
                if (i > 1000) throw e;
            }
            dorm(10);
        }
        bomba();
    }

    /** Una app instal·lada al telèfon, amb els seus APK i una activitat de llançador. */
    public void instalaApp(String paquet, String nom, String versio, long codi, String apk,
            String[] peces, boolean sistema, boolean llancador) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = paquet;
        pi.versionName = versio;
        pi.setLongVersionCode(codi);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = paquet;
        ai.name = nom;
        ai.nonLocalizedLabel = nom;
        ai.sourceDir = apk;
        ai.publicSourceDir = apk;
        ai.splitSourceDirs = peces;
        ai.flags = sistema ? ApplicationInfo.FLAG_SYSTEM : 0;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Cada app té una icona, aquí d'un sol color
        shadowOf(app.getPackageManager()).setApplicationIcon(paquet, new ColorDrawable(0xFF000000 | paquet.hashCode()));
        if (llancador) {
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            filtre(paquet, ".Principal", f);
        }
    }

    /** L'app instal·lada obre (VIEW) arxius d'aquests tipus MIME. */
    public void obre(String paquet, String... tipus) throws Exception {
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        for (String t : tipus) f.addDataType(t);
        filtre(paquet, ".Visor", f);
    }

    /**
     * Com un telèfon, Android només inicia les activitats que alguna app té: les pantalles del
     * sistema que l'app obre (el selector, els ajustos, la desinstal·lació, el selector de
     * documents, la dels permisos) i les de les apps instal·lades. No hi ha botiga: res no obre market://.
     */
    public void resolComUnTelefon() throws Exception {
        pantalla("com.android.intentresolver", "IntentResolver", new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter perPaquet = new IntentFilter(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        perPaquet.addAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        perPaquet.addDataScheme("package");
        pantalla("com.android.settings", "Settings", perPaquet,
                new IntentFilter(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        IntentFilter desinstala = new IntentFilter(Intent.ACTION_DELETE);
        desinstala.addDataScheme("package");
        pantalla("com.android.packageinstaller", "PackageInstaller", desinstala);
        IntentFilter document = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        document.addCategory(Intent.CATEGORY_OPENABLE);
        pantalla("com.android.documentsui", "DocumentsUI", document);
        // Android demana els permisos al paquet que el PackageManager diu que els controla
        pantalla(app.getPackageManager().getPermissionControllerPackageName(), "PermissionController",
                new IntentFilter(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS));
        // obre busca una altra app: l'app no s'ofereix a ella mateixa per obrir (VIEW) els seus arxius
        ComponentName principal = new ComponentName(app.getPackageName(), app.getPackageName() + ".MainActivity");
        List<IntentFilter> propis = new ArrayList<>(shadowOf(app.getPackageManager()).getIntentFiltersForActivity(principal));
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(principal);
        for (IntentFilter p : propis) {
            if (!p.hasAction(Intent.ACTION_VIEW)) shadowOf(app.getPackageManager()).addIntentFilterForActivity(principal, p);
        }
        shadowOf(app).checkActivities(true);
    }

    // Una pantalla del sistema: una app de sistema amb una activitat que atén aquests filtres
    private void pantalla(String paquet, String nom, IntentFilter... filtres) {
        instalaApp(paquet, nom, "15", 35, "/system/priv-app/" + nom + ".apk", null, true, false);
        for (IntentFilter f : filtres) filtre(paquet, ".Pantalla", f);
    }

    // Una activitat d'una app, amb el seu filtre (i la categoria per defecte, com startActivity demana)
    private void filtre(String paquet, String classe, IntentFilter f) {
        ComponentName cn = new ComponentName(paquet, paquet + classe);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** La persona dona accés a tots els arxius i els permisos en temps d'execució. */
    public void concedeix() {
        accesATotsElsArxius(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.POST_NOTIFICATIONS);
        // Si l'app té una finestra de permisos oberta, la persona hi diu que sí
        Object p = shadowOf(activitat).getLastRequestedPermission();
        if (p != null && p != respost) permisos(true);
        bomba();
    }

    // Sense decidir (MODE_DEFAULT), Android mira el permís MANAGE_EXTERNAL_STORAGE
    private void accesATotsElsArxius(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                app.getPackageName(), mode);
    }

    /** La persona surt de l'app. */
    public void surt() {
        controlador.pause().stop();
        bomba();
    }

    /** La persona torna a l'app. */
    public void torna() {
        controlador.restart().resume();
        bomba();
    }

    /** Passa el temps, amb el rellotge del telèfon i el de debò. */
    public void passa(long ms) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms));
        long fi = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fi) {
            dorm(Math.min(20, Math.max(1, fi - System.currentTimeMillis())));
            bomba();
        }
    }

    /**
     * La persona toca un botó d'un diàleg obert, pel seu text ("Actualitza"), o el d'una notificació
     * en curs, per l'acció del seu intent ("cancela").
     */
    public void toca(String accio) throws Exception {
        bomba();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            for (Button b : botons(d)) {
                if (accio.equalsIgnoreCase(b.getText().toString())) {
                    b.performClick();
                    bomba();
                    return;
                }
            }
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification.Action[] accions = sbn.getNotification().actions;
            if (accions == null) continue;
            for (Notification.Action a : accions) {
                if (accio.equalsIgnoreCase(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                    a.actionIntent.send();
                    bomba();
                    return;
                }
            }
        }
        throw new IllegalStateException("Cap notificació amb l'acció " + accio);
    }

    /** La persona toca el sensor amb un dit enregistrat (ok) o cancel·la la finestra. */
    public void empremta(boolean ok) {
        bomba();
        if (!ok) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel·lat");
            bomba();
            return;
        }
        // Robolectric acaba la sessió sense xifrador: el resultat porta el que l'app ha donat
        Object model = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                androidx.biometric.BiometricPrompt.class, "getViewModel",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                        androidx.fragment.app.FragmentActivity.class, activitat));
        androidx.biometric.BiometricPrompt.CryptoObject co =
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(model, "getCryptoObject");
        Object sessio = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                ShadowBiometricPrompt.class, "requireAndClearCurrentSession");
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback cb =
                org.robolectric.util.ReflectionHelpers.getField(sessio, "callback");
        java.util.concurrent.Executor executor = org.robolectric.util.ReflectionHelpers.getField(sessio, "executor");
        android.hardware.biometrics.BiometricPrompt.AuthenticationResult r =
                org.robolectric.util.ReflectionHelpers.callConstructor(
                        android.hardware.biometrics.BiometricPrompt.AuthenticationResult.class,
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                                android.hardware.biometrics.BiometricPrompt.CryptoObject.class,
                                new android.hardware.biometrics.BiometricPrompt.CryptoObject(co.getCipher())),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class,
                                BiometricManager.Authenticators.BIOMETRIC_STRONG));
        executor.execute(() -> cb.onAuthenticationSucceeded(r));
        bomba();
    }

    /** El telèfon té un sensor d'empremtes amb un dit enregistrat. */
    public void ambSensor() {
        ShadowBiometricManager sbm = Shadow.extract(app.getSystemService(BiometricManager.class));
        sbm.setCanAuthenticate(true);
        sbm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    // ---- El bucle: respostes, esdeveniments i el costat del sistema ----

    /** Fa córrer el fil principal i recull el que hagi arribat. */
    public void bomba() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = web.scripts;
        while (llegits < scripts.size()) {
            String s = scripts.get(llegits++);
            if (!s.startsWith(PREFIX)) continue;
            try {
                JSONObject m = new JSONObject(s.substring(PREFIX.length(), s.length() - 1));
                String id = m.optString("callbackId");
                JSONObject r = new JSONObject().put("success", m.optBoolean("success"));
                if (m.has("data")) r.put("data", m.get("data"));
                if (m.has("error")) r.put("error", m.get("error"));
                if (escoltes.containsKey(id)) {
                    if (!m.optBoolean("success") || !m.has("data")) continue;
                    esdeveniments.add(new JSONObject().put("nom", escoltes.get(id)).put("dades", m.get("data")));
                    sortida.accept("<= " + escoltes.get(id) + " " + m.get("data"));
                } else if (pendents.containsKey(id)) {
                    sortida.accept("<- " + pendents.remove(id) + " " + r);
                    respostes.put(id, r);
                }
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        }
        sistema();
    }

    private void sistema() {
        try {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                activitats.add(i);
                if (Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction())) perResultat = i;
                sortida.accept("## activitat " + descriu(i));
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                sortida.accept("## servei " + descriu(i));
                ServiceController<? extends Service> sc = serveis.get(i.getComponent().getClassName());
                if (sc == null) {
                    sc = Robolectric.buildService(
                            Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                    serveis.put(i.getComponent().getClassName(), sc);
                }
                sc.withIntent(i).startCommand(0, 1);
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> sc = serveis.remove(i.getComponent().getClassName());
                if (sc != null) {
                    sortida.accept("## servei aturat " + i.getComponent().getShortClassName());
                    sc.destroy();
                }
            }
            for (ServiceController<? extends Service> sc : new ArrayList<>(serveis.values())) {
                if (shadowOf(sc.get()).isStoppedBySelf()) {
                    serveis.values().remove(sc);
                    sortida.accept("## servei aturat " + sc.get().getClass().getSimpleName());
                    sc.destroy();
                }
            }
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            Set<Integer> vistes = new HashSet<>();
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                vistes.add(sbn.getId());
                String d = descriu(sbn.getNotification());
                if (!d.equals(notificacions.put(sbn.getId(), d))) {
                    sortida.accept("## notificacio " + sbn.getId() + " " + d);
                }
            }
            for (Integer id : new ArrayList<>(notificacions.keySet())) {
                if (!vistes.contains(id)) {
                    notificacions.remove(id);
                    sortida.accept("## notificacio " + id + " treta");
                }
            }
            List<Dialog> ds = ShadowDialog.getShownDialogs();
            while (dialegs < ds.size()) sortida.accept("## dialeg " + descriu(ds.get(dialegs++)));
            // Android respon tot sol una petició de permisos que ja estan concedits
            org.robolectric.shadows.ShadowActivity.PermissionsRequest p = shadowOf(activitat).getLastRequestedPermission();
            if (p != null && p != respost && java.util.Arrays.stream(p.requestedPermissions)
                    .allMatch(x -> app.checkSelfPermission(x) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                permisos(true);
            }
            if (activitat.isFinishing() && !acabada) {
                acabada = true;
                JSONObject r = new JSONObject().put("codi", shadowOf(activitat).getResultCode());
                Intent dades = shadowOf(activitat).getResultIntent();
                if (dades != null) r.put("dades", new JSONObject(descriu(dades)));
                sortida.accept("## acaba " + r);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Un intent en JSON: acció, dades, tipus, paquet, el destí d'un selector, streams i clips. */
    public static String descriu(Intent i) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("accio", i.getAction());
        o.putOpt("dades", i.getDataString());
        o.putOpt("tipus", i.getType());
        o.putOpt("paquet", i.getPackage());
        if (i.getComponent() != null) o.put("component", i.getComponent().getClassName());
        Intent desti = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (desti != null) o.put("desti", new JSONObject(descriu(desti)));
        Object stream = i.getExtras() == null ? null : i.getExtras().get(Intent.EXTRA_STREAM);
        if (stream != null) o.put("stream", stream instanceof List ? new JSONArray(
                ((List<?>) stream).stream().map(String::valueOf).toArray()) : String.valueOf(stream));
        if (i.getClipData() != null) {
            JSONArray clips = new JSONArray();
            for (int k = 0; k < i.getClipData().getItemCount(); k++) {
                clips.put(String.valueOf(i.getClipData().getItemAt(k).getUri()));
            }
            o.put("clips", clips);
        }
        return o.toString();
    }

    private static String descriu(Notification n) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("titol", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        o.putOpt("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        if (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) o.put("progres", "?");
        else if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            o.put("progres", n.extras.getInt(Notification.EXTRA_PROGRESS));
        }
        if (n.actions != null) {
            JSONArray a = new JSONArray();
            for (Notification.Action ac : n.actions) a.put(String.valueOf(ac.title));
            o.put("accions", a);
        }
        return o.toString();
    }

    // Un diàleg: títol, missatge, botons i si es pot tancar sense triar-ne cap
    private static String descriu(Dialog d) throws org.json.JSONException {
        ShadowDialog s = Shadow.extract(d);
        JSONObject o = new JSONObject();
        o.putOpt("titol", s.getTitle());
        if (s instanceof ShadowAlertDialog) o.putOpt("missatge", ((ShadowAlertDialog) s).getMessage());
        JSONArray b = new JSONArray();
        for (Button bt : botons(d)) b.put(bt.getText());
        o.put("botons", b);
        o.put("tancable", s.isCancelable());
        return o.toString();
    }

    private static List<Button> botons(Dialog d) {
        List<Button> l = new ArrayList<>();
        if (!(d instanceof AlertDialog)) return l;
        for (int w : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = ((AlertDialog) d).getButton(w);
            if (b != null && b.getVisibility() == View.VISIBLE) l.add(b);
        }
        return l;
    }

    private static void dorm(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** La persona respon la finestra de permisos que l'app ha obert: els concedeix o no. */
    public void permisos(boolean concedeix) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest p;
        long limit = System.currentTimeMillis() + 10_000;
        while ((p = shadowOf(activitat).getLastRequestedPermission()) == null || p == respost) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("Cap petició de permisos");
            dorm(5);
            bomba();
        }
        int[] r = new int[p.requestedPermissions.length];
        if (concedeix) shadowOf(app).grantPermissions(p.requestedPermissions);
        else java.util.Arrays.fill(r, android.content.pm.PackageManager.PERMISSION_DENIED);
        activitat.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
        respost = p;
        bomba();
    }
}
