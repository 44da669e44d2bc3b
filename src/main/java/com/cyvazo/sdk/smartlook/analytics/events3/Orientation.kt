/*
 * Pairs an integer orientation value with its timestamp and converts both to and from a JSON
 * object under the keys "time" and "orientation".
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.BundleConverter
import org.json.JSONObject

data class Orientation(
    var time: Long,
    var orientation: Int
) : JsonSerializable {

    /**
     * Renders the object through its JSON form, and falls back to "undefined" when the converter
     * returns null.
     */
    override fun toString(): String = BundleConverter.convert(toJson()) ?: "undefined"

    override fun toJson(): JSONObject = JSONObject().apply {
        put("time", time)
        put("orientation", orientation)
    }

    companion object : JsonConverter<Orientation> {

        override fun fromJson(json: JSONObject): Orientation = Orientation(
            json.getLong("time"),
            json.getInt("orientation")
        )
    }
}
