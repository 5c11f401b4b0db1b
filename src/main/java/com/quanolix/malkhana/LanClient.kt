/*
 * Connects the app to a PC server on the local network, pairing with a code and then making
 * token-authenticated GET calls for ping, stats, entry lookup and search. pair walks the fixed
 * candidate list, pings each one, posts the code and returns the chosen base URL with the token.
 * The caller must keep that URL, the token and the PC's IP, because every later call rebuilds its
 * candidate from them through pickCandidateFromBase. For HTTPS candidates,
 * TargetedSslSocketFactory sends the socket to the stored IP and port while the URL names the TLS
 * hostname. All calls run on Dispatchers.IO and open and disconnect one connection per request.
 */
package com.quanolix.malkhana

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LAN-side HTTP client for the PC server.
 *
 * HTTPS requests are made against the public hostname, but a custom [SSLSocketFactory]
 * dials the PC's LAN IP directly and sends the public hostname as TLS SNI, so the PC
 * can serve the certificate for that name. Candidates that are not marked as trusted
 * use a lenient trust manager and accept any hostname.
 *
 * [pair] tries each candidate for the given IP in order and returns the first one
 * that pairs successfully.
 */
object LanClient {

    /**
     * Used both as the host in the HTTPS candidate URLs and as the SNI name sent by the socket
     * factory's no-argument createSocket, so the two always match.
     */
    private const val TLS_HOSTNAME = "pc-host.example"

    /** A connection target: the URL to request, the IP and port actually dialled, whether TLS is used and whether the system trust store applies. */
    internal data class Candidate(val url: String, val ip: String, val port: Int, val secure: Boolean, val trusted: Boolean)

