// Peça de l'amfitrió (Robolectric), no de l'app: com en un telèfon, getExternalFilesDirs dona una
// carpeta de l'app a cada unitat (la interna i l'extraïble), i d'aquí l'app en treu les arrels.
package cat.xoriguer.arxius.hoste;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OmbraContextImpl extends ShadowContextImpl {

    // Les unitats del telèfon (la interna primer), que Hoste.arrenca dona i ProveidorMedia indexa
    static File[] unitats;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String tipus) {
        if (unitats == null) return super.getExternalFilesDirs(tipus);
        File[] dirs = new File[unitats.length];
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = new File(unitats[i], "Android/data/"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/files"
                    + (tipus == null ? "" : "/" + tipus));
            dirs[i].mkdirs();
        }
        return dirs;
    }
}
