/*
 * Builds MainViewModel directly under Robolectric, with no activity, and checks its boot state,
 * sign-in, sign-up, session restore, receipt handling and logout. setUp starts SupabaseStub and
 * MelderelWebStandIn, points the app's "ritm_url" preference at SupabaseStub and clears any saved
 * session, so each test starts signed out. waitUntil idles the main looper between polls, so work
 * queued on the main thread actually runs. Each view model lives in its own ViewModelStore, kept
 * in stores so tearDown can clear them.
 */
package ir.melnonor.app.ui

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.Melderel
import ir.melnonor.app.data.ReceiptQueue
import ir.melnonor.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MelderelWebStandIn
import stubs.SupabaseStub

/** Start, sign-in, sign-up, restore and logout through MainViewModel against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var stub: SupabaseStub
    private lateinit var web: MelderelWebStandIn
    private lateinit var app: RitengerApp
    private val stores = mutableListOf<ViewModelStore>()

    @Before fun setUp() {
        stub = SupabaseStub().start()
        // signing in starts billing: the library's init and report addresses point at the web stand-in
        web = MelderelWebStandIn(Melderel.PLANS.associate { it.sku to "100000" }).start().pointLibraryHere()
        app = ApplicationProvider.getApplicationContext()
        // commit() writes synchronously, so the URL is stored before any view model reads it.
        app.getSharedPreferences("ritm_app", Context.MODE_PRIVATE).edit().putString("ritm_url", stub.url).commit()
        // Drops a session left by an earlier test; without this, boot would restore it instead of
        // reaching NeedLogin.
        runBlocking { SessionStore(app).clear() }
    }

    @After fun tearDown() {
        // Clearing the stores ends each view model's scope before the servers stop, so no request
        // goes to a stopped server.
        stores.forEach { it.clear() }
        stub.stop()
        web.stop()
    }

    /** As MainActivity does: a factory that builds MainViewModel from the application. */
    private fun newVm(): MainViewModel {
        // modelClass is ignored: this factory only ever builds MainViewModel. A fresh store per
        // call means ViewModelProvider never hands back a cached instance, so two newVm() calls
        // give two independent view models.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(app) as T
        }
        val store = ViewModelStore().also { stores += it }
        return ViewModelProvider(store, factory)[MainViewModel::class.java]
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        // Every wait gets 15 s in all. When time runs out, check throws IllegalStateException
        // naming what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the network and IO threads advance between looper drains.
            Thread.sleep(20)
        }
    }

    private fun loggedIn(): MainViewModel {
        val vm = newVm()
        waitUntil("NeedLogin") { vm.boot.value == MainViewModel.Boot.NeedLogin }
        // The callback reports null on success, so a non-null sentinel is needed to tell "not
        // answered yet" from "succeeded".
        var result: String? = "pending"
        vm.login("reza", "secret123") { result = it }
        waitUntil("login") { result != "pending" }
        assertEquals(null, result)
        return vm
    }

    @Test fun noSavedSessionNeedsLogin() {
        val vm = newVm()
        waitUntil("boot") { vm.boot.value != MainViewModel.Boot.Loading }
        assertEquals(MainViewModel.Boot.NeedLogin, vm.boot.value)
    }

    @Test fun loginLoadsProfileAndChatsNewestFirst() {
        val vm = loggedIn()
        assertTrue(vm.boot.value is MainViewModel.Boot.Ready)
        assertEquals("reza", vm.me.value?.username)
        waitUntil("chats") { vm.chats.value.isNotEmpty() }
        // A chat with no lastMessageAt becomes "". Under descending order it must come last; for
        // example ["2", "1", ""] already matches its sorted form.
        val times = vm.chats.value.map { it.lastMessageAt ?: "" }
        assertEquals(times.sortedDescending(), times)
    }

    @Test fun wrongPasswordShowsFriendlyText() {
        val vm = newVm()
        waitUntil("NeedLogin") { vm.boot.value == MainViewModel.Boot.NeedLogin }
        var result: String? = "pending"
        vm.login("reza", "wrong-pass") { result = it }
        waitUntil("login") { result != "pending" }
        assertEquals("نام کاربری یا رمز اشتباه است", result)
        // A failed login leaves the boot state at NeedLogin rather than moving to Ready.
        assertEquals(MainViewModel.Boot.NeedLogin, vm.boot.value)
    }

    @Test fun registerSignsInAndTakenUsernameIsRefused() {
        val vm = newVm()
        waitUntil("NeedLogin") { vm.boot.value == MainViewModel.Boot.NeedLogin }
        var result: String? = "pending"
        vm.register("nima@example.com", "nima", "نیما", "secret123") { result = it }
        waitUntil("register") { result != "pending" }
        assertEquals(null, result)
        assertEquals("nima", vm.me.value?.username)

        // Without resetting the sentinel, the wait below would pass at once on the earlier null.
        result = "pending"
        vm.register("other@example.com", "reza", "رضا", "secret123") { result = it }
        waitUntil("register taken") { result != "pending" }
        assertEquals("این نام کاربری قبلاً گرفته شده", result)
    }

    @Test fun savedSessionIsRestored() {
        val first = loggedIn()
        val id = first.myId
        // The first view model is still alive. The second one can only learn the user id from the
        // session that SessionStore kept.
        val vm = newVm()
        waitUntil("restore") { vm.boot.value != MainViewModel.Boot.Loading }
        assertEquals(id, (vm.boot.value as MainViewModel.Boot.Ready).user.id)
    }

    @Test fun expiredSessionIsRestoredWithRefreshToken() {
        val first = loggedIn()
        val id = first.myId
        // Only the access token is spoiled, so restoring has to go through the refresh token.
        runBlocking { SessionStore(app).updateAccess("expired-token") }
        val vm = newVm()
        waitUntil("restore") { vm.boot.value != MainViewModel.Boot.Loading }
        assertEquals(id, (vm.boot.value as MainViewModel.Boot.Ready).user.id)
        // After the refresh, the stored access token has been replaced.
        assertTrue(runBlocking { SessionStore(app).load() }?.access != "expired-token")
    }

    @Test fun madeUpReceiptIsRefusedAndStaysQueued() {
        val vm = loggedIn()
        // The token is unknown to the server, so the grant must be refused.
        val r = ReceiptQueue.Receipt(Melderel.SKU_PRO_30, "made-up-token", "c2lnbmF0dXJl", "{}", null)
        app.receipts.add(r)
        // applyReceipt returns 0 on refusal. With announce = true the failure also reaches
        // iapToast.
        assertEquals(0, runBlocking { vm.applyReceipt(r, announce = true) })
        assertTrue(vm.iapToast.value!!.startsWith("ثبت خرید ناموفق بود"))
        // A refused receipt is not removed from app.receipts.
        assertTrue(app.receipts.all().any { it.token == "made-up-token" })
        assertEquals(null, vm.me.value?.tier)
    }

    @Test fun logoutReturnsToLogin() {
        val vm = loggedIn()
        vm.logout()
        waitUntil("logout") { vm.boot.value == MainViewModel.Boot.NeedLogin }
        // Logout must erase the saved session, so a new view model would need login again.
        assertEquals(null, runBlocking { SessionStore(app).load() })
        assertTrue(vm.chats.value.isEmpty())
    }
}
