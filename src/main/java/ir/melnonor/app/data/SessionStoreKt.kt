@file:JvmName("SessionStoreKt")

package ir.melnonor.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(name = "ritm_session")
