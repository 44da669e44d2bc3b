/*
 * Records that a named view appeared at a given time, and converts to and from JSON under the keys
 * name and time.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class ViewAppearEvent(
    val name: String,
    var time: Long
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("name", name)
        put("time", time)
    }

    companion object : JsonConverter<ViewAppearEvent> {

        /**
         * Throws JSONException when either key is missing or when time is not numeric.
         */
        override fun fromJson(json: JSONObject) = ViewAppearEvent(
            json.getString("name"),
            json.getLong("time")
        )
    }
}
