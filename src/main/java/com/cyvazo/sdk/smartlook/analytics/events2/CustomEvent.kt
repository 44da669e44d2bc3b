/*
 * Builds an event of type "custom" from a name, duration and properties, storing the reason string
 * as its value.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import org.json.JSONObject

class CustomEvent : Event {

    constructor(eventName: String, duration: Long, props: JSONObject?, reason: String = "") : super(eventName, props) {
        this.type = "custom"
        this.duration = duration
        this.value = reason
    }
}
