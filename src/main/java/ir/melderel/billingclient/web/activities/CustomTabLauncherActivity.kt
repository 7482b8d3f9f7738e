/*
 * Hosts the Custom Tab of the web payment and turns what happens to it into one of two callbacks.
 * onCreate opens the tab at most once, and tabOpened survives recreation so a recreated activity
 * does not open it again. The payment page's deep link arrives in onCreate or onNewIntent and goes
 * through handleCallback. onResume detects a return that brought no callback. The close callback
 * registered with MelderelWebPayment lets the payment code finish this activity.
 */
package ir.melderel.billingclient.web.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.helpers.IntentHelper

/**
 * Shows the payment page in a Custom Tab. The page's callback deep link comes back to this
 * activity (singleTask) and becomes MelderelWebPayment.paymentCallback; coming back without it
 * means the user closed the tab: MelderelWebPayment.paymentDismissCallback.
 */
class CustomTabLauncherActivity : Activity() {
    private var tabOpened = false
    private var callbackHandled = false
    /**
     * The first onResume comes right after onCreate has opened the tab, so it must not count as
     * the user coming back; this flag skips it.
     */
    private var resumedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabOpened = savedInstanceState?.getBoolean(KEY_TAB_OPENED) ?: false
        // Registered first so the web payment can close this activity while the tab is showing;
        // onDestroy removes it.
        MelderelWebPayment.registerCloseCustomTabCallback { finish() }
        // When the deep link itself starts the activity, the callback is handled and the activity
        // finishes without opening a tab.
        if (handleCallback(intent)) return
        if (!tabOpened) {
            // Without a URL there is nothing to show, so the activity finishes.
            val url = intent.getStringExtra(EXTRA_URL) ?: return finish()
            Logger.i { "opening payment page in a Custom Tab" }
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
            tabOpened = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCallback(intent)
    }

    override fun onResume() {
        super.onResume()
        // Resumed with the tab already shown and no callback: the user came back without paying.
        if (tabOpened && !callbackHandled && resumedOnce) {
            MelderelWebPayment.paymentDismissCallback()
            finish()
        }
        resumedOnce = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_TAB_OPENED, tabOpened)
    }

    override fun onDestroy() {
        MelderelWebPayment.unregisterCloseCustomTabCallback()
        super.onDestroy()
    }

    private fun handleCallback(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        // Any other link is ignored and false is returned, so onCreate goes on to open the tab.
        if (data.scheme != IntentHelper.CALLBACK_SCHEME || data.path != IntentHelper.CALLBACK_PATH) return false
        callbackHandled = true
        MelderelWebPayment.paymentCallback(
            paymentId = data.getQueryParameter("paymentId").orEmpty(),
            sessionId = data.getQueryParameter("sessionId").orEmpty(),
            skuId = data.getQueryParameter("skuId").orEmpty(),
        )
        if (!isFinishing) finish()
        return true
    }

    companion object {
        private const val EXTRA_URL = "melderel_payment_url"
        private const val KEY_TAB_OPENED = "tab_opened"

        fun createIntent(context: Context, url: String): Intent =
            Intent(context, CustomTabLauncherActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
