// Stand-in for the device's open(2) of a directory (O_RDONLY, for fsync), and for stat/lstat, chmod and rename as the device does them: Robolectric's ShadowLinux opens files only, reports every readable file as readable by all and leaves chmod and rename undone.
package standin;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.system.StructStat;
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

    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        return status(path, "stat");
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        return status(path, "lstat", LinkOption.NOFOLLOW_LINKS);
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // values() runs from OWNER_READ (0400) down to OTHERS_EXECUTE (0001).
        for (int index = 0; index < bits.length; index++) {
            if ((mode & (0400 >> index)) != 0) permissions.add(bits[index]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException error) {
            throw new ErrnoException("chmod", android.system.OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new ErrnoException("rename", android.system.OsConstants.ENOENT);
        }
    }

    private static StructStat status(String path, String call, LinkOption... options) throws ErrnoException {
        try {
            Path file = Paths.get(path);
            Map<String, Object> unix = Files.readAttributes(file, "unix:dev,ino,mode,nlink,uid,gid,rdev,size", options);
            // Unlike stat(2), atime, mtime and ctime all take the last-modified whole second,
            // st_blksize is fixed at 4096, and st_blocks comes from the size rather than from the
            // file system: a 1000-byte file gives (1000 + 511) / 512 = 2.
            long modified = Files.getLastModifiedTime(file, options).toMillis() / 1000;
            return new StructStat((Long) unix.get("dev"), (Long) unix.get("ino"), (Integer) unix.get("mode"),
                (Integer) unix.get("nlink"), (Integer) unix.get("uid"), (Integer) unix.get("gid"), (Long) unix.get("rdev"),
                (Long) unix.get("size"), modified, modified, modified, 4096, ((Long) unix.get("size") + 511) / 512);
        } catch (IOException error) {
            // Every I/O failure here, in chmod and in rename becomes ENOENT, whereas the device's
            // calls report the actual errno.
            throw new ErrnoException(call, android.system.OsConstants.ENOENT);
        }
    }
}
