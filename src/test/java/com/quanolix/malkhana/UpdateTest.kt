/*
 * Runs the update check end to end. A second StandIn serves a copied version manifest over HTTPS
 * on port 443 from temp folders, and the test makes the JVM trust that server's self-signed
 * certificate. After pairing, the dashboard shows or hides the update card depending on the
 * manifest's versionCode, and tapping Update must open the APK link with a view intent. The
 * default socket factory is saved and restored, so other tests keep their normal trust.
 */
package com.quanolix.malkhana

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 5 against the update stand-in (stubs/update_server.py) on port 443; the JVM's hosts file
 * (surefire's argLine) points UpdateChecker's host at this machine.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Passed to the update server, and trustTheStandIn reads cert.pem from it.
     */
    private val certs = Files.createTempDirectory("certs").toFile()
    /**
     * The server serves files from here, and the manifest is copied in before each test so that a
     * test may edit it.
     */
    private val served = Files.createTempDirectory("updates").toFile()
    private val manifest = File(served, "downloads/malkhana-mobile-version.json")
    /**
     * Captured at construction so that trustAsBefore can put it back.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    @get:Rule(order = 0) val pc = pcStandIn()
    /**
     * Order 1 puts it after the PC server and before App, so it is up before the app starts.
     */
    @get:Rule(order = 1) val updates = StandIn(443, "python3", "stubs/update_server.py", certs.path, served.path)
    @get:Rule(order = 2) val app = App()

    /** Trusts the stand-in's self-signed certificate, as a test may. */
    @Before
    fun trustTheStandIn() {
        val cert = File(certs, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // An empty key store that holds only this certificate, so the factory built from it trusts
        // just that server.
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("updates", cert) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        // Set as the default, so HttpsURLConnection instances created after this use it.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        manifest.parentFile.mkdirs()
        // copyTo fails if the target exists, but the temp folder is new for each test instance.
        File("stubs/updates/downloads/malkhana-mobile-version.json").copyTo(manifest)
    }

    @After
    fun trustAsBefore() = HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)

    @Test
    fun aNewerReleaseShowsTheCardAndUpdateOpensItsApk() {
        app.startPaired()
        app.waitForText("Naya version available")
        // The version name and date as the manifest gives them.
        app.waitForText("v1.0.3 (2026-12-01)")
        app.waitForText("Search tez hua; photo loading theek kiya.")
        app.ui.onNodeWithText("Update").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/downloads/malkhana-mobile-1.0.3.apk", opened.dataString)
    }

    @Test
    fun theAppsOwnVersionShowsNoCard() {
        // With versionCode 3, the manifest describes the app's own version.
        manifest.writeText(manifest.readText().replace("\"versionCode\": 4", "\"versionCode\": 3"))
        app.startPaired()
        // Waiting for the logged 200 proves the check really ran, so a missing card is not just a
        // check that is still pending.
        app.ui.waitUntil(15_000) { updates.log.readText().contains("GET /downloads/malkhana-mobile-version.json HTTP/1.1\" 200") }
        // A short pause and an idle let the answer reach the screen before the test asserts that
        // the card is absent.
        Thread.sleep(500)
        app.ui.waitForIdle()
        assertTrue(app.hasNoText("Naya version available"))
    }
}
