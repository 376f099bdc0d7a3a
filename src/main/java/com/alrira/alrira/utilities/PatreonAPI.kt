/*
 * Wraps Patreon's OAuth2 token and current-user endpoints. validateToken trades an authorization
 * code for a PatreonAuthResponse token pair, which refreshAccessToken, getUser and isPatron then
 * take as input. All requests go through one shared OkHttpClient with execute(), so each call
 * blocks its thread until the server answers. On Android that means calling them off the main
 * thread. Unsuccessful HTTP responses come back as null or FAILURE instead of throwing.
 */
package com.alrira.alrira.utilities

import android.util.Log
import java.io.Serializable
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object PatreonAPI {
    private val constants = com.alrira.alrira.utilities.Constants
    /**
     * One client is reused by every request so its connection pool and dispatcher are shared.
     */
    private val httpClient = OkHttpClient()

    /**
     * Holds the token pair parsed from the token endpoint; Serializable lets it be stored in a
     * Bundle or Intent extra.
     */
    class PatreonAuthResponse (
        val access_token: String,
        val refresh_token: String
    ) : Serializable

    /**
     * FAILURE means the HTTP call itself was not successful, which keeps it apart from a user who
     * simply has no active pledge.
     */
    enum class PatreonUserResponse {
        FAILURE,
        NONPATRON,
        PATRON
    }

    /**
     * Posts the code plus client credentials and redirect URI as a form; a non-2xx status returns
     * null before any parsing.
     */
    fun validateToken(code: String): PatreonAuthResponse? {
        val formBody: RequestBody = FormBody.Builder()
            .add("code", code)
            .add("grant_type", "authorization_code")
            .add("client_id", constants.pacid())
            .add("client_secret", constants.pask())
            .add("redirect_uri", constants.patreonRedirectUrl)
            .build()
        val request = Request.Builder()
            .url("https://www.patreon.com/api/oauth2/token")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(formBody)
            .build()
        // use closes the response on every path, including the early returns inside the block.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null

            // string() consumes the body, so it can be read only once per response.
            val resJSON = JSONObject(response.body?.string())
            val access_token = resJSON.getString("access_token")
            val refresh_token = resJSON.getString("refresh_token")
            try {
                return PatreonAuthResponse(access_token, refresh_token)
            } catch (e: Exception) {
                return null
            }
        }
    }

    @Suppress("unused")
    fun refreshAccessToken(patreonAuthResponse: PatreonAuthResponse): PatreonAuthResponse? {
        // Sends the stored refresh_token with the client credentials to the same token endpoint
        // used by validateToken.
        val formBody: RequestBody = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("refresh_token", patreonAuthResponse.refresh_token)
            .add("client_id", constants.pacid())
            .add("client_secret", constants.pask())
            .build()
        val request = Request.Builder()
            .url("https://www.patreon.com/api/oauth2/token")
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .post(formBody)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null

            val resJSON = JSONObject(response.body?.string())
            // getString throws when either field is missing, and the catch turns that into null.
            try {
                val access_token = resJSON.getString("access_token")
                val refresh_token = resJSON.getString("refresh_token")
                return PatreonAuthResponse(access_token, refresh_token)
            } catch (e: Exception) {
                return null
            }
        }
    }

    @Suppress("unused")
    fun getUser(patreonAuthResponse: PatreonAuthResponse): String? {
        // Same current_user request as isPatron, but the raw JSON text is handed back unparsed.
        val request = Request.Builder()
            .url("https://www.patreon.com/api/oauth2/api/current_user")
            .addHeader("Authorization", "Bearer "+patreonAuthResponse.access_token)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                return response.body?.string()
            } else {
                Log.d("AlriRa","Response message = "+response.message)
                return null
            }
        }
    }

    /**
     * Only the first pledge in the list decides the result.
     */
    fun isPatron(patreonAuthResponse: PatreonAuthResponse): PatreonUserResponse {
        val request = Request.Builder()
            .url("https://www.patreon.com/api/oauth2/api/current_user")
            .addHeader("Authorization", "Bearer "+patreonAuthResponse.access_token)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val userJSON = JSONObject(response.body?.string())
                // Path is data.relationships.pledges.data; for example an empty array gives
                // NONPATRON, and a first pledge whose declined_since is null gives PATRON.
                val pledges = userJSON.getJSONObject("data").getJSONObject("relationships").getJSONObject("pledges")
                val pledgeData: JSONArray = pledges.getJSONArray("data")
                if (pledgeData.length()!=0)
                {
                    // A pledge without a decline date is an active one
                    val valid = pledgeData.getJSONObject(0).getJSONObject("attributes").isNull("declined_since")
                    return if (valid) PatreonUserResponse.PATRON else PatreonUserResponse.NONPATRON
                }
                return PatreonUserResponse.NONPATRON
            } else{
                Log.d("AlriRa","Response message = "+response.message)
                return PatreonUserResponse.FAILURE
            }
        }
    }
}
