/*
 * Carries the session ids and play URL from an init reply and converts them both ways: fromJson
 * reads a reply, toJson writes the same four keys back.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

internal data class InitResponse(var sid: String?,
                                 var rid: String?,
                                 var playUrl: String?) : ApiResponse(), JsonSerializable {

    override fun toJson() = JSONObject().apply {
        put("ok", ok)
        put("sid", sid)
        put("rid", rid)
        put("playUrl", playUrl)
    }

    companion object InitResponseDeserializer : JsonConverter<InitResponse> {

        /**
         * Holds the same four keys that toJson writes and fromJson reads, each marked true.
         */
        val CONSISTENCY_LIST = listOf(
                JsonName("ok", true),
                JsonName("sid", true),
                JsonName("rid", true),
                JsonName("playUrl", true)
        )

        override fun fromJson(json: JSONObject)
                = InitResponse(
                json.optString("sid", null),
                json.optString("rid", null),
                json.optString("playUrl", null)
        ).apply {
            // A missing or non-boolean "ok" gives false rather than an error, so an incomplete
            // reply reads as not ok.
            ok = json.optBoolean("ok", false)
        }
    }

}
