/*
 * Records analytics events while a session is recording, adds global and session properties to
 * each, buffers them in memory, then writes them to per-session files and uploads them. Each track
 * method checks canTrack, merges properties and calls addEvent. addEvent appends under a lock,
 * starts a 20-second fixed-rate flush timer if none is running, and flushes at once past 100
 * buffered events. flushPendingEvents and flush both drain the buffer as a snapshot before saving
 * it; flush also walks every journal folder of the session and uploads its cached events. A
 * finished-session flush pauses tracking and stops the timer until resume is called.
 */
package com.cyvazo.sdk.smartlook.analytics.events

import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.events2.AppEvent
import com.cyvazo.sdk.smartlook.analytics.events2.CustomEvent
import com.cyvazo.sdk.smartlook.analytics.events2.Event
import com.cyvazo.sdk.smartlook.analytics.events2.InterceptorEvent
import com.cyvazo.sdk.smartlook.analytics.events2.ScreenEvent
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent
import com.cyvazo.sdk.smartlook.analytics.events2.ViewStateEvent
import com.cyvazo.sdk.smartlook.analytics.events3.ViewSelectorInfo
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.api.model.EventsRequest
import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import com.cyvazo.sdk.smartlook.util.BundleConverter
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Its buffer, timed-event map, timer, pause flag and property caches are shared between caller
 * threads and the flush executor's threads.
 */
class EventTracker {

    companion object {
        private val TAG = EventTracker::class.java.simpleName

        /**
         * 20 seconds, that is 20000 ms, used as both the initial delay and the period of the flush
         * timer.
         */
        private val flushIntervalMillis = TimeUnit.SECONDS.toMillis(20)
        /**
         * addEvent flushes only when the buffer size is strictly greater than this, so the 101st
         * event triggers it.
         */
        private const val maxEventCount = 100
    }

    /**
     * Resolved on first use, so ServiceLocator is not touched when the tracker is constructed.
     */
    private val sessionHandler by lazy { ServiceLocator.sessionHandler }
    private val uploadApiHandler by lazy { ServiceLocator.uploadApiHandler }

    /**
     * A var because drainPendingEvents and clearSessionData replace the list instead of clearing
     * it, so a drained snapshot is never changed afterwards.
     */
    private var pendingEvents = ArrayList<Event>()
    /**
     * Guards the append in addEvent and the swap in drainPendingEvents.
     */
    private val pendingEventsLock = Any()
    /**
     * Keyed by the UUID that startTimedEvent returns; an entry leaves the map only through stop or
     * cancel.
     */
    private val timedEvents = HashMap<String, TimedEventInfo>()

    /**
     * Null means no timer is running; scheduleFlush creates it and stopFlushTimer clears it.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null

    /**
     * Set only by a finished-session flush and cleared only by resume; while true, canTrack
     * returns false.
     */
    private var paused = false

    /**
     * Cached copies of the stored JSON; null means not loaded yet or nothing stored, and the
     * getters retry loading while null.
     */
    private var globalProperties: JSONObject? = null
    private var sessionProperties: JSONObject? = null

    fun trackEvent(eventName: String) {
        trackEvent(eventName, null as JSONObject?)
    }

    fun trackEvent(eventName: String, bundle: Bundle?) {
        trackEvent(eventName, BundleConverter.toJson(bundle))
    }

    /**
     * Properties are merged in the order call props, global, session, and the result goes into a
     * plain Event with no duration.
     */
    fun trackEvent(eventName: String, props: JSONObject?) {
        Logger.info(
            -1,
            TAG,
            "track(): eventName=[$eventName] canTrack=[${canTrack()}]"
        )

        if (canTrack()) {
            val eventProps = BundleConverter.mergeJsons(listOf(props, getGlobalProperties(), getSessionProperties()), false)
            addEvent(Event(eventName, eventProps))
        }
    }

