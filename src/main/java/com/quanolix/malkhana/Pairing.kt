package com.quanolix.malkhana

/**
 * Holds the server URL, token and PC IP from pairing.
 */
data class Pairing(val baseUrl: String, val token: String, val pcIp: String)
