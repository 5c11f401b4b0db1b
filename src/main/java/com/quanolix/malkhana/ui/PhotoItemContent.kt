/*
 * Draws one lazy-list cell for the photo at a given index as a 120 dp rounded card. The image is
 * loaded by Coil from a URL that LanClient builds from the pairing's base URL, token and PC IP and
 * the photo's id.
 */
package com.quanolix.malkhana.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.quanolix.malkhana.LanClient
import com.quanolix.malkhana.Pairing
import com.quanolix.malkhana.Photo

class PhotoItemContent(private val items: List<Photo>, private val pairing: Pairing) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must keep indexes within the list's size.
        val photo = items[index]
        Card(modifier = Modifier.size(120.dp), shape = RoundedCornerShape(10.dp)) {
            val ctx = LocalContext.current
            val req = ImageRequest.Builder(ctx)
                .data(LanClient.photoUrl(pairing.baseUrl, pairing.token, pairing.pcIp, photo.photoId))
                .build()
            // Crop fills the square card and trims the overflow, so every thumbnail has the same
            // size.
            AsyncImage(model = req, contentDescription = photo.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
