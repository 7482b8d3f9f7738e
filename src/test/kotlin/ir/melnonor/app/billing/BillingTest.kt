/*
 * Runs in-app purchases under Robolectric, either through BillingManager or directly through
 * IabHelper. A market billing double is set up per test, and a web payment server is started per
 * test and stopped afterwards. Tests differ in which market path exists: a bound billing service,
 * an installed market app that only answers broadcasts, or no market, which leads to Custom Tab
 * web payment. Each flow test builds a fresh manager, subscribes to its events, waits for ready,
 * buys, and asserts the first event.
 */
package ir.melnonor.app.billing

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import ir.melderel.billingclient.IabHelper
import ir.melderel.billingclient.util.IabResult
import ir.melderel.billingclient.util.Purchase
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melnonor.app.data.ReceiptQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MarketBillingStandIn
import stubs.MelderelWebStandIn

/** The purchase flow as the app joins it (BillingManager -> IabHelper) on the market and web stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var web: MelderelWebStandIn
    private lateinit var market: MarketBillingStandIn
    /**
     * With Unconfined, the collector launched in buyThroughApp starts running in the caller's
     * thread at once. So it is already collecting when start() is called.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @Before fun setUp() {
        // Every plan SKU gets the same price string. pointLibraryHere aims the billing library's
        // addresses at this server before any manager is built.
        web = MelderelWebStandIn(Melderel.PLANS.associate { it.sku to "100000" }).start().pointLibraryHere()
        // The double is created but not bound. Each test chooses bindTo, installMarketApp or
        // neither.
        market = MarketBillingStandIn(app, Melderel.PLANS.associate { it.sku to "100000" })
    }

    /**
     * Cancelling the scope ends every events collector the test launched.
     */
    @After fun tearDown() { scope.cancel(); web.stop() }

    /**
     * Robolectric runs main-looper tasks only when the looper is idled, so each round idles it
     * before polling. The loop makes 200 rounds with a 20 ms sleep each, which is at least 4 s,
     * and then fails. A getter that keeps returning null ends in the timeout.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * The activity is taken through setup so it has a live activityResultRegistry for the purchase
     * launch.
     */
    private fun activity(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Each call builds its own BillingManager and ReceiptQueue, so two buys in one test share no
     * manager state. Only the market double is shared.
     */
    private fun buyThroughApp(sku: String): IapEvent {
        val bm = BillingManager(app, ReceiptQueue(app))
        val events = mutableListOf<IapEvent>()
        scope.launch { bm.events.collect { events.add(it) } }
        bm.start()
        // takeIf turns false into null, so await keeps polling until ready is true.
        await { bm.ui.value.ready.takeIf { it } }
        bm.buy(activity(), sku)
        return await { events.firstOrNull() }
    }

    /**
     * The service is bound but unpaid. The buy must fail with code 1 and the cancel text without
     * sending any broadcast.
     */
    @Test fun unpaidMarketServiceEndsInCancel() {
        market.bindTo(app)
        val ev = buyThroughApp(Melderel.SKU_PRO_30) as IapEvent.Failed
        assertEquals(1, ev.code)
        assertEquals("پرداخت لغو شد", ev.message)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test fun alreadyOwnedAndUnknownSku() {
        market.bindTo(app)
        market.paid = true
        market.getBuyIntent(3, app.packageName, Melderel.SKU_PRO_30, "inapp", null) // owned from an earlier purchase
        assertEquals(IapEvent.AlreadyOwned, buyThroughApp(Melderel.SKU_PRO_30))
        // A SKU that is not in the catalog must fail with code 4.
        assertEquals(4, (buyThroughApp("no_such_sku") as IapEvent.Failed).code)
    }

    @Test fun installedMarketWithoutServiceUsesBroadcasts() {
        // The market package is installed but no service is bound. The purchase must go out as a
        // broadcast, which answerBroadcasts replies to.
        MarketBillingStandIn.installMarketApp(app)
        market.answerBroadcasts(app)
        assertEquals(1, (buyThroughApp(Melderel.SKU_STARTER_30) as IapEvent.Failed).code)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ir.mservices.market.iab.purchase" })
    }

    /**
     * No market is installed or bound, so buy must start CustomTabLauncherActivity. The test
     * rebuilds that activity from the recorded intent.
     */
    @Test fun noMarketUsesWebPaymentAndClosingThePageCancels() {
        val bm = BillingManager(app, ReceiptQueue(app))
        val events = mutableListOf<IapEvent>()
        scope.launch { bm.events.collect { events.add(it) } }
        bm.start()
        await { bm.ui.value.ready.takeIf { it } }
        bm.buy(activity(), Melderel.SKU_ULTRA_30)
        val launch = await { shadowOf(app).nextStartedActivity }
        assertEquals(CustomTabLauncherActivity::class.java.name, launch.component?.className)
        val tab = Robolectric.buildActivity(CustomTabLauncherActivity::class.java, launch).setup()
        tab.pause().stop().restart().start().resume() // back from the Custom Tab without paying
        assertEquals(-1005, (await { events.firstOrNull() } as IapEvent.Failed).code)
    }

    /**
     * The test bypasses BillingManager. The local buy sets up IabHelper with the given key,
     * launches the flow, and feeds back the double's last purchase result under the request code
     * Robolectric recorded. With the double's own key the response is 0 and the SKU matches. With
     * any other key string it is -1003.
     */
    @Test fun signatureIsCheckedAgainstTheGivenKey() {
        market.bindTo(app)
        market.paid = true
        fun buy(key: String, sku: String): Pair<IabResult, Purchase?> {
            val helper = IabHelper(app, key)
            var setup: IabResult? = null
            helper.startSetup { setup = it }
            assertTrue(await { setup }.isSuccess)
            val act = activity()
            var out: Pair<IabResult, Purchase?>? = null
            helper.launchPurchaseFlow(act, sku, { r, p -> out = r to p }, "test")
            // The result must be dispatched with this request code so the registry routes it to
            // the callback launchPurchaseFlow registered.
            val rc = shadowOf(act).lastIntentSenderRequest.requestCode
            act.activityResultRegistry.dispatchResult(rc, Activity.RESULT_OK, market.lastPurchaseResult)
            return await { out }
        }
        val (ok, purchase) = buy(market.publicKeyBase64, Melderel.SKU_PRO_30)
        assertEquals(0, ok.response)
        assertEquals(Melderel.SKU_PRO_30, purchase!!.sku)
        assertEquals(-1003, buy("YOUR_MELDEREL_PUBLIC_KEY", Melderel.SKU_ULTRA_30).first.response)
    }

    @Test fun ownedPurchasesAreReadFromTheService() {
        market.bindTo(app)
        market.paid = true
        market.getBuyIntent(3, app.packageName, Melderel.SKU_PRO_30, "inapp", null)
        var owned: List<OwnedPurchases.Raw>? = null
        // The query runs on its own thread so await can keep idling the main looper meanwhile.
        // owned is written there and read by await.
        Thread { owned = OwnedPurchases.query(app) }.start()
        assertEquals(listOf(Melderel.SKU_PRO_30), await { owned }.map { it.sku })
    }
}
