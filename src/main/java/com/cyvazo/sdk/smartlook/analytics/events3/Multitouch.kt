/*
 * Holds one multitouch sample: the pointer touches plus a millisecond timestamp, written to and
 * read back from a JSON object under the keys "touches" and "time".
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import org.json.JSONObject

data class Multitouch(
    var touches: List<PointerTouch>,
    var time: Long
) : JsonSerializable {

    /**
     * Stamps the sample with the current wall-clock time, in milliseconds since the epoch.
     */
    constructor(touches: List<PointerTouch>) : this(touches, System.currentTimeMillis())

    override fun toJson() = JSONObject().apply {
        put("touches", JsonArrayUtils.toJsonArray(touches))
        put("time", time)
    }

    companion object : JsonConverter<Multitouch> {

        /**
         * Rebuilds each touch through PointerTouch.fromJson; getJSONArray and getLong throw
         * JSONException when their key is missing.
         */
        override fun fromJson(json: JSONObject): Multitouch = Multitouch(
            // touches
            JsonArrayUtils.toJsonObjectList(json.getJSONArray("touches")).map {
                PointerTouch.fromJson(it)
            },
            // time
            json.getLong("time")
        )
    }
}
