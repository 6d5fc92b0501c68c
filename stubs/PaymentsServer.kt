// Stands in for the payments server's mobile API (/api/mobile/): login, profile, branding, BBPS
// billers and bills, LPG dealers and the distributor's team, all kept in memory from the seed JSON.
package com.business.goter.stubs

import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.BillDetail
import com.business.goter.data.BillFetchResp
import com.business.goter.data.BillOutput
import com.business.goter.data.Branding
import com.business.goter.data.DataList
import com.business.goter.data.DownlineResp
import com.business.goter.data.DownlineStats
import com.business.goter.data.LoginResp
import com.business.goter.data.LpgDealer
import com.business.goter.data.Me
import com.business.goter.data.Member
import com.business.goter.data.OperatorStatus
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class PaymentsServer(seedJson: String) : Dispatcher() {
    class User(
        val id: Int, val name: String, val mobile: String, val email: String, val password: String,
        val pin: String?, val role: String, var balance: Double, val unsettled: Double,
        var active: Boolean, val parent: Int?
    )
    /** A bill; one with a mobile is found only when the fetch also sends that registered mobile. */
    class Bill(
        val biller: String, val account: String, val mobile: String?, val bill_amount: Double,
        val bill_date: String, val bill_period: String, val customer_name: String
    )
    class LpgDistrict(val name: String, val dealers: List<LpgDealer>)
    class LpgState(val state: String, val districts: List<LpgDistrict>)
    private class Seed(
        val app: Branding, val license_active: Boolean, val users: List<User>,
        val categories: List<BbpsCategory>, val outages: Map<String, String>,
        val bills: List<Bill>, val lpg: List<LpgState>
    )

    /** Thrown inside a handler to answer with a refusal. */
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val seed = gson.fromJson(seedJson, Seed::class.java)

    var licenseActive: Boolean = seed.license_active
    var minVersionCode: Int = seed.app.min_version_code ?: 1
    val users: MutableList<User> = seed.users.toMutableList()
    val bills: MutableList<Bill> = seed.bills.toMutableList()
    /** Login token -> user id. */
    private val tokens = mutableMapOf<String, Int>()
    private var refCounter = 0

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return refuse(404, "Not found")
        val path = url.encodedPath.removePrefix("/api/mobile/")
        if (!licenseActive && path != "app/config") {
            return json(403, mapOf("success" to false, "code" to "license_inactive", "message" to "Licence inactive"))
        }
        return try {
            val bodyText = request.body.readUtf8()
            val body = if (bodyText.isBlank()) JsonObject()
                else runCatching { JsonParser.parseString(bodyText).asJsonObject }.getOrNull() ?: throw Refusal(400, "Invalid request")
            val q = { name: String -> url.queryParameter(name).orEmpty() }
            val me = { currentUser(request) }
            val answer: Any = when ("${request.method} $path") {
                "POST auth/login" -> login(body)
                "GET me" -> me().let { Me(it.name, it.mobile, it.balance, it.unsettled, it.pin != null) }
                "GET app/config" -> Branding(seed.app.app_name, seed.app.primary_color, minVersionCode, seed.app.update_message)
                "GET bbps/billers" -> BbpsBillersResponse(seed.categories)
                "GET bbps/operator-status" -> OperatorStatus(q("code") !in seed.outages, seed.outages[q("code")])
                "GET bbps/lpg/states" -> DataList(seed.lpg.map { it.state })
                "GET bbps/lpg/districts" -> DataList(lpgState(q("state"))?.districts?.map { it.name }.orEmpty())
                "GET bbps/lpg/dealers" -> DataList(lpgState(q("state"))?.districts
                    ?.firstOrNull { norm(it.name) == norm(q("district")) }?.dealers.orEmpty())
                "POST bbps/bill-fetch" -> billFetch(body)
                "GET bbps/fetch" -> rawFetch(q("biller_id"), q("number"), q("extra"))
                "GET team/downline" -> downline(me())
                "POST team/add-balance" -> addBalance(me(), body)
                "POST team/revoke-balance" -> revokeBalance(me(), body)
                "POST team/activate" -> setActive(me(), body, true)
                "POST team/deactivate" -> setActive(me(), body, false)
                "POST team/add-member" -> addMember(me(), body)
                else -> throw Refusal(404, "Not found")
            }
            json(200, answer)
        } catch (r: Refusal) {
            refuse(r.status, r.message ?: "")
        }
    }

    private fun login(body: JsonObject): LoginResp {
        val user = users.firstOrNull { it.mobile == body.str("mobile") }
        val pin = body.str("pin")
        val matches = if (pin != null) user?.pin == pin else user?.password == body.str("password")
        if (user == null || !matches) throw Refusal(401, if (pin != null) "Invalid mobile or PIN" else "Invalid mobile or password")
        if (!user.active) throw Refusal(403, "Account is inactive")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return LoginResp(true, token, null)
    }

    private fun billFetch(body: JsonObject): BillFetchResp {
        val code = body.str("biller_id")
        if (seed.categories.none { c -> c.billers.any { it.code == code } }) throw Refusal(404, "Unknown biller")
        val found = billsFor(code, body.str("account_number"), body.str("mobile"))
        val output = when (found.size) {
            0 -> BillOutput("FAILED", "0", null, emptyList())
            1 -> BillOutput("SUCCESS", "1", found[0].bill_amount, found)
            else -> BillOutput("SUCCESS", found.size.toString(), null, found)
        }
        return BillFetchResp(true, output)
    }

    /** The older raw fetch: here biller_id is the biller's biller_id field, not its code. */
    private fun rawFetch(billerId: String, number: String, extra: String): Map<String, Any> {
        val biller = seed.categories.flatMap { it.billers }.firstOrNull { it.biller_id == billerId }
        val found = if (biller == null) emptyList() else billsFor(biller.code, number, extra)
        if (found.isEmpty()) return mapOf("status" to "NEGATIVE", "remarks" to listOf("No bill found for this account"))
        val answer = linkedMapOf<String, Any>("status" to "SUCCESS", "refid" to String.format(Locale.US, "R%06d", ++refCounter))
        if (found.size == 1) answer["billAmount"] = rupees(found[0].bill_amount!! / 100)
        answer["data"] = found
        return answer
    }

    private fun downline(me: User): DownlineResp {
        val members = users.filter { it.parent == me.id }.map { u ->
            Member(u.id, u.name, u.mobile, u.balance, if (u.active) "active" else "inactive", u.active,
                users.count { it.parent == u.id })
        }
        return DownlineResp(me.role, members,
            DownlineStats(members.size, members.count { it.active }, members.sumOf { it.balance }))
    }

    private fun addBalance(me: User, body: JsonObject): Map<String, Any> {
        val member = teamMember(me, body)
        val amount = body.num("amount")
        if (amount < 1) throw Refusal(400, "Invalid amount")
        if (amount > me.balance) throw Refusal(400, "Insufficient balance: you have ₹${rupees(me.balance)}")
        me.balance -= amount
        member.balance += amount
        return ok("Balance added")
    }

    private fun revokeBalance(me: User, body: JsonObject): Map<String, Any> {
        val member = teamMember(me, body)
        val amount = body.num("amount")
        if (amount < 1) throw Refusal(400, "Invalid amount")
        val taken = minOf(amount, member.balance)
        member.balance -= taken
        me.balance += taken
        return ok("Balance revoked")
    }

    private fun setActive(me: User, body: JsonObject, active: Boolean): Map<String, Any> {
        teamMember(me, body).active = active
        return ok(if (active) "Member activated" else "Member deactivated")
    }

    private fun addMember(me: User, body: JsonObject): Map<String, Any> {
        val name = body.str("name").orEmpty().trim()
        val mobile = body.str("mobile").orEmpty().trim()
        val email = body.str("email").orEmpty().trim()
        val password = body.str("password").orEmpty()
        when {
            name.length < 2 -> throw Refusal(400, "Name must be at least 2 characters")
            "@" !in email -> throw Refusal(400, "Enter a valid email")
            !mobile.matches(Regex("\\d{10}")) -> throw Refusal(400, "Mobile must be exactly 10 digits")
            password.length < 6 -> throw Refusal(400, "Password must be at least 6 characters")
            users.any { it.mobile == mobile } -> throw Refusal(409, "Mobile already registered")
        }
        val id = (users.maxOfOrNull { it.id } ?: 0) + 1
        users += User(id, name, mobile, email, password, null, "RETAILER", 0.0, 0.0, true, me.id)
        return ok("Member added")
    }

    private fun currentUser(request: RecordedRequest): User {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val id = tokens[token] ?: throw Refusal(401, "Please log in")
        return users.first { it.id == id }
    }

    private fun teamMember(me: User, body: JsonObject): User {
        val id = body.num("member_id").toInt()
        return users.firstOrNull { it.id == id && it.parent == me.id } ?: throw Refusal(404, "Member not found")
    }

    private fun billsFor(code: String?, account: String?, mobile: String?) = bills
        .filter { it.biller == code && it.account == account && (it.mobile == null || it.mobile == mobile) }
        .map { BillDetail(it.bill_amount, it.bill_date, it.bill_period, it.customer_name) }

    private fun lpgState(name: String) = seed.lpg.firstOrNull { it.state == name }

    /** The district form the app sends: no dots or apostrophes, spaces as underscores. */
    private fun norm(d: String) = d.replace(".", "").replace("'", "").replace(" ", "_")

    private fun rupees(amount: Double) = String.format(Locale.US, "%.2f", amount)

    private fun ok(message: String) = mapOf("success" to true, "message" to message)

    private fun refuse(status: Int, message: String) = json(status, mapOf("success" to false, "message" to message))

    private fun json(status: Int, answer: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(answer))

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.num(key: String): Double =
        runCatching { get(key).asDouble }.getOrElse { throw Refusal(400, "Invalid $key") }
}
