/*
 * Keeps a login session (access token, optional refresh token, user id) in a Preferences DataStore
 * reached through a Context extension. save and updateAccess write inside edit transactions, load
 * reads one snapshot, and clear removes every key.
 */
package ir.melnonor.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class SessionStore(private val context: Context) {
    private val kAccess = stringPreferencesKey("access_token")
    private val kRefresh = stringPreferencesKey("refresh_token")
    private val kUser = stringPreferencesKey("user_id")

    data class Session(val access: String, val refresh: String?, val userId: String)

    suspend fun save(access: String, refresh: String?, userId: String) {
        context.sessionStore.edit {
            it[kAccess] = access
            // A null refresh leaves any earlier stored refresh token in place instead of removing
            // it.
            if (refresh != null) it[kRefresh] = refresh
            it[kUser] = userId
        }
    }

    suspend fun load(): Session? {
        val prefs = context.sessionStore.data.first()
        // Without an access token there is no session, even if other keys remain; a missing user
        // id still yields a Session.
        val acc = prefs[kAccess] ?: return null
        return Session(acc, prefs[kRefresh], prefs[kUser] ?: "")
    }

    suspend fun updateAccess(access: String) {
        context.sessionStore.edit { it[kAccess] = access }
    }

    suspend fun clear() {
        context.sessionStore.edit { it.clear() }
    }
}

/**
 * The top-level delegate gives one DataStore for this file name, shared by every SessionStore
 * instance.
 */
internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(name = "ritm_session")