    fun startTimedEvent(eventName: String): String? {
        return startTimedEvent(eventName, null as JSONObject?)
    }

    fun startTimedEvent(eventName: String, bundle: Bundle?): String? {
        return startTimedEvent(eventName, BundleConverter.toJson(bundle))
    }

    /**
     * Returns null when tracking is not allowed, so callers must handle a null id; the start time
     * is taken when TimedEventInfo is built.
     */
    fun startTimedEvent(eventName: String, props: JSONObject?): String? {
        Logger.info(
            -1,
            TAG,
            "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack()}]"
        )

        var eventId: String? = null

        if (canTrack()) {
            eventId = IdGenerator.generateUuid()
            timedEvents[eventId] = TimedEventInfo(eventName, props)
        }

        return eventId
    }

    fun stopTimedEvent(eventId: String) {
        stopTimedEvent(eventId, null as JSONObject?)
    }

    fun stopTimedEvent(eventId: String, bundle: Bundle?) {
        stopTimedEvent(eventId, BundleConverter.toJson(bundle))
    }

    /**
     * Unknown or already finished ids are ignored. Start props, stop props, global and session
     * props are merged in that order; for example, a start at 1000 ms and a stop at 3500 ms give a
     * duration of 2500 ms.
     */
    fun stopTimedEvent(eventId: String, props: JSONObject?) {
        Logger.info(
            -1,
            TAG,
            "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${canTrack()}]"
        )

        if (canTrack() && timedEvents.containsKey(eventId)) {
            val timedEvent = timedEvents.remove(eventId)!!
            val eventProps = BundleConverter.mergeJsons(listOf(timedEvent.props, props, getGlobalProperties(), getSessionProperties()), false)
            val durationMillis = System.currentTimeMillis() - timedEvent.startTime
            addEvent(CustomEvent(timedEvent.eventName, durationMillis, eventProps))
        }
    }

    fun cancelTimedEvent(eventId: String, reason: String) {
        cancelTimedEvent(eventId, reason, null as JSONObject?)
    }

    fun cancelTimedEvent(eventId: String, reason: String, bundle: Bundle?) {
        cancelTimedEvent(eventId, reason, BundleConverter.toJson(bundle))
    }

    /**
     * Same path as stopTimedEvent, but the reason is passed into the CustomEvent.
     */
    fun cancelTimedEvent(eventId: String, reason: String, props: JSONObject?) {
        Logger.info(
            -1,
            TAG,
            "cancelTimedCustomEvent(): eventId=[$eventId]" + "canTrack=[${canTrack()}]"
        )

        if (canTrack() && timedEvents.containsKey(eventId)) {
            val timedEvent = timedEvents.remove(eventId)!!
            val eventProps = BundleConverter.mergeJsons(listOf(timedEvent.props, props, getGlobalProperties(), getSessionProperties()), false)
            val durationMillis = System.currentTimeMillis() - timedEvent.startTime
            addEvent(CustomEvent(timedEvent.eventName, durationMillis, eventProps, reason))
        }
    }

    /**
     * When canTrack is false, cancelTimedEvent removes nothing, so all entries stay in the map.
     */
    fun cancelAllTimedEvents(reason: String) {
        Logger.info(-1, TAG, "Canceling all timed events because of: $reason")

        // iterate over a copy of the ids, canceling removes them from the map
        for (eventId in ArrayList(timedEvents.keys)) {
            cancelTimedEvent(eventId, reason)
        }
    }

    fun trackViewEvent(viewName: String, selectorInfo: ViewSelectorInfo) {
        if (canTrack()) {
            val eventProps = buildBaseProperties()
            addEvent(SelectorEvent(viewName, selectorInfo, eventProps))
        }
    }

    fun trackViewStateEvent(screenName: String, screenId: String, durationMillis: Long, viewType: String, viewState: String) {
        if (canTrack()) {
            val eventProps = buildViewTypeProperties(viewType)
            // The view-state string is converted to an event type, and the view type JSON goes
            // first in the property merge.
            addEvent(ViewStateEvent(screenId, screenName, durationMillis, ViewStateEvent.viewStateToEventType(viewState), eventProps))
        }
    }

