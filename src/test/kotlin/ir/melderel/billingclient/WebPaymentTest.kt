package ir.melderel.billingclient

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.models.PurchaseData
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MelderelWebStandIn

/** MelderelWebPayment and ReportManager against the web-payment stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebPaymentTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var web: MelderelWebStandIn
    private val sku = "ritm_pro_30"

    @Before fun setUp() {
        web = MelderelWebStandIn(mapOf(sku to "250000", "ritm_ultra_30" to "400000")).start().pointLibraryHere()
        // The SDK is a process-wide object: start every test uninitialized.
        listOf("initialized", "initInProgress").forEach {
            MelderelWebPayment::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(MelderelWebPayment, false)
        }
        IdManager.init(app)
    }

    @After fun tearDown() = web.stop()

    private fun <T> await(get: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun init(): Boolean {
        var ok: Boolean? = null
        MelderelWebPayment.init(app, IabHelper.SDK_VERSION, onSuccess = { ok = true }, onFailure = { ok = false })
        return await { ok }
    }

    /** Starts a web payment and returns the payment id from the payment page address. */
    private fun start(onError: (ErrorDto) -> Unit = {}, onDone: (PurchaseData) -> Unit = {}): String {
        MelderelWebPayment.startWebPayment(app.packageName, sku, "p", onPurchaseFinished = onDone, onPurchaseError = onError)
        val launch = await { shadowOf(app).nextStartedActivity }
        return Uri.parse(launch.getStringExtra("melderel_payment_url")).lastPathSegment!!
    }

    @Test fun initFailsOnABadAddressThenQueuedCallsSucceed() {
        System.setProperty("melderel.web.init", "${web.url}/missing")
        assertFalse(init())
        web.pointLibraryHere()
        var second: Boolean? = null
        MelderelWebPayment.init(app, IabHelper.SDK_VERSION, onSuccess = { second = true }) // queued behind the request in flight
        assertTrue(init())
        assertTrue(await { second })
    }

    @Test fun unpaidInvoiceIsRefusedAndConsumeChecksTheSku() {
        init()
        var error: ErrorDto? = null
        val paymentId = start(onError = { error = it })
        MelderelWebPayment.paymentCallback(paymentId, web.sessionOf(paymentId)!!, sku)
        assertEquals(402, await { error }.httpStatusCode)
        assertThrows(IllegalArgumentException::class.java) { MelderelWebPayment.consumeSync(app.packageName, "t", "ritm_ultra_30") }
        assertEquals(404, assertThrows(HttpException::class.java) { MelderelWebPayment.consumeSync(app.packageName, "t", sku) }.error.httpStatusCode)
    }

    @Test fun paidPaymentGivesAnInvoiceThatConsumesOnce() {
        init()
        web.paid = true
        var bought: PurchaseData? = null
        val paymentId = start(onDone = { bought = it })
        val page = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("${web.url}/web/pay/$paymentId").build()).execute()
        val callback = Uri.parse(page.header("Location"))
        MelderelWebPayment.paymentCallback(callback.getQueryParameter("paymentId")!!, callback.getQueryParameter("sessionId")!!, sku)
        val p = await { bought }
        assertEquals(sku, p.productId)
        assertTrue(MelderelWebPayment.consumeSync(app.packageName, p.purchaseToken, sku).consumed)
        assertEquals(409, assertThrows(HttpException::class.java) { MelderelWebPayment.consumeSync(app.packageName, p.purchaseToken, sku) }.error.httpStatusCode)
        assertEquals(listOf(sku), MelderelWebPayment.getSkusSync(app.packageName, listOf(sku, "unknown")).skus.map { it.productId })
    }

    @Test fun reportRulesSkipCodesZeroAndUserCancelSampledOutAndBelowLevel() {
        ReportManager.init(app, "ir.mservices.market")
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() // report config arrives
        ReportManager.reportErrorIfNeeded(Scenario.IPC, Method.PURCHASE, 0, "ok")
        ReportManager.reportErrorIfNeeded(Scenario.IPC, Method.PURCHASE, -1005, "cancelled")
        ReportManager.reportErrorIfNeeded(Scenario.IPC, Method.PURCHASE, 6, "error")
        assertTrue(await { web.reports.takeIf { it.isNotEmpty() } }.single().contains("\"errorCode\":6"))
        web.reportSampleRate = 0
        ReportManager.init(app, "ir.mservices.market")
        Thread.sleep(300)
        ReportManager.reportErrorIfNeeded(Scenario.IPC, Method.PURCHASE, 6, "sampled out")
        web.reportSampleRate = 100
        web.reportLogLevel = "FATAL"
        ReportManager.init(app, "ir.mservices.market")
        Thread.sleep(300)
        ReportManager.reportErrorIfNeeded(Scenario.IPC, Method.PURCHASE, 6, "below the level")
        Thread.sleep(300)
        assertEquals(1, web.reports.size)
    }
}
