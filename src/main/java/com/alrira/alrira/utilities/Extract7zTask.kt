/*
 * Suspend block that runs FileUtils.extract7z to unpack archive into folder; the scope argument is
 * ignored.
 */
package com.alrira.alrira.utilities

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class Extract7zTask(private val archive: File, private val folder: File) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FileUtils.extract7z(archive, folder)
    }
}
