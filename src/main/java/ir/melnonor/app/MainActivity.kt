/*
 * Hosts the app's single Compose tree. It reads theme, wallpaper index and language from a
 * preferences store as flows, picks a colour palette and tints the system bars to match it. It
 * then shows a login screen or the main root, depending on the view model's boot state. Theme and
 * wallpaper choices made in Root are handed to saveTheme and saveWallpaper in coroutines launched
 * on the activity's lifecycle scope.
 */
package ir.melnonor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.melnonor.app.ui.L
import ir.melnonor.app.ui.LoginScreen
import ir.melnonor.app.ui.MainViewModel
import ir.melnonor.app.ui.Root
import ir.melnonor.app.ui.theme.PALETTES
import ir.melnonor.app.ui.theme.RitengerTheme
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars — the palette's bg shows through them
        // (no black/white bar when you switch themes).
        enableEdgeToEdge()
        // The factory builds MainViewModel with the application as its only argument and casts it
        // to whatever T is requested, so it must only be asked for MainViewModel, as it is below.
        val factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(application) as T
        }
        // Each flow maps the same preferences snapshot to one key with a default, so missing keys
        // yield "dark", 0 and "fa".
        val themeFlow = themeStore.data.map { it[stringPreferencesKey("theme")] ?: "dark" }
        // A stored value that is not an integer also falls back to 0 through toIntOrNull.
        val wallFlow = themeStore.data.map { (it[stringPreferencesKey("wallpaper")] ?: "0").toIntOrNull() ?: 0 }
        val langFlow = themeStore.data.map { it[stringPreferencesKey("lang")] ?: "fa" }
        setContent {
            val model: MainViewModel = viewModel(factory = factory)
            // The initial values match the flow defaults, so until the store emits, the UI renders
            // as if nothing were stored.
            val theme by themeFlow.collectAsState(initial = "dark")
            val wall by wallFlow.collectAsState(initial = 0)
            val lang by langFlow.collectAsState(initial = "fa")
            // Language drives the layout direction.
            androidx.compose.runtime.LaunchedEffect(lang) { L.code = lang }
            // An unknown theme key falls back to the "dark" palette, and getValue throws if "dark"
            // itself is missing from PALETTES.
            val pal = PALETTES[theme] ?: PALETTES.getValue("dark")
            // Keep the SYSTEM BARS the same colour as the screen bg (the
            // palette's bg1) — so there's no black/white island at the
            // top/bottom when switching themes. Colour only.
            androidx.compose.runtime.LaunchedEffect(pal) {
                // Compose colour channels are floats in 0..1 and are scaled to 0..255 ints, so red
                // 0.5 becomes 127 because toInt truncates. Alpha is dropped.
                val bgInt = android.graphics.Color.rgb(
                    (pal.bg1.red * 255).toInt(),
                    (pal.bg1.green * 255).toInt(),
                    (pal.bg1.blue * 255).toInt())
                window.statusBarColor = bgInt
                window.navigationBarColor = bgInt
                // The contrast-enforcement properties exist only from API 29 (Q).
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Disable the automatic contrast scrim the system
                    // paints over the bars — otherwise it fights our
                    // custom colour.
                    window.isNavigationBarContrastEnforced = false
                    window.isStatusBarContrastEnforced = false
                }
            }
            RitengerTheme(pal) {
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.ui.platform.LocalLayoutDirection provides
                        if (L.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
                ) {
                val boot by model.boot.collectAsState()
                // Loading draws no content.
                when (boot) {
                    is MainViewModel.Boot.Loading -> {}
                    is MainViewModel.Boot.NeedLogin -> LoginScreen(model)
                    is MainViewModel.Boot.Ready -> Root(
                        model,
                        theme,
                        { key -> lifecycleScope.launch { saveTheme(this@MainActivity, key) } },
                        wall,
                        { idx -> lifecycleScope.launch { saveWallpaper(this@MainActivity, idx) } },
                    )
                }
                }
            }
        }
    }
}
