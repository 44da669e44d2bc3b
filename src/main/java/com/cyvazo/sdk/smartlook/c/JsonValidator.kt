/*
 * Checks a JSON string's top-level keys against a list of JsonName entries: every non-nullable
 * name must be present and no unlisted key may appear.
 */
package com.cyvazo.sdk.smartlook.c

import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import org.json.JSONObject

internal object JsonValidator {

    fun validate(json: String?, jsonHierarchy: List<JsonName>): Boolean {
        // Null or empty input passes without parsing; unparsable input fails.
        if (json.isNullOrEmpty()) {
            return true
        }

        val jsonObject: JSONObject = try {
            JSONObject(json)
        } catch (e: Exception) {
            return false
        }

        if (jsonHierarchy.any { !it.nullable && !jsonObject.has(it.name) }) {
            return false
        }

        val jsonKeys = JsonArrayUtils.toList(jsonObject.names())
        return jsonKeys.all { key -> jsonHierarchy.any { key == it.name } }
    }
}