    private val trustAllManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
    }

    private val lenientSsl: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<javax.net.ssl.TrustManager>(trustAllManager), java.security.SecureRandom())
        }
    }

    /**
     * Order matters because pair tries these top to bottom: HTTPS on 443 first, then HTTPS on
     * 5788, then plain HTTP on 5787. Only the HTTP entry puts the IP in its URL; the HTTPS entries
     * reach the IP through the socket factory.
     */
    internal fun candidates(ip: String): List<Candidate> = listOf(
        Candidate("https://$TLS_HOSTNAME",       ip, 443,  true,  true),
        Candidate("https://$TLS_HOSTNAME:5788",  ip, 5788, true,  true),
        Candidate("http://$ip:5787",             ip, 5787, false, false),
    )

    /** Open a [HttpURLConnection] that connects to [c.ip] but presents the public hostname in TLS SNI. */
    internal fun openConnection(c: Candidate): HttpURLConnection {
        val url = URL(c.url)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 10_000
        }
        // An http URL yields a plain HttpURLConnection, which has no socket factory, so a plain
        // candidate connects straight to the address in its URL and its ip and port fields are not
        // used.
        if (c.secure && conn is HttpsURLConnection) {
            // Wrap the default SocketFactory so the SNI we send is the public hostname,
            // but the underlying TCP connection goes to the PC's IP.
            conn.sslSocketFactory = TargetedSslSocketFactory(
                targetIp = c.ip,
                targetPort = c.port,
                overrideSsl = if (c.trusted) null else lenientSsl,
            )
            if (!c.trusted) {
                conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
        }
        return conn
    }

    suspend fun pair(pcIp: String, code: String): Pair<String, String> = withContext(Dispatchers.IO) {
        var lastErr: Exception? = null
        for (c in candidates(pcIp)) {
            try {
                // Builds the base connection once; its result is not used.
                openConnection(c).url.toString()

                // 1. Verify reachability via an unauthenticated ping.
                val pingConn = openConnFor(c, "/api/local/ping", "GET")
                // Reading responseCode sends the request and waits for the reply; a connect or TLS
                // failure throws here and is caught below.
                val pingCode = pingConn.responseCode
                pingConn.disconnect()
                if (pingCode !in 200..299) {
                    lastErr = Exception("ping $pingCode")
                    continue
                }

                // 2. Pair to get the bearer token.
                val pairConn = openConnFor(c, "/api/local/pair", "POST")
                // doOutput must be set before outputStream is requested, or writing the body
                // fails.
                pairConn.doOutput = true
                pairConn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("code", code).toString()
                pairConn.outputStream.use { it.write(body.toByteArray()) }
                val httpCode = pairConn.responseCode
                // Non-2xx replies carry their body on errorStream; a null stream gives empty text.
                val stream = if (httpCode in 200..299) pairConn.inputStream else pairConn.errorStream
                val text = stream?.bufferedReader()?.readText().orEmpty()
                pairConn.disconnect()
                // Empty or non-JSON text makes JSONObject throw, and the catch records that as
                // this candidate's failure.
                val json = JSONObject(text)
                if (httpCode !in 200..299 || !json.optBoolean("ok")) {
                    // The server's error string is preferred; without one the message is, for
                    // example, "HTTP 403". Because this throw happens inside the try, the next
                    // candidate is still tried.
                    throw Exception(json.optString("error", "HTTP $httpCode"))
                }
                return@withContext c.url to json.getString("token")
            } catch (e: Exception) {
                lastErr = e
            }
        }
        // Reached only when every candidate failed; the fallback text is used when the last
        // exception carried no message.
        throw Exception(lastErr?.message ?: "PC se connect nahi ho paya")
    }

    /**
     * The URL is the base plus path, so path must start with a slash and carry any query already
     * encoded. Timeouts are 6 s to connect and 10 s to read.
     */
    internal fun openConnFor(c: Candidate, path: String, method: String): HttpURLConnection {
        val url = URL("${c.url}$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 10_000
            requestMethod = method
        }
        if (c.secure && conn is HttpsURLConnection) {
            // A new factory is made for each connection, so every HttpsURLConnection dials its own
            // candidate's IP and port whatever hostname the URL holds.
            conn.sslSocketFactory = TargetedSslSocketFactory(
                targetIp = c.ip,
                targetPort = c.port,
                overrideSsl = if (c.trusted) null else lenientSsl,
            )
            if (!c.trusted) {
                conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
        }
        return conn
    }

    suspend fun ping(baseUrl: String, token: String, pairedIp: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // An unrecognised base URL returns false without any request. Exceptions also give
            // false, so an unreachable PC and a rejected token look the same to the caller.
            val c = pickCandidateFromBase(baseUrl, pairedIp) ?: return@withContext false
            val conn = openConnFor(c, "/api/local/ping", "GET")
            conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getStats(baseUrl: String, token: String, pairedIp: String): Stats = withContext(Dispatchers.IO) {
        // Unlike ping, failures here reach the caller as exceptions.
        val c = pickCandidateFromBase(baseUrl, pairedIp) ?: throw Exception("no candidate")
        val conn = openConnFor(c, "/api/local/stats", "GET")
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (conn.responseCode !in 200..299) {
            conn.disconnect(); throw Exception("stats ${conn.responseCode}")
        }
        val text = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        val json = JSONObject(text)
        // A missing count defaults to 0 through optInt.
        Stats(json.optInt("total_entries"), json.optInt("total_photos"))
    }

    suspend fun getEntry(baseUrl: String, token: String, pairedIp: String, code: String): Entry = withContext(Dispatchers.IO) {
        val c = pickCandidateFromBase(baseUrl, pairedIp) ?: throw Exception("no candidate")
        // The code is URL-encoded so characters such as '/' or spaces survive in the query string.
        val path = "/api/local/entry?code=" + java.net.URLEncoder.encode(code, "UTF-8")
        val conn = openConnFor(c, path, "GET")
        conn.setRequestProperty("Authorization", "Bearer $token")
        val ok = conn.responseCode in 200..299
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        conn.disconnect()
        val json = JSONObject(text)
        // Both a non-2xx status and a 2xx reply with ok false throw. The message is the server's
        // error field, or else the fallback naming the code.
        if (!ok || !json.optBoolean("ok")) {
            throw Exception(json.optString("error", "Entry nahi mili: $code"))
        }
        // getJSONObject throws if the reply has no entry object.
        Entry.fromJson(json.getJSONObject("entry"))
    }

    suspend fun search(baseUrl: String, token: String, pairedIp: String, query: String): List<Entry> = withContext(Dispatchers.IO) {
        // A query shorter than two characters, such as "a", returns an empty list with no request.
        if (query.length < 2) return@withContext emptyList()
        val c = pickCandidateFromBase(baseUrl, pairedIp) ?: return@withContext emptyList()
        val encoded = java.net.URLEncoder.encode(query, "UTF-8")
        val conn = openConnFor(c, "/api/local/search?q=$encoded", "GET")
        conn.setRequestProperty("Authorization", "Bearer $token")
        // Search never throws on an HTTP error: a non-2xx reply gives an empty list, as an unknown
        // base URL does.
        if (conn.responseCode !in 200..299) {
            conn.disconnect(); return@withContext emptyList()
        }
        val text = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        // A reply without a results array also yields an empty list.
        val arr = JSONObject(text).optJSONArray("results") ?: return@withContext emptyList()
        val out = ArrayList<Entry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Search results only carry summary fields; the rest stays empty.
            out.add(Entry(
                o.optString("entry_id"),
                o.optString("malkhana_no", "—"),
                o.optString("mudmal_no").ifBlank { null },
                o.optString("fir_id").ifBlank { null },
                o.optString("category").ifBlank { null },
                o.optString("desc_short"),
                o.optString("status").ifBlank { null },
                o.optString("seizure_date").ifBlank { null },
                null, null, null, null, null, null, null, null, null, null, null,
                emptyList(),
                emptyList()
            ))
        }
        out
    }

    /** Photo URL is plain HTTP on :5787 — no SNI work needed since the host is the raw IP. */
    fun photoUrl(baseUrl: String, token: String, pairedIp: String, photoId: String): String {
        // Always load images from the paired IP's LAN port directly; baseUrl is unused.
        return "http://${pairedIp}:5787/api/local/photo/$photoId?token=" +
               java.net.URLEncoder.encode(token, "UTF-8")
    }

    /** Rebuild the candidate that matches an already known base URL. */
    internal fun pickCandidateFromBase(baseUrl: String, pairedIp: String): Candidate? {
        return when {
            baseUrl.startsWith("https://$TLS_HOSTNAME") && baseUrl.endsWith(":5788") ->
                Candidate(baseUrl, pairedIp, 5788, secure = true, trusted = true)
            baseUrl.startsWith("https://$TLS_HOSTNAME") ->
                Candidate(baseUrl, pairedIp, 443, secure = true, trusted = true)
            baseUrl.startsWith("http://") ->
                Candidate(baseUrl, pairedIp, 5787, secure = false, trusted = false)
            else -> null
        }
    }

    /**
     * SSLSocketFactory that always connects to a fixed (IP, port) and presents a
     * hostname in the TLS SNI extension.
     */
    private class TargetedSslSocketFactory(
        private val targetIp: String,
        private val targetPort: Int,
        private val overrideSsl: SSLContext? = null,
    ) : SSLSocketFactory() {

        /**
         * The SSL engine comes from overrideSsl when one is passed, otherwise from the platform's
         * default context.
         */
        private val delegate = (overrideSsl ?: SSLContext.getDefault()).socketFactory

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        /**
         * Dials the target with a 6 s connect timeout and returns the socket already wrapped in
         * TLS, with SNI set to the TLS hostname.
         */
        override fun createSocket(): Socket {
            // We always force the connection target — caller-supplied host/port is ignored.
            val s = Socket()
            s.connect(InetSocketAddress(targetIp, targetPort), 6_000)
            return wrap(s, TLS_HOSTNAME, targetPort)
        }

        /**
         * All four host/port overloads go to createSocket(), so the host and port a caller passes
         * never decide where the socket goes.
         */
        override fun createSocket(host: String, port: Int): Socket {
            return createSocket()
        }

        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket {
            return createSocket()
        }

        override fun createSocket(host: InetAddress, port: Int): Socket {
            return createSocket()
        }

        override fun createSocket(address: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket {
            return createSocket()
        }

        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
            // Connect the given socket to the fixed target, then wrap it. A socket that is
            // already connected went wherever the hostname resolved: dial the target afresh.
            if (s.isConnected) { s.close(); return createSocket() }
            // A fresh socket is connected to the target, but its SNI is the host the caller passed
            // rather than the fixed hostname.
            s.connect(InetSocketAddress(targetIp, targetPort), 6_000)
            return wrap(s, host, port)
        }

        /** Wrap a connected socket with the underlying SSL engine, presenting SNI = [sniHost]. */
        private fun wrap(raw: Socket, sniHost: String, port: Int): Socket {
            // autoClose true ties the raw socket to the SSL socket, so closing the returned socket
            // also closes the TCP connection.
            val ssl = delegate.createSocket(raw, sniHost, port, true) as SSLSocket
            // Force the SNI hostname to [sniHost].
            val params = ssl.sslParameters
            // Replaces whatever SNI the delegate derived. The parameters must be written back
            // through sslParameters before the handshake, which starts later on first use.
            params.serverNames = listOf(javax.net.ssl.SNIHostName(sniHost))
            ssl.sslParameters = params
            return ssl
        }
    }
}
