/*
 * Persists one LAN pairing (URL, token and PC IP) as three string entries in the preferences
 * DataStore and reads it back as a Pairing. save writes all three in a single edit, get returns
 * null unless every key is present, and clear wipes the whole store.
 */
package com.quanolix.malkhana

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The app's Preferences DataStore, which holds the pairing. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pairing")

object PairingStore {
    private val KEY_URL = stringPreferencesKey("lan_url")
    private val KEY_TOKEN = stringPreferencesKey("lan_token")
    private val KEY_IP = stringPreferencesKey("lan_pc_ip")

    suspend fun save(ctx: Context, url: String, token: String, pcIp: String) {
        ctx.dataStore.edit {
            it[KEY_URL] = url
            it[KEY_TOKEN] = token
            it[KEY_IP] = pcIp
        }
    }

    suspend fun get(ctx: Context): Pairing? {
        val p = ctx.dataStore.data.first()
        // A missing key yields null, so a partly written store reads as unpaired.
        val url = p[KEY_URL] ?: return null
        val token = p[KEY_TOKEN] ?: return null
        val ip = p[KEY_IP] ?: return null
        return Pairing(url, token, ip)
    }

    suspend fun clear(ctx: Context) {
        ctx.dataStore.edit { it.clear() }
    }
}