    fun trackScreenEvent(screenName: String) {
        if (canTrack()) {
            val eventProps = buildBaseProperties()
            addEvent(ScreenEvent(screenName, eventProps))
        }
    }

    fun trackAppEvent(appName: String) {
        if (canTrack()) {
            val eventProps = buildBaseProperties()
            addEvent(AppEvent(appName, eventProps))
        }
    }

    fun trackInterceptorEvent(requestEvent: RequestEvent) {
        if (canTrack()) {
            // The request's own JSON comes first in the merge list, ahead of global and session
            // properties.
            val requestProps = BundleConverter.mergeJsons(listOf(requestEvent.toJson(), getGlobalProperties(), getSessionProperties()), false)
            addEvent(InterceptorEvent(requestEvent, requestProps))
        }
    }

    private fun buildBaseProperties(): JSONObject? {
        return BundleConverter.mergeJsons(listOf(getGlobalProperties(), getSessionProperties()), false)
    }

    private fun buildViewTypeProperties(viewType: String): JSONObject? {
        return BundleConverter.mergeJsons(listOf(ViewStateEvent.generateViewTypeJson(viewType), getGlobalProperties(), getSessionProperties()), false)
    }

    /**
     * The timer stopped by a finished flush is not restarted here; the next addEvent creates a new
     * one because flushExecutor is then null.
     */
    fun resume() {
        paused = false
    }

    /**
     * The buffer is written to the current file first, so the folder loaded afterwards also holds
     * those events. The folder for recordOrder is deleted after loading, so a second call finds
     * only events saved since then.
     */
    fun getWholeSessionEventsStack(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        Logger.info(-1, TAG, "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]")

        // drain pending events, save events to file
        saveEventsToFile(drainPendingEvents(), sessionKey)
        val eventsFolderPathWS = Logger.getWholeSessionEventsFolder(true, false, sessionKey, recordOrder.toString())
        val sessionEvents = Logger.loadEvents(eventsFolderPathWS)
        Logger.deleteFile(eventsFolderPathWS)

        // return just custom events
        return ArrayList(sessionEvents.filter { it.isCustomEvent() })
    }

    /**
     * Runs on a flush-executor thread, or inline from addEvent once the buffer is over the limit.
     */
    private fun flushPendingEvents() {
        if (pendingEvents.isEmpty()) return

        // drain pending events
        val pendingEventsToUpload = drainPendingEvents()

        // The backup copy is written to a temp file before the main session file.
        if (sessionHandler.shouldBackupEvents()) {
            // save copy of pending events to save place
            saveEventsToTempFile(pendingEventsToUpload, sessionHandler.getMemoryCachedSession("").sessionName)
        }

        // save pending events to session folder
        val currSessionKey = sessionHandler.getMemoryCachedSession("").sessionName
        // Saved before any upload check, so the events stay on disk even when the upload is
        // skipped.
        val currEventFile = saveEventsToFile(pendingEventsToUpload, currSessionKey)

        if (sessionHandler.canUploadEvents() && sessionHandler.isRecording()) {
            // The record index, as a string, is passed as the session key.
            uploadApiHandler.uploadEvents(
                eventFile = currEventFile,
                eventAttachments = null,
                eventsRequestBody = EventsRequest(pendingEventsToUpload),
                isRefresh = false,
                sessionKey = sessionHandler.getRecordIndex().toString()
            )
        }
    }

    /**
     * Pausing and stopping the timer first stops new events and periodic flushes during the final
     * save. The buffer is then saved to sessionKey, and every journal subfolder of the current
     * session is loaded for upload.
     */
    fun flush(isSessionFinished: Boolean, skipLoad: Boolean, sessionKey: String) {
        Logger.info(-1, TAG, String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished))

