/*
 * Suspend block that hands inputStream and destination to FileUtils.writeIsToFile; the scope
 * argument is unused.
 */
package com.alrira.alrira.utilities

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.InputStream

internal class WriteIsToFileTask(private val inputStream: InputStream, private val destination: File) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FileUtils.writeIsToFile(inputStream,destination)
    }
}
