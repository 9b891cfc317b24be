/*
 * Checks app start-up in two parts. First, the main activity registers both plugins and answers
 * bridge calls. Second, a minimum-version check against an update service decides whether a
 * blocking dialog sends the user to the store. servei runs a local HTTP server whose reply carries
 * the minimum version and which counts requests. arrencaAmbServei writes that server's address
 * into the manifest metadata before the host starts, so the check reads it at launch. dialeg waits
 * for the check's background thread before reading the latest dialog.
 */
package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import com.getcapacitor.BridgeActivity;

import cat.xoriguer.arxius.hoste.Hoste;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IniciTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both plugin names resolve on the bridge. existeix answers true for a real file and false for
     * a missing one, and both calls succeed.
     */
    @Test
    public void arrencaAmbElsDosConnectorsIRespon() throws Exception {
        File arrel = tmp.newFolder("intern");
        new File(arrel, "hi.txt").createNewFile();
        Hoste h = Hoste.arrenca(arrel, null, MainActivity.class, null, null, null);
        BridgeActivity a = (BridgeActivity) h.activitat;
        assertNotNull(a.getBridge().getPlugin("Arxius"));
        assertNotNull(a.getBridge().getPlugin("XoriguerActualitza"));

        JSONObject r = h.crida("Arxius", "existeix",
                new JSONObject().put("cami", new File(arrel, "hi.txt").getPath()));
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").getBoolean("existeix"));
        r = h.crida("Arxius", "existeix", new JSONObject().put("cami", arrel + "/no.txt"));
        assertFalse(r.getJSONObject("data").getBoolean("existeix"));
    }

    // Un servei d'actualitzacions a 127.0.0.1 que respon {"minima": n}; el manifest hi apunta
    private final AtomicInteger preguntes = new AtomicInteger();

    /**
     * Binds to port 0 so the system picks a free port. It serves /arxius.json with the given
     * minima and returns the base URL. Every request increments preguntes.
     */
    private String servei(int minima) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/arxius.json", e -> {
            preguntes.incrementAndGet();
            byte[] b = ("{\"minima\": " + minima + "}").getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /**
     * Puts the address under the metadata key of the shadow package info before start-up; a new
     * temporary folder serves as the root.
     */
    private Hoste arrencaAmbServei(String adreca) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cat.xoriguer.arxius")
                .applicationInfo.metaData.putString("xoriguer.actualitzacions", adreca);
        return Hoste.arrenca(tmp.newFolder(), null, MainActivity.class, null, null, null);
    }

    // Espera que acabi la comprovació, que va en un fil a part
    private AlertDialog dialeg(Hoste h) throws Exception {
        // Joins the thread named XoriguerObliga for up to 10 s. If that thread has already ended,
        // the loop simply finds nothing to wait for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("XoriguerObliga")) t.join(10_000);
        }
        // The dialog is read only after bomba runs on the host, so any dialog posted by the check
        // is in place.
        h.bomba();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A minimum of 11 forces the update while 10 does not (next test). The dialog cannot be
     * cancelled. Its positive button opens the store listing for this package and finishes the
     * activity.
     */
    @Test
    public void unaVersioMassaVellaObligaAActualitzar() throws Exception {
        Hoste h = arrencaAmbServei(servei(11));
        AlertDialog d = dialeg(h);
        assertNotNull(d);
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.bomba();
        Intent botiga = h.activitats.get(h.activitats.size() - 1);
        assertEquals("market://details?id=cat.xoriguer.arxius", botiga.getDataString());
        assertTrue(h.activitat.isFinishing());
    }

    /**
     * A minimum of 10 passes without a dialog after exactly one request. An address where no
     * service answers shows no dialog either, and the activity keeps running.
     */
    @Test
    public void laVersioMinimaOUnServeiMutNoAturenLApp() throws Exception {
        assertNull(dialeg(arrencaAmbServei(servei(10))));
        assertEquals(1, preguntes.get());
        Hoste h = arrencaAmbServei("http://127.0.0.1:9/");
        assertNull(dialeg(h));
        assertFalse(h.activitat.isFinishing());
    }
}
