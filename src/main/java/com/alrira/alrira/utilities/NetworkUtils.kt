package com.alrira.alrira.utilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain GET requests: the body as a string, or null when the request fails or is not successful.
 */
object NetworkUtils {
    private val httpClient = OkHttpClient()

    fun stringFromUrl(url: String): String? {
        return try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            LogUtils.log("NetworkUtils : " + url + " : " + e.toString())
            null
        }
    }

    suspend fun stringFromUrlAsync(url: String): String? = withContext(Dispatchers.IO) {
        stringFromUrl(url)
    }
}
