/*
 * Downloads a JSON release manifest over HTTP on the IO dispatcher and turns it into an UpdateInfo
 * only when its versionCode exceeds the caller's. Any exception while connecting, a non-2xx
 * response, or JSON that cannot be parsed yields null instead of throwing.
 */
package com.quanolix.malkhana

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Fetches the release manifest and reports whether a newer build is available.
 */
object UpdateChecker {
    private const val MANIFEST_URL =
        "https://updates.example/downloads/malkhana-mobile-version.json"

    /** Returns [UpdateInfo] if a newer build is available, else null (or on any fetch error). */
    suspend fun check(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        val json = try {
            val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 10000
            }
            // A non-2xx status ends the check with null after releasing the connection.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return@withContext null
            }
            val text = conn.inputStream.bufferedReader().use { r -> r.readText() }
            conn.disconnect()
            text
        } catch (_: Exception) {
            return@withContext null
        }

        try {
            val o = JSONObject(json)
            val info = UpdateInfo(
                version = o.optString("version"),
                versionCode = o.optInt("versionCode"),
                apkUrl = o.optString("apkUrl"),
                mandatory = o.optBoolean("mandatory"),
                releaseDate = o.optString("releaseDate"),
                releaseNotes = o.optString("releaseNotes"),
            )
            // optInt gives 0 when versionCode is missing, so such a manifest never reports an
            // update for a non-negative current code; a manifest code of 7 against a current code
            // of 5 returns the info.
            if (info.versionCode > currentVersionCode) info else null
        } catch (_: Exception) {
            null
        }
    }
}
