package cat.xoriguer.arxius;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activitat amb pont web (Capacitor). Només registra els seus connectors (arxius i actualització)
 * i arrenca el pont.
 */
public class TriaActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ArxiusPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(savedInstanceState);
    }
}
