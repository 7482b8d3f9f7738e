// Stand-in for the Melderel web-payment service and its error-report service, test/dev only. One
// loopback server (127.0.0.1, free port): web SDK init (-> base URL), payment URL, the payment
// page, invoice, consume and skus; report init (-> report config) and error posts. Every reply is
// computed from the in-memory state (catalog, payments, reports) and the request. It answers
// unpaid: the payment page never completes a payment and the invoice of an unpaid payment is
// refused (402). Only test code sets [paid]; then the payment page completes the payment and
// returns to the app's callback deep link, and the invoice is signed with this stand-in's key.
// pointLibraryHere() sets the system properties the library reads its fixed addresses from.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class MelderelWebStandIn(private val catalog: Map<String, String>) {
    private val server = MockWebServer()
    lateinit var url: String
        private set

    /** Only tests set this: then payments are completed by the payment page. */
    @Volatile var paid = false
    /** Report config handed out by report init; tests may change the rules. */
    @Volatile var reportSampleRate = 100
    @Volatile var reportLogLevel = "DEBUG"

    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    private class Payment(val id: String, val sessionId: String, val installId: String, val packageName: String,
                          val sku: String, val payload: String?, val callback: String) {
        var token: String? = null
        var consumed = false
    }
    private val lock = Any()
    private val payments = mutableMapOf<String, Payment>()
    /** Error reports received, as their JSON bodies. */
    val reports = mutableListOf<String>()
    private val gson = Gson()

    private class Fail(val status: Int, message: String) : Exception(message)

    fun start(): MelderelWebStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(lock) { handle(request) }
            } catch (f: Fail) {
                json(f.status, JsonObject().apply { addProperty("message", f.message) })
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        return this
    }

    fun stop() = server.close()

    /** The session a payment was started in (what the payment page returns to the app). */
    fun sessionOf(paymentId: String): String? = synchronized(lock) { payments[paymentId]?.sessionId }

    /** Points the library's fixed addresses (web init, report init) at this server. */
    fun pointLibraryHere(): MelderelWebStandIn {
        System.setProperty("melderel.web.init", "$url/v1/init")
        System.setProperty("melderel.report.init", "$url/report/init")
        return this
    }

    private fun json(status: Int, body: Any) = MockResponse.Builder().code(status)
        .addHeader("Content-Type", "application/json").body(if (body is String) body else gson.toJson(body)).build()

    private fun body(req: RecordedRequest): JsonObject =
        req.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()

    private fun JsonObject.s(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString

    private fun handle(req: RecordedRequest): MockResponse {
        val path = req.url.encodedPath
        if (path == "/report/init") return json(200, mapOf("reportEnabled" to true, "reportUrl" to "$url/report/errors",
            "reportSampleRate" to reportSampleRate, "reportLogLevel" to reportLogLevel, "includeStackTrace" to false))
        if (path == "/report/errors" && req.method == "POST") {
            reports.add(req.body?.utf8().orEmpty()); return MockResponse.Builder().code(204).build()
        }
        if (path.startsWith("/web/pay/")) return payPage(path.removePrefix("/web/pay/"))
        val installId = req.headers["X-INSTALL-ID"] ?: throw Fail(400, "X-INSTALL-ID missing")
        return when (path) {
            "/v1/init" -> json(200, mapOf("baseUrl" to "$url/web"))
            "/web/payment-url" -> {
                val b = body(req)
                val p = Payment(UUID.randomUUID().toString(), req.headers["X-SDK-SESSION-ID"] ?: throw Fail(400, "session missing"),
                    installId, b.s("packageName") ?: throw Fail(400, "packageName missing"),
                    b.s("skuId")?.takeIf { it in catalog } ?: throw Fail(404, "unknown sku"),
                    b.s("developerPayload"), b.s("callbackIntent") ?: throw Fail(400, "callbackIntent missing"))
                payments[p.id] = p
                json(200, mapOf("url" to "$url/web/pay/${p.id}"))
            }
            "/web/invoice" -> {
                val p = payments[req.url.queryParameter("paymentId")] ?: throw Fail(404, "unknown payment")
                if (p.sessionId != req.headers["X-SDK-SESSION-ID"] || p.installId != installId) throw Fail(403, "not your payment")
                val token = p.token ?: throw Fail(402, "payment not completed")
                val invoice = gson.toJson(mapOf("orderId" to "WEB.${p.id.take(8)}", "packageName" to p.packageName, "productId" to p.sku,
                    "purchaseTime" to System.currentTimeMillis(), "developerPayload" to p.payload, "purchaseToken" to token,
                    "purchaseState" to 0, "autoRenew" to false))
                json(200, mapOf("invoice" to invoice, "signature" to sign(invoice)))
            }
            "/web/consume" -> {
                val b = body(req)
                val p = payments[b.s("paymentId")] ?: throw Fail(404, "unknown payment")
                if (p.token == null || p.token != b.s("purchaseToken") || p.sku != b.s("skuId")) throw Fail(404, "not owned")
                if (p.consumed) throw Fail(409, "already consumed")
                p.consumed = true
                json(200, mapOf("consumed" to true))
            }
            "/web/skus" -> {
                val b = body(req)
                val asked = b.getAsJsonArray("skus")?.map { it.asString }.orEmpty()
                val all = b.get("allSkus")?.takeIf { !it.isJsonNull }?.asBoolean == true
                json(200, mapOf("skus" to catalog.filterKeys { all || it in asked }.map { (sku, price) ->
                    mapOf("productId" to sku, "type" to (b.s("type")?.ifEmpty { null } ?: "inapp"), "price" to price, "title" to sku)
                }))
            }
            else -> throw Fail(404, "not found: $path")
        }
    }

    /** The payment page: unpaid it only shows that nothing was paid; paid it completes and returns. */
    private fun payPage(id: String): MockResponse {
        val p = payments[id] ?: throw Fail(404, "unknown payment")
        if (!paid) return MockResponse.Builder().code(200).addHeader("Content-Type", "text/html; charset=utf-8")
            .body("<html><body>Payment ${p.sku}: not paid</body></html>").build()
        if (p.token == null) p.token = UUID.randomUUID().toString()
        return MockResponse.Builder().code(302)
            .addHeader("Location", "${p.callback}?paymentId=${p.id}&sessionId=${p.sessionId}&skuId=${p.sku}").build()
    }

    private fun sign(data: String): String = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
    }
}
