/*
 * Serializes JsonSerializable objects and event lists to JSON text. Parsing goes the other way by
 * finding, through reflection, the static JsonConverter that the target class holds.
 */
package com.cyvazo.sdk.smartlook.c

import com.cyvazo.sdk.smartlook.analytics.events2.Event
import com.cyvazo.sdk.smartlook.util.JsonArrayUtils
import java.lang.reflect.Modifier

internal class JsonConversionHandler {

    fun toJson(o: JsonSerializable): String = o.toJson().toString()

    fun toJson(events: List<Event>): String = JsonArrayUtils.toJsonArray(events).toString()

    /**
     * o must be a JsonSerializable.
     */
    fun toJson(o: Any): String = toJson(o as JsonSerializable)

    /**
     * Parses with the JsonConverter the class holds in a static field (its companion object,
     * whatever its name). Null or empty text gives null.
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        // first throws NoSuchElementException when no such field exists. A companion object is
        // exposed as a static field of its class, which is what this search finds.
        val field = clazz.declaredFields.first { Modifier.isStatic(it.modifiers) && JsonConverter::class.java.isAssignableFrom(it.type) }
        field.isAccessible = true
        // clazz.cast throws if the converter returns something that is not a T.
        return clazz.cast((field.get(null) as JsonConverter<*>).fromJson(json))
    }
}
