/*
 * App-wide Compose state: the licence lock, the branding from the payments server, the logged-in
 * user's profile, the login call, and the payment waiting for checkout. api { } runs a service call
 * and turns a refused call into an exception that carries the server's message.
 */
package com.business.goter.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.business.goter.data.ApiClient
import com.business.goter.data.ApiService
import com.business.goter.data.Branding
import com.business.goter.data.LoginReq
import com.business.goter.data.Me
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/** A bill payment handed from the bill form to checkout. */
data class PendingPayment(
    val type: String, val title: String, val biller: String, val fields: List<Pair<String, String>>,
    val code: String, val number: String, val amount: Double, val extra: String?, val refid: String,
    val downReason: String?, val needsPin: Boolean
)

class AppViewModel : ViewModel() {
    var licenseLocked by mutableStateOf(false)
    var branding by mutableStateOf<Branding?>(null)
    var appName by mutableStateOf("Recharge")
    var primaryColor by mutableStateOf(Color(0xFF1E3A8A))
    var me by mutableStateOf<Me?>(null)
    var loading by mutableStateOf(false)
    var loginError by mutableStateOf<String?>(null)
    var pending by mutableStateOf<PendingPayment?>(null)

    suspend fun <T> api(call: suspend (ApiService) -> T): T = try {
        call(ApiClient.service)
    } catch (e: HttpException) {
        val body = e.response()?.errorBody()?.string().orEmpty()
        throw Exception(runCatching { JSONObject(body).optString("message") }.getOrNull()?.ifBlank { null } ?: e.message())
    }

    suspend fun loadBranding() {
        try {
            val b = api { it.branding() }
            branding = b
            b.app_name?.let { appName = it }
            b.primary_color?.let { primaryColor = Color(android.graphics.Color.parseColor(it)) }
        } catch (e: Exception) { }
    }

    fun loadMe() {
        viewModelScope.launch { try { me = api { it.me() } } catch (e: Exception) { } }
    }

    /** Logs in by password, or by PIN when usePin; keeps the token for later calls. */
    fun login(mobile: String, secret: String, usePin: Boolean, onLoggedIn: () -> Unit) {
        loading = true; loginError = null
        viewModelScope.launch {
            try {
                val r = api { it.login(LoginReq(mobile, secret.takeUnless { usePin }, secret.takeIf { usePin })) }
                ApiClient.token = r.token
                onLoggedIn()
            } catch (e: Exception) { loginError = e.message } finally { loading = false }
        }
    }
}
