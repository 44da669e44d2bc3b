/*
 * Serializes the visitor id, session id and referer details as an update payload.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

internal data class UpdateRequest(var vid: String,
                                  var sid: String,
                                  var refererValue: String?,
                                  var refererSource: String?): JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("vid", vid)
        put("sid", sid)
        // JSON keys differ from the property names; a null referer value or source drops that key.
        put("referer", refererValue)
        put("referer_source", refererSource)
    }

}
