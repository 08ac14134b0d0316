// Stand-in for the device's open(2) of a directory (O_RDONLY, for fsync): Robolectric's ShadowLinux opens files only.
package standin;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDirectoryOpen extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        // Robolectric's fsync and close of a descriptor do nothing, so the handle only has to be a live one.
        try {
            return new FileInputStream("/dev/null").getFD();
        } catch (IOException error) {
            throw new ErrnoException("open", android.system.OsConstants.EIO);
        }
    }
}
