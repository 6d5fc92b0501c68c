// Stands in for the app's two back ends during tests: starts the payments and licence stand-ins
// once per JVM on 127.0.0.1 and points the app at them through the goter.* system properties.
package com.business.goter.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer

object StubServers {
    private val host = InetAddress.getByName("127.0.0.1")
    private val seed = StubServers::class.java.getResource("/payments-seed.json")!!.readText()

    val payments = MockWebServer().apply { dispatcher = PaymentsServer(seed); start(host, 0) }
    val license = MockWebServer().apply { dispatcher = LicenseServer(); start(host, 0) }

    init {
        System.setProperty("goter.base_url", payments.url("/api/mobile/").toString())
        System.setProperty("goter.license_server", license.url("/api/license").toString())
    }

    /** Puts a payments server freshly built from the seed in place and returns it. */
    @Synchronized
    fun fresh(): PaymentsServer = PaymentsServer(seed).also { payments.dispatcher = it }
}
