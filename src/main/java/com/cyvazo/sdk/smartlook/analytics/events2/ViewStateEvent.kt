/*
 * An Event named "Screen" that reports a screen's start or stop state, plus two helpers: one maps
 * a state to its event type, the other wraps a view type in JSON. The constructor first calls the
 * base with the name and properties, then sets type, id, screen name, time and duration itself.
 * Time is stored as an offset from the session start, not as wall-clock time.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONException
import org.json.JSONObject

class ViewStateEvent : Event {

    companion object {
        /**
         * Only "start" maps to "url"; every other value, unknown ones included, maps to
         * "url_exit".
         */
        fun viewStateToEventType(viewState: String): String {
            return when (viewState) {
                "start" -> "url"
                else -> "url_exit"
            }
        }

        /**
         * A failing put is swallowed and leaves the object empty.
         */
        fun generateViewTypeJson(viewType: String): JSONObject = JSONObject().apply {
            try {
                this.put("type", viewType)
            } catch (e: JSONException) {
                // ignore.
            }
        }
    }

    constructor(
            id: String,
            screenName: String,
            duration: Long,
            type: String,
            properties: JSONObject?
    ) : super("Screen", properties) {
        // These are assigned after super(), so they replace anything the base constructor put in
        // the same fields.
        this.type = type
        this.id = id
        this.screenName = screenName
        // Unlike the base constructor, there is no zero check here: a session start of 0 gives the
        // full epoch time.
        this.time = System.currentTimeMillis() - ServiceLocator.sessionHandler.getSessionStartTime()
        this.duration = duration
    }
}
