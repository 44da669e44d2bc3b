/*
 * Serializes a visitor id, optional user id and properties into one identify payload.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

internal class IdentifyRequest(private val vid: String, private val uid: String?, propsString: String?) : JsonSerializable {

    /**
     * Parsed once at construction; if parsing throws, props stays null and toJson then leaves the
     * "props" key out.
     */
    private var props = try {
        JSONObject(propsString)
    } catch (e: Exception) {
        null
    }

    override fun toJson() = JSONObject().apply {
        put("vid", vid)
        put("uid", uid)
        put("props", props)
    }

}
