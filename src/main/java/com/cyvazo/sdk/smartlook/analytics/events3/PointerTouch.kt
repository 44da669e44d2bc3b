/*
 * Describes one pointer in a touch by its x and y coordinates and its pointer id, serialized as a
 * flat JSON object.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class PointerTouch(
    var x: Int,
    var y: Int,
    var id: Int
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("id", id)
    }

    companion object : JsonConverter<PointerTouch> {

        /**
         * getInt throws JSONException if any of the three keys is absent or not numeric.
         */
        override fun fromJson(json: JSONObject): PointerTouch = PointerTouch(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("id")
        )
    }
}
