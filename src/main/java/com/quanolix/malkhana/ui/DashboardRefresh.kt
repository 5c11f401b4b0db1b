package com.quanolix.malkhana.ui

import androidx.compose.runtime.MutableState
import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.Pairing
import com.quanolix.malkhana.Stats

// Pings the paired PC, then loads its stats; any failure marks the dashboard as disconnected.
suspend fun refreshDashboard(
    pairing: Pairing,
    connected: MutableState<Boolean>,
    stats: MutableState<Stats>,
    errorMessage: MutableState<String?>
) {
    try {
        connected.value = LanClient.ping(pairing.baseUrl, pairing.token, pairing.pcIp)
        // Stats load even when ping returns false; only an exception stops this call.
        stats.value = LanClient.getStats(pairing.baseUrl, pairing.token, pairing.pcIp)
        errorMessage.value = null
    } catch (e: Exception) {
        // A throw from either call, even after a good ping, forces disconnected and keeps the
        // previous stats.
        connected.value = false
        errorMessage.value = e.message
    }
}
