/*
 * Photo metadata built from a JSON object; a blank or absent name, type or mime becomes null,
 * while photoId and url fall back to empty strings.
 */
package com.quanolix.malkhana

import org.json.JSONObject

data class Photo(
    val photoId: String,
    val name: String?,
    val type: String?,
    val mime: String?,
    val url: String
) {
    companion object {
        fun fromJson(o: JSONObject): Photo = Photo(
            photoId = o.optString("photo_id"),
            name = o.optString("name").ifBlank { null },
            type = o.optString("type").ifBlank { null },
            mime = o.optString("mime").ifBlank { null },
            url = o.optString("url")
        )
    }
}
