/*
 * Turns a ViewSelectorInfo into an event, filling id, screen, view name and duration from it and
 * listing the selector's last path segment, view name and screen name as elements.
 */
package com.cyvazo.sdk.smartlook.analytics.events2

import com.cyvazo.sdk.smartlook.analytics.events3.ViewSelectorInfo
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONObject

class SelectorEvent(eventType: String, viewSelectorInfo: ViewSelectorInfo, properties: JSONObject?) : Event("Selector", properties) {
    init {
        this.type = eventType
        this.id = viewSelectorInfo.id
        this.screenName = viewSelectorInfo.activityName
        this.value = viewSelectorInfo.viewName
        this.duration = viewSelectorInfo.duration
        // Keeps only the part after the last slash, e.g. "a/b/Button" gives "Button"; a name
        // without a slash is kept whole.
        this.elements.add(viewSelectorInfo.selectorName.split("/").last())
        this.elements.add(this.value ?: "")
        this.elements.add(this.screenName ?: "")
        // Overwrites the time set by the base constructor, subtracting the session start even when
        // it is 0.
        this.time = System.currentTimeMillis() - ServiceLocator.sessionHandler.getSessionStartTime()
    }
}
