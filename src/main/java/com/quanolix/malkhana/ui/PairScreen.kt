/*
 * Renders a pairing screen that collects a PC's LAN IP and a six-digit code, then calls
 * LanClient.pair and hands the returned base URL and token, together with the IP, to onPaired.
 * Four remembered state values drive the UI: ip and code hold the input, status holds the message
 * shown under the button, and busy disables the button while a request runs. Input is checked in
 * the click handler before any coroutine starts. The request runs in a scope tied to this
 * composition, so it is cancelled if the screen leaves composition.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.R

import kotlinx.coroutines.launch

@Composable
fun PairScreen(onPaired: (baseUrl: String, token: String, ip: String) -> Unit) {
    var ip by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null means no message is shown; the Boolean picks the colour, green for true and red for
    // false.
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Set before launching and cleared in finally, so the button comes back whether pairing
    // succeeds or throws.
    var busy by remember { mutableStateOf(false) }
    // Remembered so the scope survives recomposition and is cancelled only when PairScreen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(Color(0xFFF8FAFC)), Alignment.TopStart) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.mmg_logo), "MMG", Modifier.size(90.dp))
            Spacer(Modifier.height(12.dp))
            Text("Digital Malkhana", color = Color(0xFF0F172A),
                fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("MMG Infotech", color = Color(0xFF64748B), fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))

            Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(3.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(20.dp)) {
                    Text("Pair Device", color = Color(0xFF0F172A),
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("PC ki Settings → Mobile Pairing se 6-digit code + IP daalein.",
                        color = Color(0xFF64748B), fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))

                    // Trimmed on every change, so leading and trailing whitespace never reaches
                    // LanClient.pair.
                    OutlinedTextField(ip, { ip = it.trim() }, Modifier.fillMaxWidth(),
                        singleLine = true, label = { Text("PC LAN IP (e.g. 192.168.1.10)") },
                        placeholder = { Text("Windows → ipconfig dekho") })
                    Spacer(Modifier.height(12.dp))
                    // Non-digits are dropped and the rest is cut to six characters; for example,
                    // pasting "12-34 567" keeps "1234567" and then "123456".
                    OutlinedTextField(code, { code = it.filter { c -> c.isDigit() }.take(6) },
                        Modifier.fillMaxWidth(), singleLine = true, label = { Text("6-digit Pairing Code") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

                    Spacer(Modifier.height(20.dp))
                    // The IP is checked first, so with both fields empty only the IP message
                    // shows. Because input is capped at six digits, the code check fails only when
                    // fewer than six are entered.
                    Button(onClick = {
                        if (ip.isBlank()) { status = "PC IP daalein" to false; return@Button }
                        if (code.length != 6) { status = "6-digit code daalein" to false; return@Button }
                        busy = true; status = "Connecting..." to true
                        scope.launch {
                            try {
                                // Destructures the result into base URL and token; any exception
                                // thrown here skips the success status and the callback.
                                val (baseUrl, token) = LanClient.pair(ip, code)
                                status = "✓ Paired!" to true
                                // Runs inside the try, so an exception thrown by onPaired itself
                                // is also caught and shown as a red status.
                                onPaired(baseUrl, token, ip)
                            } catch (e: Exception) {
                                // The exception's message is shown as is; "Pair fail" is used only
                                // when that message is null.
                                status = (e.message ?: "Pair fail") to false
                            } finally { busy = false }
                        }
                    }, Modifier.fillMaxWidth().height(48.dp),
                        enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6))) {
                        // The label follows busy, matching the "Connecting..." status set on
                        // click.
                        Text(if (busy) "Connecting..." else "🔗 Connect via LAN",
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // Destructures the message and flag; nothing is drawn until the first click
                    // sets status.
                    status?.let { (msg, ok) ->
                        Spacer(Modifier.height(12.dp))
                        Text(msg, Modifier.fillMaxWidth(), color = if (ok) Color(0xFF065F46) else Color(0xFFB91C1C),
                            fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Text("LAN / Hotspot par PC ke saath connect hoga.\nCamera + scan sab seamless chalega.",
                color = Color(0xFF94A3B8), fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}
