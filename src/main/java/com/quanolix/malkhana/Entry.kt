/*
 * Builds an Entry record from one JSON object, reading each field by a fixed snake_case key.
 * Optional text fields turn blank or missing values into null, so callers test presence with null
 * checks. The nested items and photos arrays are mapped in order through Item.fromJson and
 * Photo.fromJson.
 */
package com.quanolix.malkhana

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only entryId, malkhanaNo, description and the two lists are non-null; entryId becomes an empty
 * string when its key is missing.
 */
data class Entry(
    val entryId: String, val malkhanaNo: String, val mudmalNo: String?, val firId: String?,
    val category: String?, val description: String, val status: String?, val seizureDate: String?,
    val witness1: String?, val storageRack: String?, val estimatedValue: String?,
    val policeStation: String?, val underSection: String?, val actType: String?, val caseType: String?,
    val court: String?, val owner: String?, val quantity: String?, val matchedItemId: String?,
    val items: List<Item>, val photos: List<Photo>
) {
    companion object {
        /**
         * getJSONObject throws when an items or photos element is not an object, so one bad
         * element fails the whole entry.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Entry {
            // A missing or non-array value gives an empty list rather than an error; photos is
            // handled the same way.
            val items = o.optJSONArray("items") ?: JSONArray()
            val photos = o.optJSONArray("photos") ?: JSONArray()
            // The dash fallback applies only when malkhana_no is absent, not when it is blank.
            // Description uses item_description when that is non-blank, and otherwise description,
            // which may be empty.
            return Entry(
                entryId = o.optString("entry_id"),
                malkhanaNo = o.optString("malkhana_no", "—"),
                mudmalNo = o.optString("mudmal_no").takeIf { it.isNotBlank() },
                firId = o.optString("fir_id").takeIf { it.isNotBlank() },
                category = o.optString("category").takeIf { it.isNotBlank() },
                description = o.optString("item_description").takeIf { it.isNotBlank() }
                    ?: o.optString("description"),
                status = o.optString("status").takeIf { it.isNotBlank() },
                seizureDate = o.optString("seizure_date").takeIf { it.isNotBlank() },
                witness1 = o.optString("witness_1").takeIf { it.isNotBlank() },
                storageRack = o.optString("storage_rack").takeIf { it.isNotBlank() },
                estimatedValue = o.optString("estimated_value").takeIf { it.isNotBlank() },
                policeStation = o.optString("police_station_id").takeIf { it.isNotBlank() },
                underSection = o.optString("under_section").takeIf { it.isNotBlank() },
                actType = o.optString("act_type").takeIf { it.isNotBlank() },
                caseType = o.optString("case_type").takeIf { it.isNotBlank() },
                court = o.optString("court").takeIf { it.isNotBlank() },
                owner = o.optString("owner").takeIf { it.isNotBlank() },
                quantity = o.optString("quantity").takeIf { it.isNotBlank() },
                matchedItemId = o.optString("matched_item_id").takeIf { it.isNotBlank() },
                items = (0 until items.length()).map { Item.fromJson(items.getJSONObject(it)) },
                photos = (0 until photos.length()).map { Photo.fromJson(photos.getJSONObject(it)) }
            )
        }
    }
}
