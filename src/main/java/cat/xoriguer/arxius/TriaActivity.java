package cat.xoriguer.arxius;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activitat amb puent web (Capacitor). Només registra els seus connectors (arxius i actualització)
 * i arrenca el puent.
 */
public class TriaActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle s) {
        registerPlugin(ArxiusPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(s);
    }
}
