// Stand-in for the Rust core's MainActivity.activityState native: the core is told nothing.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "net.torsaria.android.MainActivity")
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected void activityState(int id, boolean active) {
    }
}
