/*
 * Searches the PC's entries as the user types. Every edit of the text field updates query, which
 * restarts the effect that asks LanClient.search and replaces results, and the list below redraws
 * from results. Tapping a result hands its malkhana number to onOpenCode. ScreenBar, shared by the
 * inner screens, draws the title bar whose back control calls onBack.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanolix.malkhana.Entry
import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.Pairing
import kotlinx.coroutines.CancellationException

@Composable
fun SearchScreen(pairing: Pairing, onOpenCode: (code: String) -> Unit, onBack: () -> Unit) {
    // Starts empty, so the first search sends an empty query and gets nothing back.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Entry>>(emptyList()) }

    // Each change of the query cancels the running search, which then must not overwrite the
    // newer results; LanClient.search gives nothing for fewer than two characters.
    LaunchedEffect(query) {
        results = try {
            LanClient.search(pairing.baseUrl, pairing.token, pairing.pcIp, query)
        } catch (e: CancellationException) {
            // Rethrown so a superseded search ends without assigning anything; the general catch
            // below would otherwise turn it into an empty list.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an unreachable PC, empties the list without error text,
            // so it looks the same as no matches.
            emptyList()
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
        ScreenBar("Search Entries", onBack)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(16.dp),
            singleLine = true, label = { Text("Malkhana no. / FIR / description") })
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are not keyed, so they are matched by position when the results change.
            items(results) { e ->
                // The malkhana number is a code that the PC's entry lookup finds.
                Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable { onOpenCode(e.malkhanaNo) },
                    colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(e.malkhanaNo, color = Color(0xFF0F172A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(e.description, color = Color(0xFF64748B), fontSize = 12.sp)
                        // Status is optional, so entries without one show only two lines.
                        e.status?.let { Text(it, color = Color(0xFF065F46), fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}

/** The navy top bar of the inner screens, with a back control. */
@Composable
internal fun ScreenBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color(0xFF1E3A5F)).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The back control is a text arrow inside an IconButton.
        IconButton(onClick = onBack) { Text("←", color = Color.White, fontSize = 20.sp) }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
