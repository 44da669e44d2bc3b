/*
 * Models one analytics event and converts it to and from JSON. New events come from the (name,
 * properties) constructor, which assigns a generated id, session-relative timestamps and an
 * isBackground internal flag read from the session handler; subclasses then overwrite type, value,
 * duration and elements. Stored events are rebuilt by fromJson or fromJsonArray, which read the
 * keys toJson writes and pass them to the full constructor. Both public constructors run through
 * the private empty one and both assign elements, so every instance has it set.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.BundleConverter
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import org.json.JSONArray
import org.json.JSONObject

open class Event private constructor() : JsonSerializable {

    companion object : JsonConverter<Event> {
        const val MOBILE_SOURCE_TYPE = "mobile"
        const val UNSET_DURATION: Long = -1
        /**
         * Converts each object of the array in order; one malformed element makes the whole call
         * throw.
         */
        fun fromJsonArray(jsonArray: JSONArray): List<Event> {
            return JsonArrayUtils.toJsonObjectList(jsonArray).map { fromJson(it) }
        }

        /**
         * Every key read with a get call must be present or JSONException is thrown; pageUrl and
         * value fall back to an empty string through optString.
         */
        override fun fromJson(jsonObject: JSONObject): Event {
            val name = jsonObject.getString("name")
            val id = jsonObject.getString("id")
            val screenName = jsonObject.optString("pageUrl")
            val elements = JsonArrayUtils.toStringList(jsonObject.getJSONArray("elements"))
            val value = jsonObject.optString("value")
            val time = jsonObject.getLong("time")
            val createdAt = jsonObject.getLong("createdAt")
            val duration = jsonObject.getLong("duration")
            // toJson leaves "props" out when there are no properties
            val properties = jsonObject.optJSONObject("props")
            val internalProperties = jsonObject.getJSONObject("internalProps")
            val type = jsonObject.getString("type")
            val sourceType = jsonObject.getString("sourceType")

            return Event(
                    name = name,
                    id = id,
                    screenName = screenName,
                    elements = elements,
                    value = value,
                    time = time,
                    createdAt = createdAt,
                    duration = duration,
                    properties = properties,
                    internalProperties = internalProperties,
                    type = type,
                    sourceType = sourceType
            )
        }
    }

    var name: String = ""
    var id: String = ""

    var screenName: String? = null
    /**
     * Assigned by both public constructors; kept mutable so SelectorEvent can append to it.
     */
    lateinit var elements: MutableList<String>
    var value: String? = null
    var time: Long = 0L
    var createdAt: Long = 0L
    /**
     * UNSET_DURATION (-1) marks an event built without a duration; CustomEvent and SelectorEvent
     * overwrite it.
     */
    var duration: Long = UNSET_DURATION
    var properties: JSONObject? = null
    var internalProperties: JSONObject? = null
    /**
     * Defaults to "custom", so a plain (name, properties) event counts as custom for isCustomEvent
     * until a subclass changes it.
     */
    var type: String = "custom"
    var sourceType: String = MOBILE_SOURCE_TYPE

    fun isCustomEvent(): Boolean = type == "custom"

    constructor(
            name: String,
            id: String,
            screenName: String,
            elements: List<String>,
            value: String? = null,
            time: Long,
            createdAt: Long,
            duration: Long,
            properties: JSONObject?,
            internalProperties: JSONObject?,
            type: String,
            sourceType: String
    ) : this() {
        this.name = name
        this.id = id
        this.screenName = screenName
        // toMutableList makes a new list, so later appends leave the caller's list untouched.
        this.elements = elements.toMutableList()
        this.value = value
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    /**
     * Used for new events: the id comes from IdGenerator, and timestamps and internal properties
     * are taken from the session handler at construction time.
     */
    constructor(name: String, properties: JSONObject?) : this() {
        this.name = name
        this.id = IdGenerator.generateUrlSafeId()

        this.elements = mutableListOf()
        this.properties = properties

        setupTimestamps()
        createInternalProperties()
    }

    private fun setupTimestamps() {
        // Absolute wall-clock milliseconds, unlike time, which is relative to the session.
        createdAt = System.currentTimeMillis()
        val sessionStartTime = ServiceLocator.sessionHandler.getSessionStartTime()
        // time is milliseconds since session start: with a start of 1,000 and now at 1,500 it is
        // 500. A start of 0 means no session start is known, and time then stays 0 instead of
        // taking the full wall-clock value.
        time = if (sessionStartTime == 0L) sessionStartTime else System.currentTimeMillis() - sessionStartTime
    }

    private fun createInternalProperties() {
        internalProperties = JSONObject()
        // Records whether the cached session was in the background when the event was created.
        internalProperties!!.put("isBackground", ServiceLocator.sessionHandler.getMemoryCachedSession("").isBackground())
    }

    /**
     * Leaves out id, pageUrl, elements, value and sourceType.
     */
    override fun toString() = "Event{" +
            "createdAt=$createdAt, " +
            "time=$time, " +
            "name='$name', " +
            "properties=$properties, " +
            "internalProps=$internalProperties, " +
            "type='$type', " +
            "duration=$duration" +
            "}"

    /**
     * Writes screenName as pageUrl, properties as props and internalProperties as internalProps,
     * the keys fromJson reads back. JSONObject.put with a null value removes the key, so a null
     * screenName, value or properties leaves that key out of the result.
     */
    override fun toJson(): JSONObject {
        val jsonSerializedEvent = JSONObject()

        jsonSerializedEvent.put("name", name)
        jsonSerializedEvent.put("id", id)
        jsonSerializedEvent.put("pageUrl", screenName)
        jsonSerializedEvent.put("elements", BundleConverter.toJsonArray(elements))
        jsonSerializedEvent.put("value", value)
        jsonSerializedEvent.put("time", time)
        jsonSerializedEvent.put("createdAt", createdAt)
        jsonSerializedEvent.put("duration", duration)
        jsonSerializedEvent.put("props", properties)
        jsonSerializedEvent.put("internalProps", internalProperties)
        jsonSerializedEvent.put("type", type)
        jsonSerializedEvent.put("sourceType", sourceType)

        return jsonSerializedEvent
    }
}
