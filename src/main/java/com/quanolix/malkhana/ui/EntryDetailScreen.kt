/*
 * Shows one entry fetched from the paired PC by code. EntryDetailScreen loads it into local state
 * and picks an error, loading or body view. EntryBody lays out the entry's set fields, its items
 * and a sideways strip of its photos, and Field draws one label and value row. The PC's address
 * and token all come from the Pairing passed in, and the fetch runs again only when the code
 * changes.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanolix.malkhana.Entry
import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.Pairing

@Composable
fun EntryDetailScreen(pairing: Pairing, code: String, onBack: () -> Unit) {
    // Stays null until the fetch succeeds, so null means loading unless errMsg is set.
    var entry by remember { mutableStateOf<Entry?>(null) }
    var errMsg by remember { mutableStateOf<String?>(null) }

    // Keyed on code: the fetch runs once when the screen enters composition and again only for a
    // new code, and leaving the screen cancels it.
    LaunchedEffect(code) {
        try {
            entry = LanClient.getEntry(pairing.baseUrl, pairing.token, pairing.pcIp, code)
        } catch (e: Exception) {
            // An exception without a message still gives an error that names the code, e.g. "Entry
            // nahi mili: MK-2024-001".
            errMsg = e.message ?: "Entry nahi mili: $code"
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
        ScreenBar("Entry $code", onBack)
        // A local val lets the when below smart-cast the delegated state to a non-null Entry.
        val e = entry
        // The error is checked first, so a failed fetch shows its message rather than staying on
        // Loading.
        when {
            errMsg != null -> Text("⚠️ $errMsg", Modifier.padding(20.dp), color = Color(0xFFB91C1C), fontSize = 13.sp)
            e == null -> Text("Loading...", Modifier.padding(20.dp), color = Color(0xFF64748B))
            else -> EntryBody(e, pairing)
        }
    }
}

@Composable
private fun EntryBody(e: Entry, pairing: Pairing) {
    // The whole body scrolls, so long item lists lengthen the page, while the photo row scrolls
    // sideways on its own.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(e.description, color = Color(0xFF0F172A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                // Only the fields that are set are listed.
                listOf(
                    "Malkhana No" to e.malkhanaNo, "Mudmal No" to e.mudmalNo, "FIR" to e.firId,
                    "Category" to e.category, "Status" to e.status, "Seizure Date" to e.seizureDate,
                    "Witness" to e.witness1, "Rack" to e.storageRack, "Value" to e.estimatedValue,
                    "Police Station" to e.policeStation, "Section" to e.underSection, "Act" to e.actType,
                    "Case Type" to e.caseType, "Court" to e.court, "Owner" to e.owner, "Quantity" to e.quantity,
                ).forEach { (label, value) -> value?.let { Field(label, it) } }
            }
        }
        // The heading appears only when there are items, so an entry with none shows no items
        // section.
        if (e.items.isNotEmpty()) Text("Items (${e.items.size})", color = Color(0xFF0F172A), fontWeight = FontWeight.SemiBold)
        e.items.forEach { item ->
            // The item that a scanned item code matched stands out.
            Card(colors = CardDefaults.cardColors(
                containerColor = if (item.itemId == e.matchedItemId) Color(0xFFD1FAE5) else Color.White)) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text("${item.serialNo}. ${item.itemCode}", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(item.description, color = Color(0xFF334155), fontSize = 12.sp)
                    // Missing parts are dropped and the weight gets its unit appended, so weight
                    // 12 with unit g gives "12 g", while a null unit leaves the number followed by
                    // a space.
                    val more = listOfNotNull(item.category, item.status, item.uniqueId,
                        item.weight?.let { "$it ${item.weightUnit.orEmpty()}" })
                    // With none of the four set, no extra line is drawn.
                    if (more.isNotEmpty()) Text(more.joinToString(" · "), color = Color(0xFF64748B), fontSize = 11.sp)
                }
            }
        }
        if (e.photos.isNotEmpty()) {
            Text("Photos (${e.photos.size})", color = Color(0xFF0F172A), fontWeight = FontWeight.SemiBold)
            // Remembered per photo list, so recomposition reuses the same content until the
            // entry's photos change.
            val content = remember(e.photos) { PhotoItemContent(e.photos, pairing) }
            // The parts of items(photos, key = { it.photoId }).
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each index of e.photos is one cell, keys come from photoId, and every cell
                // shares one content type.
                items(
                    count = e.photos.size,
                    key = PhotoItemKey({ it.photoId }, e.photos),
                    contentType = PhotoItemContentType(NullContentType, e.photos),
                ) { index -> content(this, index) }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp)) {
        // The label column has a fixed width, so every value starts at the same offset.
        Text(label, Modifier.width(120.dp), color = Color(0xFF64748B), fontSize = 12.sp)
        Text(value, color = Color(0xFF0F172A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
