/*
 * A rectangle given as integer x, y, width and height, with JSON conversion. KeyboardEvent and
 * ViewSelectorInfo nest it under their viewFrame key.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class ViewFrame(
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("width", width)
        put("height", height)
    }

    companion object : JsonConverter<ViewFrame> {

        /**
         * getInt truncates fractional numbers and throws when a key is missing.
         */
        override fun fromJson(json: JSONObject) = ViewFrame(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("width"),
            json.getInt("height")
        )
    }
}
