/*
 * Moves the temporary file onto the target path, replacing any existing file; failure throws
 * ErrnoException.
 */
package net.torsaria.mobile

import android.system.Os

import java.io.File

internal class RenameTemporaryFile(private val temporary: File, private val file: File) : () -> Unit {
    override fun invoke() {
        Os.rename(temporary.path, file.path)
    }
}