        if (isSessionFinished) {
            paused = true
            stopFlushTimer()
        }

        saveEvents(
            events = drainPendingEvents(),
            sessionKey = sessionKey
        )

        val allJournalEventsFolder = Logger.getEventsFolder(true, true, sessionHandler.getSessionName())
        // A null result from listFiles, such as for a missing folder, is treated as having no
        // journal folders.
        allJournalEventsFolder.listFiles().orEmpty().forEach { journalEventsFolder ->
            val eventsFolderPath = Logger.getEventsFolder(
                true,
                true,
                sessionHandler.getSessionName(),
                journalEventsFolder.name
            )
            val cachedEvents = Logger.loadEvents(eventsFolderPath)
            val cachedEventsFiles = ArrayList<File>().apply { addAll(journalEventsFolder.listFiles()!!) }

            Logger.info(
                -1,
                TAG,
                "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]"
            )

            // With skipLoad true, events are only saved and nothing is uploaded; the folder path
            // is sent as the event file only when the session has finished.
            if (!skipLoad && cachedEvents.isNotEmpty()) {
                Logger.info(-1, TAG, String.format("flush(): analyticsFolderPath=[%s]", eventsFolderPath.path))
                Logger.logFiles(-1, TAG, cachedEventsFiles, "flush(): cachedEventsFiles=[%s]")

                if (sessionHandler.canUploadRecord(journalEventsFolder.name) && sessionHandler.isRecording()) {
                    uploadApiHandler.uploadEvents(
                        eventFile = if (isSessionFinished) eventsFolderPath else null,
                        eventAttachments = cachedEventsFiles.toTypedArray(),
                        eventsRequestBody = EventsRequest(cachedEvents),
                        isRefresh = false,
                        sessionKey = journalEventsFolder.name
                    )
                }
            }
        }
    }

    /**
     * Unlike a direct saveEventsToFile call, an empty list writes nothing.
     */
    private fun saveEvents(events: ArrayList<Event>, sessionKey: String) {
        if (events.isNotEmpty()) {
            if (sessionHandler.shouldBackupEvents())
                saveEventsToTempFile(events, sessionKey)
            saveEventsToFile(events, sessionKey)
        }
    }

    /**
     * Deletes the session's event folders and discards the buffer; timed events and properties are
     * left as they are.
     */
    fun clearSessionData() {
        val sessionName = sessionHandler.getSessionName()

        val eventsFolderPath = Logger.getEventsFolder(true, false, sessionName)
        Logger.deleteFile(eventsFolderPath)

        val wsEventsFolderPath = Logger.getWholeSessionEventsFolder(true, false, sessionName)
        Logger.deleteFile(wsEventsFolderPath)

        pendingEvents = ArrayList()
    }

    /**
     * Only the first call while no timer exists creates an executor with two threads; later
     * runnables are dropped.
     */
    private fun scheduleFlush(runnable: Runnable) {
        if (flushExecutor == null) {
            val executor = ScheduledThreadPoolExecutor(2)
            executor.scheduleAtFixedRate(runnable, flushIntervalMillis, flushIntervalMillis, TimeUnit.MILLISECONDS)
            flushExecutor = executor
        }
    }

    private fun stopFlushTimer() {
        // On shutdown the executor lets a running flush finish but stops further periodic runs.
        flushExecutor?.shutdown()
        flushExecutor = null
    }

    private fun createFlushRunnable() = Runnable {
        flushPendingEvents()
    }

    private fun saveEventsToFile(events: ArrayList<Event>, sessionKey: String): File {
        // The session name and record index come from the in-memory session for sessionKey, so
        // each record index gets its own file.
        val eventsFilePath = Logger.getWholeSessionEventsFile(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)
        Logger.saveEvents(eventsFilePath, events)

        return eventsFilePath
    }

    private fun saveEventsToTempFile(events: ArrayList<Event>, sessionKey: String): File {
        val eventsFilePath = Logger.getTempEventsFile(true, sessionHandler.getMemoryCachedSession(sessionKey).sessionName, sessionHandler.getMemoryCachedSession(sessionKey).recordIndex)
        Logger.saveEvents(eventsFilePath, events)

        return eventsFilePath
    }

    /**
     * Null input is ignored; the props are converted, then merged into the current set picked by
     * isSession, and that set is saved.
     */
    fun updateProperties(props: JSONObject?, isSession: Boolean) {
        if (props == null) return

        val updatedProps = BundleConverter.convert(props)
        if (isSession) {
            sessionProperties = BundleConverter.mergeProperties(getSessionProperties(), updatedProps, isSession)
            saveSessionProperties()
        } else {
            globalProperties = BundleConverter.mergeProperties(getGlobalProperties(), updatedProps, isSession)
            saveGlobalProperties()
        }
    }

    private fun saveGlobalProperties() {
        SdkPreferences.setAnalyticsGlobalProps(globalProperties.toString())
    }

    private fun saveSessionProperties() {
        // Session properties are stored under the immutable-props preference key that
        // getSessionProperties reads.
        SdkPreferences.setAnalyticsGlobalImmutableProps(sessionProperties.toString())
    }

    /**
     * Loads from preferences only while the cache is null; a parse failure is logged and leaves it
     * null, so the next call tries again.
     */
    private fun getGlobalProperties(): JSONObject? {
        if (globalProperties == null) {
            try {
                val globalPropsJson = SdkPreferences.getAnalyticsGlobalProps()
                if (globalPropsJson != null)
                    globalProperties = JSONObject(globalPropsJson)
            } catch (e: Exception) {
                Logger.e(-1, TAG, e)
            }
        }

        return globalProperties
    }

    private fun getSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            try {
                val globalImmutablePropsJson = SdkPreferences.getAnalyticsGlobalImmutableProps()
                if (globalImmutablePropsJson != null)
                    sessionProperties = JSONObject(globalImmutablePropsJson)
            } catch (e: Exception) {
                Logger.e(-1, TAG, e)
            }
        }

        return sessionProperties
    }

    /**
     * Both sets are loaded first so the key is also removed from stored values that have not been
     * read yet.
     */
    fun removeProperty(key: String) {
        getGlobalProperties()
        getSessionProperties()

        if (globalProperties != null) {
            globalProperties?.remove(key)
            saveGlobalProperties()
        }

        if (sessionProperties != null) {
            sessionProperties?.remove(key)
            saveSessionProperties()
        }
    }

    /**
     * After this, the next getter call reloads whatever clearAnalyticsGlobalProps left in
     * preferences.
     */
    fun reset() {
        globalProperties = null
        sessionProperties = null
        SdkPreferences.clearAnalyticsGlobalProps()
    }

    private fun drainPendingEvents(): ArrayList<Event> {
        // The copy and the swap happen under the lock, so an event added at the same moment lands
        // either in the snapshot or in the new list.
        return synchronized(pendingEventsLock) {
            val eventsSnapshot = ArrayList(pendingEvents)
            pendingEvents = ArrayList()
            eventsSnapshot
        }
    }

    private fun addEvent(event: Event) {
        synchronized(pendingEventsLock) { pendingEvents.add(event) }

        // schedule pending events flush
        scheduleFlush(createFlushRunnable())

        // flush if max event count reached
        if (pendingEvents.size > maxEventCount) {
            flushPendingEvents()
        }
    }

    private fun canTrack(): Boolean {
        // Both must hold: the session handler is recording and no finished-session flush has
        // paused tracking.
        return sessionHandler.isRecording() && !paused
    }

    class TimedEventInfo(val eventName: String, val props: JSONObject?) {
        /**
         * Captured when the object is built, and stop or cancel subtracts it from the current
         * time.
         */
        val startTime: Long = System.currentTimeMillis()
    }
}
