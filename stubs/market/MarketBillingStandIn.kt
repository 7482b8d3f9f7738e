// Stand-in for the market app (ir.mservices.market), test/dev only: its in-app billing service
// (the IInAppBillingService binder that bindService reaches under Robolectric) and its answers to
// the billing broadcasts BroadcastIAB sends. State is in memory: the catalog given, the purchases
// owned per app. It answers unpaid: billing supported, nothing owned, a purchase does not go
// through (RESPONSE_CODE 1: no payment was made). Only test code sets [paid]; then a purchase goes
// through, is signed with this stand-in's own RSA key ([publicKeyBase64]) and becomes owned.
package stubs

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.android.vending.billing.IInAppBillingService
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class MarketBillingStandIn(private val context: Context, private val catalog: Map<String, String>) : IInAppBillingService.Stub() {
    /** Only tests set this: then purchases go through. */
    @Volatile var paid = false

    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    private class Owned(val pkg: String, val sku: String, val token: String, val json: String, val signature: String)
    private val owned = mutableListOf<Owned>()

    /** What the market's purchase page hands back for the last purchase that went through. */
    @Volatile var lastPurchaseResult: Intent? = null
        private set

    /** Makes bindService(ir.mservices.market.InAppBillingService.BIND) reach this binder. */
    fun bindTo(app: Application): MarketBillingStandIn {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(BIND_ACTION).setPackage(PKG), ComponentName(PKG, "$PKG.InAppBillingService"), this)
        return this
    }

    /** Answers the billing broadcasts ("ir.mservices.market.iab.<command>") from the same state. */
    fun answerBroadcasts(app: Application): MarketBillingStandIn {
        val filter = IntentFilter().apply { listOf("ping", "purchase", "consume").forEach { addAction("$PKG.iab.$it") } }
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val pkg = intent.getStringExtra("packageName") ?: return
                val api = intent.getIntExtra("apiVersion", 0)
                val command = intent.action!!.removePrefix("$PKG.iab.")
                val reply = Intent("$pkg.iab.$command").setPackage(pkg)
                when (command) {
                    "ping" -> reply.putExtra(RESPONSE_CODE, isBillingSupported(api, pkg, intent.getStringExtra("itemType")))
                    "purchase" -> {
                        val code = getBuyIntent(api, pkg, intent.getStringExtra("sku"), intent.getStringExtra("itemType"),
                            intent.getStringExtra("developerPayload")).getInt(RESPONSE_CODE)
                        if (code == 0) reply.putExtras(lastPurchaseResult!!) else reply.putExtra(RESPONSE_CODE, code)
                    }
                    "consume" -> reply.putExtra(RESPONSE_CODE, consumePurchase(api, pkg, intent.getStringExtra("token")))
                }
                c.sendBroadcast(reply)
            }
        }, filter, ContextCompat.RECEIVER_EXPORTED)
        return this
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
        if (apiVersion >= 3 && packageName != null && (type == "inapp" || type == "subs")) 0 else 3

    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val code = isBillingSupported(apiVersion, packageName, type)
        val details = ArrayList(skusBundle?.getStringArrayList("ITEM_ID_LIST").orEmpty().filter { it in catalog }.map {
            JSONObject().put("productId", it).put("type", type).put("price", catalog[it]).put("title", it).toString()
        })
        return Bundle().apply { putInt(RESPONSE_CODE, code); if (code == 0) putStringArrayList("DETAILS_LIST", details) }
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle {
        val code = synchronized(owned) {
            when {
                // Unlike the real v3 billing flow, where a purchase exists only after the buy page
                // returns, this stub records it as owned, signs it and sets lastPurchaseResult
                // here inside getBuyIntent. The BUY_INTENT it returns points at an activity that
                // nothing runs.
                isBillingSupported(apiVersion, packageName, type) != 0 -> 3
                sku !in catalog -> 4
                owned.any { it.pkg == packageName && it.sku == sku } -> 7
                !paid -> 1
                else -> {
                    val token = UUID.randomUUID().toString()
                    val json = JSONObject().put("orderId", "MKT.${owned.size + 1}.${token.take(8)}").put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString()
                    val signature = sign(json)
                    owned.add(Owned(packageName!!, sku!!, token, json, signature))
                    lastPurchaseResult = Intent().putExtra(RESPONSE_CODE, 0)
                        .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature)
                    0
                }
            }
        }
        return Bundle().apply {
            putInt(RESPONSE_CODE, code)
            if (code == 0) putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                Intent("$PKG.PURCHASE").setPackage(PKG).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /**
     * continuationToken is ignored and no continuation token is returned: every purchase of the
     * package comes back in one bundle, whatever type is asked. The real v3 service pages its
     * results and lists only the requested type.
     */
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
        val code = isBillingSupported(apiVersion, packageName, type)
        val mine = synchronized(owned) { owned.filter { it.pkg == packageName } }
        return Bundle().apply {
            putInt(RESPONSE_CODE, code)
            if (code == 0) {
                putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(mine.map { it.sku }))
                putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(mine.map { it.json }))
                putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(mine.map { it.signature }))
            }
        }
    }

    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int = synchronized(owned) {
        if (owned.removeAll { it.pkg == packageName && it.token == purchaseToken }) 0 else 8
    }

    private fun sign(data: String): String = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
    }

    companion object {
        const val PKG = "ir.mservices.market"
        const val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
        private const val RESPONSE_CODE = "RESPONSE_CODE"

        /** Makes the market app count as installed (for BroadcastIAB) under Robolectric. */
        fun installMarketApp(app: Application) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PKG; longVersionCode = 1 })
        }
    }
}
