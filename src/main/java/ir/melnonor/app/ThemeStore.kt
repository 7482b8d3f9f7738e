package ir.melnonor.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** Theme, wallpaper and language settings that MainActivity reads. */
val Context.themeStore: DataStore<Preferences> by preferencesDataStore(name = "ritm_theme")

suspend fun saveTheme(ctx: Context, key: String) {
    ctx.themeStore.edit { it[stringPreferencesKey("theme")] = key }
}

// Stored as a string, as MainActivity reads it.
suspend fun saveWallpaper(ctx: Context, idx: Int) {
    ctx.themeStore.edit { it[stringPreferencesKey("wallpaper")] = idx.toString() }
}

suspend fun saveLang(ctx: Context, code: String) {
    ctx.themeStore.edit { it[stringPreferencesKey("lang")] = code }
}
