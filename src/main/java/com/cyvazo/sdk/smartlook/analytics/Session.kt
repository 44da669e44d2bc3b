/*
 * Plain per-session state that SessionHandler reads and writes under its lock: identity, server
 * responses and one set of event lists for the open record. nextRecord advances recordIndex and
 * assigns new lists instead of clearing the old ones. Lists already passed to a SessionRecord are
 * therefore never emptied underneath it.
 */
package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.analytics.events3.KeyboardEvent
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import com.cyvazo.sdk.smartlook.analytics.events3.Orientation
import com.cyvazo.sdk.smartlook.analytics.events3.ViewAppearEvent
import com.cyvazo.sdk.smartlook.analytics.events3.ViewSelectorInfo
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import com.cyvazo.sdk.smartlook.locator.ServiceLocator

/**
 * One recording session and the lists of its current record. Records are numbered from 0.
 */
internal class Session(val sessionName: String) {

    /**
     * Wall-clock creation time, copied into every SessionRecord this session writes.
     */
    val startTime = System.currentTimeMillis()
    var recordIndex = 0
    /**
     * Holds either the sid from the server or a local one from updateSessionId, and stays null
     * until one of them is set.
     */
    var sessionId: String? = null
    var checkResponse: CheckResponse? = null
    /**
     * Init responses from the server, by the sid that was sent; empty while no server sid is known.
     */
    val initResponses = HashMap<String, InitResponse>()

    /**
     * Time of the current record's first frame, null while it has none.
     */
    var videoStart: Long? = null
    var touches = ArrayList<Multitouch>()
    var selectors = ArrayList<ViewSelectorInfo>()
    var appears = ArrayList<ViewAppearEvent>()
    var orientations = ArrayList<Orientation>()
    var keyboard = ArrayList<KeyboardEvent>()
    var requests = ArrayList<RequestEvent>()

    fun getInitResponse(key: String): InitResponse? = initResponses[key]

    /**
     * True whenever the screen lifecycle handler reports no current activity.
     */
    fun isBackground(): Boolean = ServiceLocator.screenLifecycleHandler.currentActivity() == null

    fun nextRecord() {
        recordIndex++
        videoStart = null
        touches = ArrayList()
        selectors = ArrayList()
        appears = ArrayList()
        orientations = ArrayList()
        keyboard = ArrayList()
        requests = ArrayList()
    }
}
