/*
 * Holds one item record built from a JSON object. `fromJson` is its only factory, and it reads
 * fixed snake_case keys with the lenient org.json `opt` getters.
 */
package com.quanolix.malkhana

import org.json.JSONObject

data class Item(
    val itemId: String,
    val serialNo: Int,
    val itemCode: String,
    val description: String,
    val category: String?,
    val status: String?,
    val uniqueId: String?,
    val estimatedValue: String?,
    val weight: String?,
    val weightUnit: String?
) {
    companion object {
        /**
         * Missing keys never throw. Text fields become "" and `serialNo` becomes 0. The six
         * nullable fields map blank to null, so a `"category": "  "` yields a null `category`.
         */
        fun fromJson(o: JSONObject) = Item(
            itemId = o.optString("item_id"),
            serialNo = o.optInt("serial_no"),
            itemCode = o.optString("item_code"),
            description = o.optString("description"),
            category = o.optString("category").ifBlank { null },
            status = o.optString("status").ifBlank { null },
            uniqueId = o.optString("unique_id").ifBlank { null },
            estimatedValue = o.optString("estimated_value").ifBlank { null },
            weight = o.optString("weight").ifBlank { null },
            weightUnit = o.optString("weight_unit").ifBlank { null }
        )
    }
}
