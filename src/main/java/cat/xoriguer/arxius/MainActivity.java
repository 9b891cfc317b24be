package cat.xoriguer.arxius;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activitat principal: una WebView Capacitor, però amb els plugins propis
 * registrats abans d'arrencar el pont.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or they are
        // unavailable.
        registerPlugin(ArxiusPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "arxius");
    }
}
