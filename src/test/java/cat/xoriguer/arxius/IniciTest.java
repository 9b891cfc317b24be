package cat.xoriguer.arxius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeActivity;

import cat.xoriguer.arxius.hoste.Hoste;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IniciTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
}
