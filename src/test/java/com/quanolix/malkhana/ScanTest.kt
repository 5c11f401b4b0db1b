/*
 * Checks the whole scan round trip. App.scan answers the started scanner intent with a code and
 * the entry opens; going back returns to the dashboard without reopening the scanner. A cancelled
 * scan then removes the placeholder and lands on the dashboard again.
 */
package com.quanolix.malkhana

import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: the scanner opens from the dashboard, and its answer opens the entry or goes back. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule(order = 0) val pc = pcStandIn()
    @get:Rule(order = 1) val app = App()

    @Test
    fun aScannedCodeOpensItsEntryAndACancelReturnsToTheDashboard() {
        val activity = app.startPaired()
        val scanner = app.scan(activity, "MK-2024-003")
        // The started intent must target the barcode library's capture activity.
        assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
        app.waitForText("Country liquor, 24 bottles")
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitForText("Total Entries") // the dashboard, and not the scanner again
        // No new scanner activity may have been started after going back.
        activity.onActivity { assertNotEquals(scanner.component, shadowOf(it).peekNextStartedActivityForResult()?.intent?.component) }
        app.scan(activity, null)
        app.ui.waitUntil(15_000) { app.hasNoText("📷 Scanner khul raha hai...") }
        app.waitForText("Total Entries")
    }
}
