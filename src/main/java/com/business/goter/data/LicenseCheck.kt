/*
 * Asks the licence server (BuildConfig.LICENSE_SERVER, or the goter.license_server setting) whether
 * this app's licence key is active. Only the server's yes unlocks: a refusal, a bad answer or no
 * answer locks. The result is stored with its time, so locked() applies it at the next start.
 */
package com.business.goter.data

import android.content.Context
import com.business.goter.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LicenseCheck {
    /** A non-forced check within this time of the last one reuses its answer. */
    private const val REUSE_MS = 5 * 60_000L
    private val http = OkHttpClient()

    private fun prefs(context: Context) = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    fun locked(context: Context): Boolean = prefs(context).getBoolean("locked", false)

    /** Returns true when the app is locked. */
    suspend fun check(context: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val prefs = prefs(context)
        if (!force && System.currentTimeMillis() - prefs.getLong("checked_at", 0) < REUSE_MS) return@withContext locked(context)
        val url = System.getProperty("goter.license_server") ?: BuildConfig.LICENSE_SERVER
        val body = JSONObject().put("license_key", BuildConfig.LICENSE_KEY)
            .put("app_id", BuildConfig.APPLICATION_ID).toString()
        val active = try {
            http.newCall(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build())
                .execute().use { it.isSuccessful && JSONObject(it.body?.string() ?: "").optBoolean("active") }
        } catch (e: Exception) { false }
        prefs.edit().putBoolean("locked", !active).putLong("checked_at", System.currentTimeMillis()).apply()
        !active
    }
}
