/*
 * Holds a mutable width and height pair and converts it to and from a JSONObject under the integer
 * keys "width" and "height". The companion Parser is the JsonConverter that reads it back.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.mask

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

internal class VideoSize(var width: Int, var height: Int) : JsonSerializable {

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("width", width)
            put("height", height)
        }
    }

    companion object Parser : JsonConverter<VideoSize> {

        val fields: List<JsonName> = listOf(JsonName("width", false), JsonName("height", false))

        /**
         * getInt throws JSONException when either key is missing or can't be read as an int, so no
         * partial VideoSize is built.
         */
        fun fromJsonObject(jsonObject: JSONObject) = VideoSize(
                width = jsonObject.getInt("width"),
                height = jsonObject.getInt("height")
        )

        override fun fromJson(jsonObject: JSONObject) = fromJsonObject(jsonObject)

        fun fromJsonString(jsonString: String?) = super.fromJson(jsonString)

        override fun fromJson(string: String?) = fromJsonString(string)
    }
}
