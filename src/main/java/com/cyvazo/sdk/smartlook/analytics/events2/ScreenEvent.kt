/*
 * An Event whose type is set to "screen" once the base constructor has run.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import org.json.JSONObject

class ScreenEvent(name: String, props: JSONObject?) : Event(name, props) {
    init {
        this.type = "screen"
    }
}
