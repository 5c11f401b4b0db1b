/*
 * Suspends while UpdateChecker.check(3) runs, then stores its result in the update-available
 * state.
 */
package com.quanolix.malkhana.ui

import androidx.compose.runtime.MutableState
import com.quanolix.malkhana.UpdateChecker
import com.quanolix.malkhana.UpdateInfo

suspend fun loadUpdate(updateAvailable: MutableState<UpdateInfo?>) {
    updateAvailable.value = UpdateChecker.check(3)
}
