/*
 * Models the server's check reply and converts it to and from org.json objects.
 * CheckResponse.fromJson reads the top-level object and hands the nested recording, analytics,
 * options and consent objects to each nested class's own fromJson. It then sets the inherited ok
 * flag after construction. toJson walks the same tree back through each nested toJson. Recording
 * and analytics may be absent and become null, but options and consent must be present or
 * getJSONObject throws JSONException.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONObject

data class CheckResponse constructor(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : ApiResponse(), JsonSerializable {

    /**
     * True only when recording settings exist and their ok is true, so a null recording reads as
     * false.
     */
    val isRecordingAllowed: Boolean
        get() = recording?.ok == true

    val isAnalyticsAllowed: Boolean
        get() = analytics?.ok == true

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {
        companion object : JsonConverter<RecordingSettings> {
            /**
             * The boolean flag is true only for sensitive, which is also the one key that fromJson
             * reads with an opt getter instead of a throwing one.
             */
            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false),
                JsonName("sensitive", true)
            )

            /**
             * getBoolean and getString throw JSONException when ok or writerHost is missing.
             * optBoolean returns false for an absent sensitive, so the nullable field is never
             * null after parsing.
             */
            override fun fromJson(json: JSONObject): RecordingSettings {
                return RecordingSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost"),
                    sensitive = json.optBoolean("sensitive")
                )
            }

            /**
             * The string overload delegates to the JsonConverter default implementation.
             */
            override fun fromJson(json: String?): RecordingSettings? = super.fromJson(json)
        }

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
                // A null sensitive is written as false, so a value built with null comes back as
                // false after a round trip.
                put("sensitive", sensitive ?: false)
            }
        }
    }


    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonSerializable {
        companion object : JsonConverter<AnalyticsSettings> {
            val CONSISTENCY_LIST = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false)
            )

            override fun fromJson(json: JSONObject): AnalyticsSettings {
                return AnalyticsSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost")
                )
            }

            override fun fromJson(json: String?): AnalyticsSettings? = super.fromJson(json)
        }

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ok", ok)
                put("writerHost", writerHost)
            }
        }
    }


    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean
    ) : JsonSerializable {
        companion object : JsonConverter<SDKOptions> {
            /**
             * Every key is flagged false, matching fromJson, which reads all six with throwing
             * getters.
             */
            val CONSISTENCY_LIST = listOf(
                JsonName("storeGroup", false),
                JsonName("mobileFramerate", false),
                JsonName("mobileBitrate", false),
                JsonName("mobileTargetHeight", false),
                JsonName("maxRecordDuration", false),
                JsonName("mobileData", false)
            )

            /**
             * Each getter throws JSONException when its key is missing or cannot be coerced, so
             * one absent option fails the whole CheckResponse parse.
             */
            override fun fromJson(json: JSONObject): SDKOptions {
                return SDKOptions(
                    storeGroup = json.getString("storeGroup"),
                    mobileFramerate = json.getInt("mobileFramerate"),
                    mobileBitrate = json.getInt("mobileBitrate"),
                    mobileTargetHeight = json.getInt("mobileTargetHeight"),
                    maxRecordDuration = json.getInt("maxRecordDuration"),
                    mobileData = json.getBoolean("mobileData")
                )
            }

            override fun fromJson(json: String?): SDKOptions? = super.fromJson(json)
        }

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("storeGroup", storeGroup)
                put("mobileFramerate", mobileFramerate)
                put("mobileBitrate", mobileBitrate)
                put("mobileTargetHeight", mobileTargetHeight)
                put("maxRecordDuration", maxRecordDuration)
                put("mobileData", mobileData)
            }
        }
    }

    // Consent flags missing from the JSON are treated as not given.
    data class Consent constructor(
        val ip: Boolean = false,
        val api: Boolean = false,
        val forms: Boolean = false
    ) : JsonSerializable {
        companion object : JsonConverter<Consent> {
            /**
             * All three keys are flagged true, matching fromJson, which reads each one with
             * optBoolean.
             */
            val CONSISTENCY_LIST = listOf(
                JsonName("ip", true),
                JsonName("api", true),
                JsonName("forms", true)
            )

            /**
             * Each flag falls back to false when absent, so an empty consent object {} yields
             * Consent(false, false, false).
             */
            override fun fromJson(json: JSONObject): Consent {
                return Consent(
                    ip = json.optBoolean("ip", false),
                    api = json.optBoolean("api", false),
                    forms = json.optBoolean("forms", false)
                )
            }

            override fun fromJson(json: String?): Consent? = super.fromJson(json)
        }

        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("ip", ip)
                put("api", api)
                put("forms", forms)
            }
        }
    }

    /**
     * org.json's put with a null value removes the key, so a null vid, recording or analytics is
     * left out of the output rather than written as JSON null.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("ok", ok)
            put("vid", vid)
            put("recording", recording?.toJson())
            put("analytics", analytics?.toJson())
            put("options", options.toJson())
            put("consent", consent.toJson())
        }
    }

    companion object : JsonConverter<CheckResponse> {
        override fun fromJson(json: JSONObject): CheckResponse {
            // optJSONObject returns null when the key is absent or not an object, and that null
            // becomes a null settings field below.
            val recording = json.optJSONObject("recording")
            val analytics = json.optJSONObject("analytics")

            val options = json.getJSONObject("options")
            val consent = json.getJSONObject("consent")

            return CheckResponse(
                vid = json.optString("vid", null),
                recording = if (recording != null) RecordingSettings.fromJson(recording) else null,
                analytics = if (analytics != null) AnalyticsSettings.fromJson(analytics) else null,
                options = SDKOptions.fromJson(options),
                consent = Consent.fromJson(consent)
            ).apply {
                // ok belongs to ApiResponse rather than the constructor, so it is assigned after
                // construction. A missing ok reads as false.
                ok = json.optBoolean("ok", false)
            }
        }

        override fun fromJson(json: String?): CheckResponse? = super.fromJson(json)

    }
}
