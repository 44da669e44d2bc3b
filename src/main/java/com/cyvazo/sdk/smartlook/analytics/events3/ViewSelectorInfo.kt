/*
 * Describes a selected view: its id, activity and view names, selector name, duration, time and
 * frame. It is serialized to JSON under the same names as its properties. fromJson mirrors toJson
 * key for key and throws JSONException if any key is absent, so the two must change together.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class ViewSelectorInfo(
    val id: String,
    val activityName: String,
    val viewName: String,
    val selectorName: String,
    val duration: Long,
    var time: Long,
    val viewFrame: ViewFrame
) : JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("id", id)
        put("activityName", activityName)
        put("viewName", viewName)
        put("selectorName", selectorName)
        put("duration", duration)
        put("time", time)
        // Written as a nested object, which fromJson reads back through ViewFrame.fromJson.
        put("viewFrame", viewFrame.toJson())
    }

    companion object : JsonConverter<ViewSelectorInfo> {

        override fun fromJson(json: JSONObject) = ViewSelectorInfo(
            json.getString("id"),
            json.getString("activityName"),
            json.getString("viewName"),
            json.getString("selectorName"),
            json.getLong("duration"),
            json.getLong("time"),
            ViewFrame.fromJson(json.getJSONObject("viewFrame"))
        )
    }
}
