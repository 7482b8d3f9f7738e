/*
 * Runs purchases and consumes through the market's bound billing service. launchPurchaseFlow asks
 * the service for a buy intent and starts it through a one-off launcher on the activity's result
 * registry. deliver then turns the returned result code and data into an IabResult and a Purchase.
 * consume calls the service on a new thread and posts the answer back to the main thread.
 */
package ir.melderel.billingclient.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.android.vending.billing.IInAppBillingService
import ir.melderel.billingclient.utils.Logger

/**
 * Billing through the market app's bound service. The buy intent is started through the
 * activity's ActivityResultRegistry, so the result comes back here without the activity
 * forwarding onActivityResult.
 */
class ServiceIAB(context: Context, private val service: IInAppBillingService) : IAB() {
    private val packageName: String = context.packageName
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        itemType: String,
        developerPayload: String?,
        listener: (IabResult, Purchase?) -> Unit,
    ) {
        val buy = service.getBuyIntent(API_VERSION, packageName, sku, itemType, developerPayload)
        // A null bundle, or one without RESPONSE_CODE, counts as -1002.
        val code = buy?.getInt(RESPONSE_CODE, -1002) ?: -1002
        if (code != 0) {
            Logger.e { "getBuyIntent failed: $code" }
            listener(IabResult(code, "Unable to buy item"), null)
            return
        }
        @Suppress("DEPRECATION")
        val pendingIntent = buy!!.getParcelable<PendingIntent>(BUY_INTENT)
            ?: return listener(IabResult(-1002, "No buy intent"), null)

        // The activity must be a ComponentActivity; any other Activity makes this cast throw
        // ClassCastException.
        val registry = (activity as ComponentActivity).activityResultRegistry
        var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
        // Each launch gets a fresh key so that repeated purchases do not share a launcher. The
        // callback unregisters the launcher after its single result.
        launcher = registry.register("melderel_iab_" + System.nanoTime(), ActivityResultContracts.StartIntentSenderForResult()) { result ->
            launcher?.unregister()
            listener.deliver(result.resultCode, result.data, itemType)
        }
        launcher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
    }

    private fun ((IabResult, Purchase?) -> Unit).deliver(resultCode: Int, data: Intent?, itemType: String) {
        if (data == null) {
            return this(IabResult(if (resultCode == Activity.RESULT_CANCELED) -1005 else -1002, "Null data in purchase result"), null)
        }
        // A missing RESPONSE_CODE reads as 0 here, so RESULT_OK with no code counts as success
        // when the data and signature are present.
        val code = data.getIntExtra(RESPONSE_CODE, 0)
        val json = data.getStringExtra(INAPP_PURCHASE_DATA)
        val signature = data.getStringExtra(INAPP_DATA_SIGNATURE)
        // For example, RESULT_OK with code 7 gives IabResult(7), RESULT_CANCELED gives -1005, and
        // any other activity result code gives -1006.
        when {
            resultCode == Activity.RESULT_OK && code == 0 ->
                if (json == null || signature == null) this(IabResult(-1002, "Purchase data missing"), null)
                else this(IabResult(0, "Success"), Purchase(json, signature, itemType))
            resultCode == Activity.RESULT_OK -> this(IabResult(code, "Purchase failed"), null)
            resultCode == Activity.RESULT_CANCELED -> this(IabResult(-1005, "User canceled"), null)
            else -> this(IabResult(-1006, "Unknown purchase response"), null)
        }
    }

    override fun consume(purchase: Purchase, listener: (IabResult) -> Unit) {
        Thread {
            // Any exception from the service call becomes code -1001.
            val code = runCatching { service.consumePurchase(API_VERSION, packageName, purchase.token) }.getOrDefault(-1001)
            // The answer is posted so that the listener runs on the main thread, as IAB requires.
            mainHandler.post { listener(IabResult(code, if (code == 0) "Consumed" else "Error consuming")) }
        }.start()
    }

    companion object {
        const val API_VERSION = 3
        const val RESPONSE_CODE = "RESPONSE_CODE"
        const val BUY_INTENT = "BUY_INTENT"
        const val INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        const val INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE"
    }
}
