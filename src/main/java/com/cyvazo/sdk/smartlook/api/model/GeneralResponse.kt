/*
 * Builds a GeneralResponse from a server reply holding an optional error and message, and reads
 * the required "ok" flag into the inherited field.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonConverter
import org.json.JSONObject

internal data class GeneralResponse(val error: String?, val message: String?) : ApiResponse() {

    companion object GeneralResponseDeserializer : JsonConverter<GeneralResponse> {

        override fun fromJson(json: JSONObject)
                = GeneralResponse(
            json.optString("error", null),
            json.optString("message", null)
        )
            .apply {
                // Unlike the optional strings, "ok" is read with getBoolean, so a reply without a
                // boolean "ok" throws JSONException instead of parsing.
                ok = json.getBoolean("ok")
            }
    }

}
