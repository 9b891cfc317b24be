// Peça de l'amfitrió, no de l'app: l'inici. Arrenca l'app sota Robolectric (el seu Android aquí)
// amb el pont real de Capacitor i la fa anar amb línies, com ho faria la capa web (Plugin.metode
// {json}) i com ho faria Android (les línies que comencen amb "!"). Vegeu el README.
// Ús: eines/inicia.sh <carpeta> [--extraible <carpeta>] [fitxer de línies]
package cat.xoriguer.arxius.hoste;

import android.content.Intent;
import android.net.Uri;

import cat.xoriguer.arxius.MainActivity;
import cat.xoriguer.arxius.TriaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Inici {

    public static void main(String[] args) {
        String extraible = "";
        String fitxer = "";
        String carpeta = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--extraible")) extraible = args[++i];
            else if (carpeta == null) carpeta = args[i];
            else fitxer = args[i];
        }
        if (carpeta == null) {
            System.err.println("Ús: eines/inicia.sh <carpeta> [--extraible <carpeta>] [fitxer]");
            System.exit(2);
        }
        System.setProperty("arxius.carpeta", carpeta);
        System.setProperty("arxius.extraible", extraible);
        System.setProperty("arxius.linies", fitxer);
        Result r = new JUnitCore().run(Inici.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void inicia() throws Exception {
        File carpeta = new File(System.getProperty("arxius.carpeta")).getAbsoluteFile();
        String ext = System.getProperty("arxius.extraible", "");
        File extraible = ext.isEmpty() ? null : new File(ext).getAbsoluteFile();
        carpeta.mkdirs();
        if (extraible != null) extraible.mkdirs();
        String fitxer = System.getProperty("arxius.linies", "");
        BufferedReader entrada = new BufferedReader(fitxer.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(fitxer));
        String linia = seguent(entrada);
        Hoste h;
        if (linia != null && linia.startsWith("!inicia ")) {
            // !inicia Tria {intent}: una altra app demana un arxiu
            String[] p = linia.split(" ", 3);
            JSONObject o = p.length > 2 ? new JSONObject(p[2]) : new JSONObject();
            h = Hoste.arrenca(carpeta, extraible,
                    p[1].equals("Tria") ? TriaActivity.class : MainActivity.class,
                    intentDe(o), o.optString("cridant", null), System.out::println);
            linia = seguent(entrada);
        } else {
            h = Hoste.arrenca(carpeta, extraible, MainActivity.class, null, null, System.out::println);
        }
        h.ambSensor();
        h.resolComUnTelefon();
        // Les línies arriben d'un altre fil: mentre s'espera la següent, l'app segueix i el que
        // arriba s'escriu (una línia buida vol dir que l'entrada s'ha acabat)
        BlockingQueue<String> cua = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try {
                for (String l; (l = seguent(entrada)) != null; ) cua.add(l);
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
            cua.add("");
        }, "entrada").start();
        for (; linia != null; linia = seguent(h, cua)) {
            try {
                executa(h, linia);
            } catch (Exception | AssertionError e) {
                System.out.println("!! " + linia + ": " + e);
            }
        }
        h.esperaTotes();
        // El que l'app encara fa al fil principal (com acabar l'activitat)
        h.passa(300);
    }

    private static String seguent(Hoste h, BlockingQueue<String> cua) throws Exception {
        String l;
        while ((l = cua.poll(20, TimeUnit.MILLISECONDS)) == null) h.bomba();
        return l.isEmpty() ? null : l;
    }

    private static String seguent(BufferedReader entrada) throws Exception {
        String l;
        while ((l = entrada.readLine()) != null) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) return l;
        }
        return null;
    }

    private static void executa(Hoste h, String linia) throws Exception {
        if (!linia.startsWith("!")) {
            // Plugin.metode {json}, i amb " &" al final no s'espera la resposta
            boolean espera = !linia.endsWith(" &");
            if (!espera) linia = linia.substring(0, linia.length() - 2).trim();
            int sp = linia.indexOf(' ');
            String nom = sp < 0 ? linia : linia.substring(0, sp);
            JSONObject opcions = sp < 0 ? new JSONObject() : new JSONObject(linia.substring(sp + 1));
            String connector = nom.substring(0, nom.indexOf('.'));
            String metode = nom.substring(nom.indexOf('.') + 1);
            String id = h.envia(connector, metode, opcions);
            if (espera && !metode.equals("addListener")) h.espera(id);
            else h.bomba();
            return;
        }
        String[] p = linia.split(" ", 2);
        String resta = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "!intent":
                h.intent(intentDe(new JSONObject(resta)));
                break;
            case "!resultat": {
                JSONObject o = resta.isEmpty() ? new JSONObject() : new JSONObject(resta);
                h.resultat(o.has("data") ? new Intent().setData(uri(o.getString("data"))) : null);
                break;
            }
            case "!app": {
                JSONObject o = new JSONObject(resta);
                h.instalaApp(o.getString("paquet"), o.optString("nom", o.getString("paquet")),
                        o.optString("versio", "1.0"), o.optLong("codi", 1),
                        o.optString("apk", "/data/app/" + o.getString("paquet") + "/base.apk"),
                        cadenes(o.optJSONArray("splits")), o.optBoolean("sistema"), o.optBoolean("llancador", true));
                if (o.has("obre")) h.obre(o.getString("paquet"), cadenes(o.getJSONArray("obre")));
                break;
            }
            case "!concedeix":
                h.concedeix();
                break;
            case "!surt":
                h.surt();
                break;
            case "!torna":
                h.torna();
                break;
            case "!espera":
                h.passa(Long.parseLong(resta));
                break;
            case "!toca":
                h.toca(resta);
                break;
            case "!empremta":
                h.empremta(!resta.equals("no"));
                break;
            default:
                throw new IllegalArgumentException("Línia desconeguda");
        }
    }

    /** Un intent des del seu JSON: action, data, type, stream, text, mimes, multiple. */
    static Intent intentDe(JSONObject o) throws Exception {
        String accio = o.optString("action", Intent.ACTION_MAIN);
        if (!accio.contains(".")) accio = "android.intent.action." + accio;
        Intent i = new Intent(accio);
        Uri dades = o.has("data") ? uri(o.getString("data")) : null;
        String tipus = o.optString("type", null);
        if (dades != null && tipus != null) i.setDataAndType(dades, tipus);
        else if (dades != null) i.setData(dades);
        else if (tipus != null) i.setType(tipus);
        if (Intent.ACTION_GET_CONTENT.equals(accio)) i.addCategory(Intent.CATEGORY_OPENABLE);
        JSONArray stream = o.optJSONArray("stream");
        if (stream != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int k = 0; k < stream.length(); k++) uris.add(uri(stream.getString(k)));
            if (Intent.ACTION_SEND_MULTIPLE.equals(accio)) {
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }
        if (o.has("text")) i.putExtra(Intent.EXTRA_TEXT, o.getString("text"));
        if (o.has("mimes")) i.putExtra(Intent.EXTRA_MIME_TYPES, cadenes(o.getJSONArray("mimes")));
        if (o.has("multiple")) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, o.getBoolean("multiple"));
        return i;
    }

    // Una llista JSON de textos (o null)
    private static String[] cadenes(JSONArray a) throws Exception {
        if (a == null) return null;
        String[] s = new String[a.length()];
        for (int k = 0; k < s.length; k++) s[k] = a.getString(k);
        return s;
    }

    // Un camí és un Uri file://; la resta, tal com ve
    private static Uri uri(String s) {
        return s.startsWith("/") ? Uri.fromFile(new File(s)) : Uri.parse(s);
    }
}
