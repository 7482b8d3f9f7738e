/*
 * Sends purchase and consume requests to the market app as broadcasts and pairs each reply with
 * the caller waiting for it. connect must run first: it registers the receiver for the reply
 * actions of all three commands and sends a ping, and the ping's reply or a five-second timeout
 * decides setup. Each request stores a listener in waiting under its command before send
 * broadcasts it. The receiver removes that listener and calls it when the matching reply arrives,
 * so a reply is delivered once and a reply nobody waits for is dropped.
 */
package ir.melderel.billingclient.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import ir.melderel.billingclient.utils.Logger

/**
 * Billing through broadcasts, for a market app whose service does not bind. Each command goes to
 * the market app as action "ir.mservices.market.iab.<command>"; the market answers with action
 * "<our package>.iab.<command>" carrying RESPONSE_CODE (and the purchase for "purchase").
 */
class BroadcastIAB(context: Context, private val marketPackage: String) : IAB() {
    private val appContext: Context = context.applicationContext
    private val packageName: String = appContext.packageName
    private val mainHandler = Handler(Looper.getMainLooper())

    /** One waiting listener per command; a reply goes to the listener of its command. */
    private val waiting = mutableMapOf<String, (Intent) -> Unit>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // What follows our prefix names the command; for example "<package>.iab.purchase"
            // gives "purchase".
            val command = intent.action?.removePrefix("$packageName.iab.") ?: return
            Logger.d { "BroadcastIAB reply: $command" }
            waiting.remove(command)?.invoke(intent)
        }
    }

    /** Registers for the replies and pings the market; no answer in time counts as -1100. */
    fun connect(listener: (IabResult) -> Unit) {
        val filter = IntentFilter()
        COMMANDS.forEach { filter.addAction("$packageName.iab.$it") }
        // The receiver must be exported because the replies come from another app.
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        val timeout = Runnable {
            // The receiver and this timeout both run on the main thread, and whichever removes the
            // PING entry first calls the listener, so connect answers exactly once.
            if (waiting.remove(PING) != null) listener(IabResult(-1100, "Market did not answer"))
        }
        waiting[PING] = { reply ->
            mainHandler.removeCallbacks(timeout)
            listener(IabResult(reply.getIntExtra(ServiceIAB.RESPONSE_CODE, -1002), "Billing support"))
        }
        send(PING) { it.putExtra("itemType", "inapp") }
        // The timeout is posted after the ping is sent, and the reply handler cancels it.
        mainHandler.postDelayed(timeout, PING_TIMEOUT_MS)
    }

    override fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        itemType: String,
        developerPayload: String?,
        listener: (IabResult, Purchase?) -> Unit,
    ) {
        // Code 0 counts as success only when both the purchase data and the signature are present;
        // otherwise it becomes -1002. A missing RESPONSE_CODE also reads as -1002.
        waiting[PURCHASE] = { reply ->
            val code = reply.getIntExtra(ServiceIAB.RESPONSE_CODE, -1002)
            val json = reply.getStringExtra(ServiceIAB.INAPP_PURCHASE_DATA)
            val signature = reply.getStringExtra(ServiceIAB.INAPP_DATA_SIGNATURE)
            if (code == 0 && json != null && signature != null) listener(IabResult(0, "Success"), Purchase(json, signature, itemType))
            else listener(IabResult(if (code == 0) -1002 else code, "Purchase failed"), null)
        }
        send(PURCHASE) { it.putExtra("sku", sku).putExtra("itemType", itemType).putExtra("developerPayload", developerPayload) }
    }

    override fun consume(purchase: Purchase, listener: (IabResult) -> Unit) {
        waiting[CONSUME] = { reply -> listener(IabResult(reply.getIntExtra(ServiceIAB.RESPONSE_CODE, -1002), "Consume")) }
        send(CONSUME) { it.putExtra("token", purchase.token) }
    }

    private fun send(command: String, extras: (Intent) -> Unit) {
        // The action is built from the market package, and setPackage limits delivery to that app.
        val intent = Intent("$marketPackage.iab.$command").setPackage(marketPackage)
            .putExtra("packageName", packageName)
            .putExtra("apiVersion", ServiceIAB.API_VERSION)
        extras(intent)
        appContext.sendBroadcast(intent)
    }

    companion object {
        const val PING = "ping"
        const val PURCHASE = "purchase"
        const val CONSUME = "consume"
        private val COMMANDS = listOf(PING, PURCHASE, CONSUME)
        private const val PING_TIMEOUT_MS = 5_000L
    }
}
