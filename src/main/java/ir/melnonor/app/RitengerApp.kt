package ir.melnonor.app

import android.app.Application
import android.content.Context
import ir.melnonor.app.billing.BillingManager
import ir.melnonor.app.data.AuthRepo
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ReceiptQueue
import ir.melnonor.app.data.SessionStore
import ir.melnonor.app.data.Supabase
import ir.melnonor.app.ui.MainViewModel
import ir.melnonor.app.ui.Ritm

/** App-wide objects: the backend client, auth and chat repositories, receipts and billing. */
class RitengerApp : Application() {
    // The backend address is the "ritm_url" setting when one is stored.
    val supa by lazy {
        val prefs = getSharedPreferences("ritm_app", Context.MODE_PRIVATE)
        Supabase(prefs.getString("ritm_url", null) ?: Ritm.API_BASE, MainViewModel.ANON)
    }
    val auth by lazy { AuthRepo(supa, SessionStore(this)) }
    val chats by lazy { ChatRepo(supa) }
    val receipts by lazy { ReceiptQueue(this) }
    val billing by lazy { BillingManager(this, receipts) }
}
