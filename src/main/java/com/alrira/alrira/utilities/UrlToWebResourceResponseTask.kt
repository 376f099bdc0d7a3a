/*
 * Suspend block that passes its five captured values unchanged to
 * FileUtils.urlToWebResourceResponse and returns that response, which may be null. The scope
 * argument is ignored.
 */
package com.alrira.alrira.utilities

import android.webkit.WebResourceResponse
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class UrlToWebResourceResponseTask(
    private val url: String,
    private val folder: String,
    private val pathMap: Map<String, String>,
    private val logFile: File,
    private val log: Boolean
) : suspend (CoroutineScope) -> WebResourceResponse? {
    override suspend fun invoke(scope: CoroutineScope): WebResourceResponse? {
        return FileUtils.urlToWebResourceResponse(url, folder,pathMap, logFile, log)
    }
}
