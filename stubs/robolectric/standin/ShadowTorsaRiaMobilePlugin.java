// Stand-in for the Rust core's TorsaRiaMobilePlugin.initializeRustTls native: TLS counts as prepared.
package standin;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.mobile.TorsaRiaMobilePlugin")
public class ShadowTorsaRiaMobilePlugin {
    @Implementation
    protected boolean initializeRustTls(Context context) {
        return true;
    }
}
