package ir.melderel.billingclient.web.helpers

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Intents of the web payment: the Custom Tab that shows the payment page and the deep link the
 * payment page returns to ("melderelpay://<package>/callback?paymentId=..&sessionId=..&skuId=..").
 */
object IntentHelper {
    const val CALLBACK_SCHEME = "melderelpay"
    const val CALLBACK_PATH = "/callback"

    fun customTabIntent(url: String): Intent =
        CustomTabsIntent.Builder().build().intent.setData(Uri.parse(url))

    fun callbackIntentUri(packageName: String): String = "$CALLBACK_SCHEME://$packageName$CALLBACK_PATH"
}
