/*
 * The payments server's API: the Retrofit service on BuildConfig.BASE_URL (or the goter.base_url
 * setting), the login token that later calls carry, and the callback that locks the app when the
 * server answers that the licence is inactive.
 */
package com.business.goter.data

import com.business.goter.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AppViewModel.login fills exactly one of password and pin. A default Gson leaves null fields out
 * of the JSON, so the server receives only the field in use.
 */
data class LoginReq(val mobile: String, val password: String?, val pin: String?)
data class LoginResp(val success: Boolean, val token: String?, val message: String?)
data class BasicResp(val success: Boolean, val message: String?)
data class Me(val name: String?, val mobile: String?, val balance: Double?, val unsettled: Double?, val has_pin: Boolean?)
/**
 * The snake_case property names are used as the JSON keys, so renaming a property breaks parsing
 * unless a serialized-name annotation is added.
 */
data class Branding(val app_name: String?, val primary_color: String?, val min_version_code: Int?, val update_message: String?)

data class Biller(
    val code: String?, val name: String?, val biller_id: String?,
    val opt_input: String?, val opt_input2: String?, val opt_msg: String?,
    val opt_input_type: String?, val opt_input2_type: String?, val bill_fetch: Boolean?
)
data class BbpsCategory(val key: String, val label: String, val billers: List<Biller>)
data class BbpsBillersResponse(val categories: List<BbpsCategory>)
data class OperatorStatus(val available: Boolean, val reason: String?)
/**
 * Wraps list replies whose array sits under a "data" key, for example {"data":["A","B"]} for LPG
 * states.
 */
data class DataList<T>(val data: List<T>)
data class LpgDealer(val code: String?, val name: String?)
data class BillDetail(val bill_amount: Double?, val bill_date: String?, val bill_period: String?, val customer_name: String?)
data class BillOutput(val fetch_status: String?, val bill_cnt: String?, val amount: Double?, val bill_details: List<BillDetail>?)
data class BillFetchResp(val success: Boolean, val output_parsed: BillOutput?)

data class Member(
    val id: Int, val name: String?, val mobile: String?, val balance: Double,
    val status: String?, val active: Boolean, val childCount: Int
)
data class DownlineStats(val total: Int, val activeCount: Int, val totalBalance: Double)
data class DownlineResp(val role: String?, val members: List<Member>, val stats: DownlineStats?)
data class AddBalanceReq(val member_id: Int, val amount: Double, val note: String, val remark: String)
data class RevokeBalanceReq(val member_id: Int, val amount: Double, val note: String, val remark: String)
data class StatusReq(val member_id: Int)
data class AddMemberReq(val name: String, val mobile: String, val email: String, val password: String)

/**
 * The paths are relative, and Retrofit appends them to the base URL. Retrofit refuses a base URL
 * that does not end in "/".
 */
interface ApiService {
    @POST("auth/login") suspend fun login(@Body req: LoginReq): LoginResp
    @GET("me") suspend fun me(): Me
    @GET("app/config") suspend fun branding(): Branding

    @GET("bbps/billers") suspend fun bbpsBillers(): BbpsBillersResponse
    @GET("bbps/operator-status") suspend fun operatorStatus(@Query("code") code: String, @Query("type") type: String): OperatorStatus
    @GET("bbps/lpg/states") suspend fun lpgStates(): DataList<String>
    @GET("bbps/lpg/districts") suspend fun lpgDistricts(@Query("state") state: String): DataList<String>
    @GET("bbps/lpg/dealers") suspend fun lpgDealers(@Query("state") state: String, @Query("district") district: String): DataList<LpgDealer>
    // The body is a free-form map, so its keys are sent exactly as the caller spells them.
    @POST("bbps/bill-fetch") suspend fun billFetch(@Body req: Map<String, String?>): BillFetchResp

    @GET("team/downline") suspend fun downline(): DownlineResp
    @POST("team/add-balance") suspend fun addBalance(@Body req: AddBalanceReq): BasicResp
    @POST("team/revoke-balance") suspend fun revokeBalance(@Body req: RevokeBalanceReq): BasicResp
    @POST("team/activate") suspend fun activateMember(@Body req: StatusReq): BasicResp
    @POST("team/deactivate") suspend fun deactivateMember(@Body req: StatusReq): BasicResp
    @POST("team/add-member") suspend fun addMember(@Body req: AddMemberReq): BasicResp
}

object ApiClient {
    /** Set by MainActivity; called when the server answers that the app's licence is inactive. */
    var onLicenseInactive: (() -> Unit)? = null
    /** The login token; every request after login carries it. */
    var token: String? = null

    /**
     * This is read again on every access. service captures it only once, on first use, while
     * bbpsFetchBill reads it on each call.
     */
    private val baseUrl: String get() = System.getProperty("goter.base_url") ?: BuildConfig.BASE_URL

    /**
     * Every request through this client, whether from Retrofit or from bbpsFetchBill, passes
     * through this one interceptor.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request().newBuilder()
            // The token is read per request, so before login no Authorization header is sent, and
            // setting token after login applies to every later call.
            token?.let { req.header("Authorization", "Bearer $it") }
            val res = chain.proceed(req.build())
            // peekBody copies at most 4096 bytes without consuming the body, so AppViewModel.api
            // can still read the error body. Only a 403 whose first 4096 bytes contain the marker
            // fires the callback. The callback runs on the thread executing the request, which is
            // not necessarily the main thread.
            if (res.code == 403 && res.peekBody(4096).string().contains("license_inactive")) onLicenseInactive?.invoke()
            res
        }.build()
    }

    /**
     * The service is built on first access and then reused, so later changes to goter.base_url do
     * not affect it.
     */
    val service: ApiService by lazy {
        Retrofit.Builder().baseUrl(baseUrl).client(http)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(ApiService::class.java)
    }

    /** Asks for the bill of one account in the raw form; null when the server sends no JSON. */
    suspend fun bbpsFetchBill(billerId: String?, number: String, extra: String): JSONObject? = withContext(Dispatchers.IO) {
        // The URL is made by plain concatenation, so baseUrl must end in "/". toHttpUrl throws on
        // a malformed result. A null billerId is sent as an empty value, and addQueryParameter
        // encodes each value.
        val url = "${baseUrl}bbps/fetch".toHttpUrl().newBuilder()
            .addQueryParameter("biller_id", billerId.orEmpty())
            .addQueryParameter("number", number).addQueryParameter("extra", extra).build()
        // execute blocks, which is why this runs on Dispatchers.IO, and use closes the response. A
        // non-2xx reply is still parsed. An empty or non-JSON body gives null, but a network
        // failure propagates as an exception because runCatching wraps only the parse.
        http.newCall(Request.Builder().url(url).build()).execute().use { res ->
            res.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() }
        }
    }
}
