/*
 * Starts MainActivity with no stored pairing and checks that it asks for exactly the camera
 * permission and shows the pair screen.
 */
package com.quanolix.malkhana

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1, and the app's start: MainActivity with no stored pairing. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = App()

    @Test
    fun startAsksForTheCameraAndShowsThePairScreen() {
        val activity = app.start()
        app.waitForText("Pair Device")
        // single() fails unless the request asked for only one permission.
        activity.onActivity { assertEquals(Manifest.permission.CAMERA, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
    }
}
