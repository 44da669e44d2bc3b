/*
 * Serializes a check request to JSON: the API key, optional identifiers and properties, nested
 * user metadata, the device user agent and a fixed mobile source.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.SystemInfo
import org.json.JSONObject

internal data class CheckRequest(
    val apiKey: String,
    val vid: String?,
    val uid: String?,
    val userProps: String?
) : JsonSerializable {

    /**
     * Because these properties are declared in the class body, they are left out of the data class
     * equals and copy.
     */
    var userMetadata = UserMetadata()
    var userAgent: String? = SystemInfo.userAgent
    val source = "mobile"

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("key", apiKey)
            // org.json removes a key when it is put with null, so null fields are omitted from the
            // output.
            put("vid", vid)
            put("uid", uid)
            put("user_props", userProps)
            put("props", userMetadata.toJson())
            put("userAgent", userAgent)
            put("source", source)
        }
    }
}
