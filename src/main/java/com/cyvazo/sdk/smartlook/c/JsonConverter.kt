/*
 * Builds a T from JSON; a null string yields null, otherwise it is parsed first.
 */
package com.cyvazo.sdk.smartlook.c

import org.json.JSONObject

internal interface JsonConverter<T> {

    fun fromJson(json: JSONObject): T?

    // throws Exception
    fun fromJson(json: String?): T? {
        return if (json == null) null
        else fromJson(JSONObject(json))
    }
}
