/*
 * Contract for objects that can render themselves as a JSONObject.
 */
package com.cyvazo.sdk.smartlook.c

import org.json.JSONObject

interface JsonSerializable {

    fun toJson(): JSONObject

}
