/*
 * An Event named "Request" of type "request", taking its value from the request's status and its
 * duration from the request's duration.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import org.json.JSONObject

class InterceptorEvent(requestEvent: RequestEvent, props: JSONObject?) : Event("Request", props) {
    init {
        this.type = "request"
        this.value = requestEvent.status
        this.duration = requestEvent.duration
    }
}
