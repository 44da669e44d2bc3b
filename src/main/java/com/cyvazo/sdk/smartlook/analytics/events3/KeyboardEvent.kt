/*
 * A keyboard visibility change with its time and frame, convertible to and from JSON. fromJson
 * reads the same keys that toJson writes and throws JSONException if any of them is missing.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class KeyboardEvent(
    val visibility: String,
    var time: Long,
    val viewFrame: ViewFrame
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("visibility", visibility)
        put("time", time)
        put("viewFrame", viewFrame.toJson())
    }

    /**
     * Because the companion is a JsonConverter, JsonConversionHandler can find it reflectively as
     * the class's static converter.
     */
    companion object : JsonConverter<KeyboardEvent> {

        override fun fromJson(json: JSONObject) = KeyboardEvent(
            json.getString("visibility"),
            json.getLong("time"),
            ViewFrame.fromJson(json.getJSONObject("viewFrame"))
        )
    }
}
