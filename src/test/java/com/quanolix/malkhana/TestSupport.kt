/*
 * Shared test scaffolding. StandIn is a JUnit resource that runs a stub server as a child process,
 * polls its port until it accepts connections, and keeps the server's output in a temp log.
 * pcStandIn sets one up for the PC with the pairing code. App wraps Compose's empty test rule: it
 * launches MainActivity scenarios, closes them after each test and then drains the main looper.
 * Its helpers wait for text, pair through the UI, and answer the scanner's activity result as the
 * scanner would. Tests give StandIn rules a lower order than App, so servers are up before any
 * activity starts and stay up until the activities close.
 */
package com.quanolix.malkhana

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import java.io.File
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The code the PC server is started with, and the code pair types by default.
 */
const val PAIRING_CODE = "482913"

/** A stand-in of stubs/ run as its own process for one test; what it logs of each request is in [log]. */
class StandIn(private val port: Int, vararg command: String) : ExternalResource() {
    /**
     * Errors join the normal output, so the log holds the server's failures too.
     */
    private val builder = ProcessBuilder(*command).redirectErrorStream(true)
    val log: File = File.createTempFile("stand-in", ".log").apply { deleteOnExit() }
    private var process: Process? = null

    public override fun before() {
        process = builder.redirectOutput(log).start()
        // The server gets fifteen seconds to start listening.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            try {
                // A successful connect means the server is up, and the probe socket is closed at
                // once.
                Socket("127.0.0.1", port).close(); return
            } catch (e: IOException) {
                // Past the deadline, before fails with the log so far, which shows why the server
                // did not start.
                check(System.currentTimeMillis() < deadline) { "no stand-in on port $port: ${log.readText()}" }
                Thread.sleep(50)
            }
        }
    }

    public override fun after() {
        // Waits for the process to exit, so the port is free for the next test's server.
        process?.destroy()
        process?.waitFor()
    }
}

fun pcStandIn() = StandIn(5787, "python3", "stubs/pc_server.py", PAIRING_CODE)

/**
 * The app as its users run it: MainActivity started as the launcher starts it, and its screen.
 * Effects resume on the main thread, as on a device; each start is closed after the test.
 */
@OptIn(ExperimentalTestApi::class)
class App : TestRule {
    // The rule has no activity of its own, and start launches activities through ActivityScenario.
    val ui = createEmptyComposeRule(StandardTestDispatcher())
    // Every scenario started during a test, closed when the test ends.
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() = try {
            ui.apply(object : Statement() {
                // Scenarios close inside the Compose rule's statement, before that rule tears
                // down.
                override fun evaluate() = try { base.evaluate() } finally { started.forEach { it.close() } }
            }, description).evaluate()
        } finally {
            // Compose's main-thread dispatcher must run what it has posted before Robolectric resets
            // the main looper for the next test, or it waits for that post forever.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts the app, with no stored pairing when [unpaired]. */
    fun start(unpaired: Boolean = true): ActivityScenario<MainActivity> {
        // Clearing blocks until it is done, so the activity never reads a stale pairing.
        if (unpaired) runBlocking { PairingStore.clear(ApplicationProvider.getApplicationContext()) }
        return ActivityScenario.launch(MainActivity::class.java).also { started += it }
    }

    // Fails after fifteen seconds if no node shows the text; with substring set, partial matches
    // count.
    fun waitForText(text: String, substring: Boolean = false) =
        ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // Checks once without waiting, so tests wrap it in waitUntil to wait for text to disappear.
    fun hasNoText(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Types the PC's IP and the code on the pair screen and taps connect, as a user pairs. */
    fun pair(ip: String = "127.0.0.1", code: String = PAIRING_CODE) {
        waitForText("Pair Device")
        ui.onNodeWithText("PC LAN IP (e.g. 192.168.1.10)").performTextInput(ip)
        ui.onNodeWithText("6-digit Pairing Code").performTextInput(code)
        ui.onNodeWithText("🔗 Connect via LAN").performClick()
    }

    /** Starts the app unpaired and pairs it with the PC stand-in, up to the dashboard. */
    fun startPaired(): ActivityScenario<MainActivity> = start().also {
        pair()
        waitForText("✓ Connected to PC")
    }

    /** Taps the scan button and answers the scanner's activity as it answers: [code], or cancelled when null. */
    fun scan(app: ActivityScenario<MainActivity>, code: String?): Intent {
        waitForText("📷 Scan Barcode / QR")
        ui.onNodeWithText("📷 Scan Barcode / QR").performClick()
        // Idling lets the click start the scanner activity before it is looked up.
        ui.waitForIdle()
        lateinit var scanner: Intent
        app.onActivity {
            // Takes the activity the click started for a result, and that intent is also what the
            // caller gets back.
            scanner = shadowOf(it).nextStartedActivityForResult.intent
            // A cancel carries no data intent.
            val result = code?.let { c -> Intent().putExtra(Intents.Scan.RESULT, c) }
            shadowOf(it).receiveResult(scanner, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        return scanner
    }
}
