/*
 * Robolectric UI tests that drive MainActivity through the App rule against a real PC server
 * process on port 5787. They cover pairing with short, wrong and right codes, pairing with no PC,
 * the saved pairing, the dashboard counts, unpairing, search, scan to detail, and how the HTTPS
 * connection dials the PC. Each test finds Compose nodes by text, types and taps, then waits up to
 * fifteen seconds for the expected text. The rule order starts the server before any activity
 * starts and stops it after the activities are closed.
 */
package com.quanolix.malkhana

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 3, 4, 6, 8 and 9 against the PC stand-in (stubs/pc_server.py and its pc-data.json). */
@RunWith(RobolectricTestRunner::class)
class PcJobsTest {
    @get:Rule(order = 0) val pc = pcStandIn()
    @get:Rule(order = 1) val app = App()

    @Test
    fun pairingChecksItsInputAndOpensTheDashboard() {
        app.start()
        app.waitForText("Pair Device")
        app.ui.onNodeWithText("🔗 Connect via LAN").performClick()
        app.waitForText("PC IP daalein")
        app.ui.onNodeWithText("PC LAN IP (e.g. 192.168.1.10)").performTextInput("127.0.0.1")
        // Five digits are too few, so the app refuses before contacting the PC.
        app.ui.onNodeWithText("6-digit Pairing Code").performTextInput("12345")
        app.ui.onNodeWithText("🔗 Connect via LAN").performClick()
        app.waitForText("6-digit code daalein")
        // Six digits pass the length check but not the server's code, so the server rejects them.
        app.ui.onNodeWithText("6-digit Pairing Code").performTextReplacement("111111")
        app.ui.onNodeWithText("🔗 Connect via LAN").performClick()
        app.waitForText("Pairing code galat hai")
        app.ui.onNodeWithText("6-digit Pairing Code").performTextReplacement(PAIRING_CODE)
        app.ui.onNodeWithText("🔗 Connect via LAN").performClick()
        app.waitForText("✓ Connected to PC")
    }

    @Test
    fun pairingWithNoPcShowsAnError() {
        app.start()
        app.pair(ip = "127.0.0.2")
        app.waitForText("Connection refused", substring = true)
    }

    @Test
    fun anHttpsCandidateDialsThePcIpWhenHandedAConnectedSocket() {
        // A listening socket on a free port acts as the PC's IP; a backlog of one is enough for
        // the single dial, and accept waits at most six seconds.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { pcIp ->
            pcIp.soTimeout = 6_000
            // The URL names a host, while the candidate's IP and port point at the listening
            // socket.
            val c = LanClient.Candidate("https://pc-host.example", "127.0.0.1", pcIp.localPort, secure = true, trusted = true)
            val factory = (LanClient.openConnFor(c, "/api/local/ping", "GET") as HttpsURLConnection).sslSocketFactory
            // As Android's HTTP stack does: a plain socket already connected where the hostname resolved.
            val socket = factory.createSocket(Socket("127.0.0.1", 5787), "pc-host.example", 443, true)
            assertTrue(socket is SSLSocket)
            // The port shows that the factory opened a new connection to the PC IP rather than
            // wrapping the socket to 5787 it was handed.
            assertEquals(pcIp.localPort, socket.port)
            // Accepting proves the dial reached the listener; with no connection, accept throws
            // after the timeout.
            pcIp.accept().close()
            socket.close()
        }
    }

    @Test
    fun aSavedPairingOpensTheDashboardOnTheNextStart() {
        // Closing the first start leaves the pairing in PairingStore for the second.
        app.startPaired().close()
        app.start(unpaired = false)
        app.waitForText("Total Entries")
        assertTrue(app.hasNoText("Pair Device"))
    }

    @Test
    fun dashboardShowsThePcAndItsCounts() {
        app.startPaired()
        // The base URL's host and port, followed by the PC IP.
        app.waitForText("127.0.0.1:5787 · 127.0.0.1")
        app.waitForText("3") // entries in pc-data.json
        app.waitForText("4") // photos
    }

    @Test
    fun aRefusedPairingShowsTheFailedStatsAndNoCounts() {
        // A stored pairing whose token the server does not accept, so the stats call returns 401.
        runBlocking { PairingStore.save(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:5787", "unknown", "127.0.0.1") }
        app.start(unpaired = false)
        app.waitForText("✗ Connect nahi ho paya — WiFi check karo")
        app.waitForText("⚠️ stats 401")
        // Both counts show a dash instead of a number.
        assertEquals(2, app.ui.onAllNodesWithText("—").fetchSemanticsNodes().size)
    }

    @Test
    fun unpairClearsThePairingAndShowsThePairScreen() {
        app.startPaired()
        app.ui.onNodeWithText("⟳").performClick()
        app.waitForText("Pair Device")
        // The stored pairing is gone as well as the dashboard.
        assertNull(runBlocking { PairingStore.get(ApplicationProvider.getApplicationContext()) })
    }

    @Test
    fun searchListsMatchesOfTwoOrMoreCharactersAndOpensOne() {
        app.startPaired()
        app.ui.onNodeWithText("🔍 Search Entries").performClick()
        app.ui.onNodeWithText("Malkhana no. / FIR / description").performTextInput("GO")
        app.waitForText("MK-2024-002")
        assertTrue(app.hasNoText("MK-2024-001"))
        // One character is below the search minimum, so the list empties.
        app.ui.onNodeWithText("Malkhana no. / FIR / description").performTextReplacement("G")
        app.ui.waitUntil(15_000) { app.hasNoText("MK-2024-002") }
        // A word from the description finds the same entry.
        app.ui.onNodeWithText("Malkhana no. / FIR / description").performTextReplacement("chain")
        app.waitForText("MK-2024-002")
        app.ui.onNodeWithText("MK-2024-002").performClick()
        app.waitForText("Safe-1")
    }

    @Test
    fun entryDetailShowsFieldsItemsAndPhotosOrThePcError() {
        val activity = app.startPaired()
        app.scan(activity, "CHS-88231") // an item's unique id
        app.waitForText("Ramesh Kumar")
        app.waitForText("2. ITM-5002")
        app.waitForText("Helmet")
        // The photo strip must really have fetched P-2 with the token, as the server's log records
        // each request with its status.
        app.ui.waitUntil(15_000) { Regex("GET /api/local/photo/P-2\\?token=\\w+ HTTP/1.1\" 200").containsMatchIn(pc.log.readText()) }
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.scan(activity, "NOPE-404")
        // For a code with no entry, the PC's error message is shown.
        app.waitForText("⚠️ Code NOPE-404 ki koi entry nahi hai")
    }
}
