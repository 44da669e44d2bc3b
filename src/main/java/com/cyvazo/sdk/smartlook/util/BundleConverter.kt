/*
 * Converts a Bundle to JSON and merges JSON objects key by key.
 */
package com.cyvazo.sdk.smartlook.util

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

object BundleConverter {

    /**
     * A null bundle gives null.
     */
    @Suppress("DEPRECATION")
    fun toJson(bundle: Bundle?): JSONObject? = bundle?.let {
        // JSONObject.wrap turns collections, arrays and maps into JSON types. A value it cannot
        // wrap becomes null, and putting null removes the key.
        JSONObject().apply { it.keySet().forEach { key -> put(key, JSONObject.wrap(it.get(key))) } }
    }

    /**
     * Null entries are skipped. With overwrite false the first list entry holding a key wins,
     * with overwrite true the last.
     */
    fun mergeJsons(jsons: List<JSONObject?>, overwrite: Boolean): JSONObject = JSONObject().apply {
        // Example: [{a:1}, {a:2, b:3}] gives {a:1, b:3} without overwrite and {a:2, b:3} with it.
        jsons.filterNotNull().forEach { json ->
            json.keys().forEach { key -> if (overwrite || !has(key)) put(key, json.get(key)) }
        }
    }

    fun toJsonArray(list: List<String>): JSONArray = JSONArray(list)

    fun convert(json: JSONObject): String? = json.toString()

    /**
     * New values replace old ones; the result holds the keys of both.
     */
    fun mergeProperties(old: JSONObject?, newProps: String?, isSession: Boolean): JSONObject =
        mergeJsons(listOf(old, newProps?.let { JSONObject(it) }), true)
}
