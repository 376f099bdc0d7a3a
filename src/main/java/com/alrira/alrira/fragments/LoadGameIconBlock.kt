/*
 * The scope argument is unused, and invoke returns Unit. The icon reaches callers only through the
 * shared AtomicReference, which they read after the block completes.
 */
package com.alrira.alrira.fragments

import com.alrira.alrira.utilities.FileUtils
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// loads the icon of the game executable into iconFile
class LoadGameIconBlock(
    private val iconFile: AtomicReference<File?>,
    private val execFile: File
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        iconFile.set(FileUtils.getIconFromFile(execFile))
    }
}
