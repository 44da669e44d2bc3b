/*
 * Wraps a mutable list of events to be sent together in one request.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.analytics.events2.Event
import java.util.ArrayList

internal data class EventsRequest(
    var events: ArrayList<Event>
)
