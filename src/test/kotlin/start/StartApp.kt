package start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.melnonor.app.MainActivity
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.Melderel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MarketBillingStandIn
import stubs.MelderelWebStandIn
import stubs.SupabaseStub

/**
 * The start command (README): starts the stand-ins, does the host's part (the market app's billing
 * service bound, the app pointed at the Supabase stand-in through its "ritm_url" setting), opens
 * MainActivity under Robolectric, waits for the first screen, writes it to target/start-screen.png
 * and prints the texts shown. Run with `mvn -B -q test -Pstart`; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val supa = SupabaseStub().start()
        val catalog = Melderel.PLANS.associate { it.sku to "100000" }
        val web = MelderelWebStandIn(catalog).start().pointLibraryHere()
        val app = ApplicationProvider.getApplicationContext<RitengerApp>()
        supa.marketKey = MarketBillingStandIn(app, catalog).bindTo(app).publicKeyBase64
        app.getSharedPreferences("ritm_app", Context.MODE_PRIVATE).edit().putString("ritm_url", supa.url).commit()
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            val shot = File(System.getProperty("start.screenshot", "target/start-screen.png"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.parentFile?.mkdirs()
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Supabase stand-in: ${supa.url}  Melderel stand-in: ${web.url}")
            println("Screenshot: ${shot.absolutePath}")
            println("Texts on the screen:")
            for (node in compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()) {
                node.config[SemanticsProperties.Text].forEach { println("  " + it.text) }
            }
        }
        web.stop()
        supa.stop()
    }
}
