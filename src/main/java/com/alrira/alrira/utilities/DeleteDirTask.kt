/*
 * Suspend-block wrapper around FileUtils.deleteDir(dir); the scope argument is ignored.
 */
package com.alrira.alrira.utilities

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class DeleteDirTask(private val dir: File) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FileUtils.deleteDir(dir)
    }
}
