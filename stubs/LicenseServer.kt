// Stands in for the licence server: it recognises no key, so every check is refused.
package com.business.goter.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class LicenseServer : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setResponseCode(403)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody("""{"active":false,"message":"Licence key not recognised"}""")
}
