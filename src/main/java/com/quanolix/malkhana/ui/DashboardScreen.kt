/*
 * Draws the home screen shown after pairing: a header with the paired server, a connection banner,
 * entry and photo counts, an optional update card, and buttons for scanning and searching. When
 * the screen first enters composition it starts two independent coroutines. One checks
 * reachability and then fetches stats; the other asks loadUpdate for update info. All of them
 * write into remembered Compose state, so each result shows up through recomposition in whatever
 * order the network calls finish. Navigation and logout are not handled here and go straight to
 * the caller's callbacks.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.Pairing
import com.quanolix.malkhana.Stats
import com.quanolix.malkhana.UpdateInfo
import kotlinx.coroutines.launch

/**
 * Every value from the network starts as null, and each null hides its UI or shows a placeholder.
 * The screen therefore renders at once and fills in as results arrive.
 */
@Composable
fun DashboardScreen(
    pairing: Pairing,
    onScan: () -> Unit,
    onSearch: () -> Unit,
    onOpenCode: (code: String) -> Unit,
    onLogout: () -> Unit,
) {
    // This scope is tied to the composable, so coroutines launched in it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var stats by remember { mutableStateOf<Stats?>(null) }
    // The three states are deliberate: null means the ping has not returned yet, so no banner is
    // shown. True or false then picks the green or red banner.
    var connected by remember { mutableStateOf<Boolean?>(null) }
    // Only a failed getStats sets this. If the exception has a null message, it stays null and no
    // warning appears.
    var errMsg by remember { mutableStateOf<String?>(null) }
    // Null hides the update card. Only a non-null result from loadUpdate shows it.
    val updateState = remember { mutableStateOf<UpdateInfo?>(null) }
    // Only reads go through this delegate. The MutableState object itself is handed to loadUpdate
    // so that it can write the result.
    val updateAvailable by updateState

    // Keyed on Unit, so the block runs once per entry into composition, not on every
    // recomposition. A new pairing passed to the same instance would not trigger a refetch.
    LaunchedEffect(Unit) {
        scope.launch {
            // Ping is awaited before getStats in the same coroutine, so the stats request starts
            // only after the reachability check returns.
            connected = LanClient.ping(pairing.baseUrl, pairing.token, pairing.pcIp)
            // A failed stats call leaves stats null, so both cards keep showing the dash
            // placeholder while the message is displayed lower down.
            try { stats = LanClient.getStats(pairing.baseUrl, pairing.token, pairing.pcIp) } catch (e: Exception) { errMsg = e.message }
        }
        // This runs in a separate coroutine, so a slow or failing update check never delays the
        // ping or the stats.
        scope.launch {
            loadUpdate(updateState)
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
        // Top bar
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF1E3A5F), Color(0xFF2D4E7E))))
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Digital Malkhana", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${pairing.baseUrl.replace("https://", "").replace("http://", "")} · ${pairing.pcIp}",
                        color = Color(0xFFCBD5E1), fontSize = 11.sp,
                    )
                }
                // Hands control back to the caller through onLogout. This screen keeps no pairing
                // state of its own to clear.
                IconButton(onClick = onLogout) { Text("⟳", color = Color.White, fontSize = 20.sp) }
            }
        }

        // Connection banner
        connected?.let { c ->
            Box(Modifier.fillMaxWidth()
                .background(if (c) Color(0xFFD1FAE5) else Color(0xFFFEE2E2))
                .padding(horizontal = 20.dp, vertical = 10.dp)) {
                Text(
                    if (c) "✓ Connected to PC" else "✗ Connect nahi ho paya — WiFi check karo",
                    color = if (c) Color(0xFF065F46) else Color(0xFF991B1B),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // fillMaxSize gives this column a bounded height, which the weighted Spacer near the end
        // relies on.
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Stats row
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both cards take weight 1f, so they split the row width equally. A missing stats
                // value or a missing field shows "—" instead of a number.
                StatCard("Total Entries", stats?.totalEntries?.toString() ?: "—", Modifier.weight(1f))
                StatCard("Photos", stats?.totalPhotos?.toString() ?: "—", Modifier.weight(1f))
            }

            // Update banner — only shows if newer version available
            updateAvailable?.let { info ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7)),
                    elevation = CardDefaults.cardElevation(2.dp),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🆕", fontSize = 22.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Naya version available", color = Color(0xFF78350F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // The version label gets a "v" prefix, for example version "1.0.3"
                                // reads "v1.0.3" followed by the release date in parentheses.
                                Text("v${info.version} (${info.releaseDate})", color = Color(0xFF92400E), fontSize = 11.sp)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(info.releaseNotes, color = Color(0xFF78350F), fontSize = 11.sp)
                        Spacer(Modifier.height(10.dp))
                        // OpenApkAction needs the Context captured from LocalContext at
                        // composition, since the click handler runs outside composition.
                        Button(
                            onClick = OpenApkAction(info, context),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B)),
                        ) { Text("Update", fontWeight = FontWeight.Bold) }
                    }
                }
            }

            // Big action buttons
            BigActionButton("📷 Scan Barcode / QR", Color(0xFF10B981), onScan)
            BigActionButton("🔍 Search Entries", Color(0xFF3B82F6), onSearch)

            // The warning sits below the action buttons, so the buttons stay usable even when
            // stats fail to load.
            errMsg?.let {
                Text("⚠️ $it", color = Color(0xFFB91C1C), fontSize = 11.sp, modifier = Modifier.fillMaxWidth())
            }

            // The weight takes up all leftover vertical space, which pushes the footer text to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            Text(
                "Sample Softworks · v1.0.2",
                color = Color(0xFF94A3B8),
                fontSize = 10.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The fixed 100dp height keeps both cards the same size whether they hold the dash placeholder or
 * a long number. The value is centered vertically inside.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.height(100.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Center) {
            Text(label, color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(value, color = Color(0xFF0F172A), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Full width with a 56dp height gives each action a large touch target. The colour is passed per
 * button so the scan and search actions look different.
 */
@Composable
private fun BigActionButton(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        Text(
            text = text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}
