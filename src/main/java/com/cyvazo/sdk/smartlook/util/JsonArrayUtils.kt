/*
 * Helpers that convert between org.json arrays and Kotlin lists, plus extension shortcuts for
 * serializing lists and describing values for logs.
 */
package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

object JsonArrayUtils {

    /**
     * getJSONObject throws if any element is not an object.
     */
    fun toJsonObjectList(jsonArray: JSONArray): List<JSONObject> =
        (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }

    /**
     * getString coerces numbers and booleans to text.
     */
    fun toStringList(jsonArray: JSONArray): MutableList<String> =
        (0 until jsonArray.length()).map { jsonArray.getString(it) }.toMutableList()

    /**
     * A null array (e.g. the names of an empty JSONObject) gives an empty list.
     */
    fun toList(jsonArray: JSONArray?): List<String> = jsonArray?.let { toStringList(it) } ?: emptyList()

    fun toJsonArray(list: List<JsonSerializable>): JSONArray = JSONArray(list.map { it.toJson() })
}

fun List<JsonSerializable>.toJsonArray(): JSONArray = JsonArrayUtils.toJsonArray(this)

fun JSONArray.toJsonObjectList(): List<JSONObject> = JsonArrayUtils.toJsonObjectList(this)

/**
 * Delegates to LogDescriber, so serializable objects are logged as JSON.
 */
fun Any.toLogString(): String = LogDescriber.describe(this)
