package cat.xoriguer.arxius;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Connector d'actualitzacions que les dues activitats registren. El codi Java no en crida cap
 * membre: només ha de ser-hi perquè la capa web el trobi pel seu nom.
 */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {
}
