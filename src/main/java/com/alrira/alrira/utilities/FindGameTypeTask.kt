/*
 * Suspend block returning FileUtils.findGameType(folder) as its result; the scope is ignored.
 */
package com.alrira.alrira.utilities

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class FindGameTypeTask(private val folder: File) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return FileUtils.findGameType(folder)
    }
}
