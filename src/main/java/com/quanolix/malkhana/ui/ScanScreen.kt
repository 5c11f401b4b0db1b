/*
 * Turns a scan request into a one-shot camera scan: composing the screen registers a result
 * launcher, starts the scanner activity, and shows a dark placeholder until the answer comes back.
 */
package com.quanolix.malkhana.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Opens the camera scanner at once; a scanned text goes to onCode, a cancelled scan to onBack. */
@Composable
fun ScanScreen(onCode: (code: String) -> Unit, onBack: () -> Unit) {
    // A cancelled scan gives no contents.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(onCode) ?: onBack()
    }
    // Keyed on Unit, the launch happens once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The beep is turned off, and the prompt text shows on the scanner view.
        scanner.launch(ScanOptions().setPrompt("Barcode / QR code camera ke saamne rakhein").setBeepEnabled(false))
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF0F172A)), Alignment.Center) {
        Text("📷 Scanner khul raha hai...", color = Color.White, fontSize = 14.sp)
    }
}
