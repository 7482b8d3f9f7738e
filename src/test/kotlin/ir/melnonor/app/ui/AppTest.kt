package ir.melnonor.app.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.melnonor.app.MainActivity
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.Melderel
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.SessionStore
import ir.melnonor.app.data.Supabase
import ir.melnonor.app.saveLang
import ir.melnonor.app.saveTheme
import ir.melnonor.app.saveWallpaper
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.MarketBillingStandIn
import stubs.MelderelWebStandIn
import stubs.SupabaseStub

/**
 * The screen tests' harness: MainActivity against the Supabase stand-in. Before the activity starts
 * it runs and the app's "ritm_url" setting points at it, the billing library's addresses point at
 * the Melderel web stand-in, the market stand-in is bound, no session is saved and the stored
 * settings are the defaults; [beforeStart] adds what a class needs.
 */
abstract class AppTest {
    protected val stub = SupabaseStub()
    private val catalog = Melderel.PLANS.associate { it.sku to "100000" }
    protected val web = MelderelWebStandIn(catalog)
    protected val compose = createAndroidComposeRule<MainActivity>()
    protected lateinit var market: MarketBillingStandIn

    protected open fun beforeStart(app: RitengerApp, test: Description) {}
    protected open fun afterTest() {}

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, test ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<RitengerApp>()
                stub.start()
                // signing in starts billing: the library's init and report addresses point at the web stand-in
                web.start().pointLibraryHere()
                app.getSharedPreferences("ritm_app", Context.MODE_PRIVATE).edit().putString("ritm_url", stub.url).commit()
                reset(app)
                // the host's part: the market app's billing service answers bindService
                market = MarketBillingStandIn(app, catalog).bindTo(app)
                stub.marketKey = market.publicKeyBase64
                beforeStart(app, test)
                try { base.evaluate() } finally { stub.stop(); web.stop(); afterTest(); reset(app) }
            }
        }
    }.around(compose)

    private fun reset(app: RitengerApp) = runBlocking {
        SessionStore(app).clear(); saveLang(app, "fa"); saveTheme(app, "dark"); saveWallpaper(app, 0)
    }

    protected val app get() = compose.activity.application as RitengerApp
    protected val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    protected fun waitText(text: String, gone: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() != gone }

    /** Types [user] and [password] into the login screen and taps ورود. */
    protected fun logIn(user: String, password: String = "secret123") {
        waitText("ورود")
        compose.onNodeWithText("نام کاربری یا ایمیل").performTextInput(user)
        compose.onNodeWithText("رمز عبور").performTextInput(password)
        compose.onNodeWithText("ورود").performClick()
    }

    /** The chat repo of another seeded user, signed in on its own client. */
    protected fun repoAs(email: String) = Supabase(stub.url, MainViewModel.ANON).let { sb ->
        sb.accessToken = runBlocking { sb.authGrant("password", """{"email":"$email","password":"secret123"}""") }.accessToken
        ChatRepo(sb)
    }
}
