/*
 * Turns any value into log text, using JSON when the value supports it; null gives "null".
 */
package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.c.JsonSerializable

object LogDescriber {

    /**
     * JSON text for serializable objects, toString() for anything else.
     */
    fun describe(obj: Any?): String = if (obj is JsonSerializable) obj.toJson().toString() else obj.toString()
}
