/*
 * Owns session state for the rest of the SDK, and getMemoryCachedSession creates the current
 * session on first use. Touch and screen events are appended to that session's lists.
 * onFrameCaptured sets each record's start and closes the record once it reaches the maximum
 * duration. closeRecord writes the files, then either uploads the folder or queues it until
 * saveInitResponse. Uploads need a stored init response and a check response that allows
 * analytics.
 */
package com.cyvazo.sdk.smartlook.analytics

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewPositionResolver
import com.cyvazo.sdk.smartlook.analytics.events3.KeyboardEvent
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import com.cyvazo.sdk.smartlook.analytics.events3.Orientation
import com.cyvazo.sdk.smartlook.analytics.events3.RecordData
import com.cyvazo.sdk.smartlook.analytics.events3.SessionRecord
import com.cyvazo.sdk.smartlook.analytics.events3.ViewAppearEvent
import com.cyvazo.sdk.smartlook.analytics.events3.ViewFrame
import com.cyvazo.sdk.smartlook.analytics.events3.ViewSelectorInfo
import com.cyvazo.sdk.smartlook.analytics.frames.FrameMetricsCollector
import com.cyvazo.sdk.smartlook.analytics.video.callback.CallbackInstaller
import com.cyvazo.sdk.smartlook.analytics.video.scope.ActivityScopeTracker
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.ScreenMetrics
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the sessions by name and the current one, its recording state, the masking lists, and
 * closes the current record into record.json and data.json in its folder. Frames arrive on a
 * background thread, so the record lists are touched under this object's lock.
 */
internal class SessionHandler : CallbackInstaller.EventListener, CallbackInstaller.WindowLifecycleListener {

    /**
     * endSession clears currentSession but leaves the session's entry here, so a later lookup by
     * that name still finds it.
     */
    private val sessions = HashMap<String, Session>()
    var currentSession: Session? = null
        private set

    @Volatile
    var isSessionRecording = false
        private set

    /**
     * Records closed while no server sid was known; uploaded by saveInitResponse.
     */
    private val pendingRecords = ArrayList<File>()

    // A view sits in at most one of the two lists.
    private val sensitiveViews = CopyOnWriteArrayList<WeakReference<View>>()
    /**
     * The view lists hold weak references so views of destroyed screens are not kept alive; a
     * reference whose view was collected stays in the list and simply never matches again.
     */
    private val insensitiveViews = CopyOnWriteArrayList<WeakReference<View>>()
    /**
     * addIfAbsent keeps each class once; the isInstance test in RectTransformer also matches
     * subclasses.
     */
    private val maskedClasses = CopyOnWriteArrayList<Class<*>>()

    /**
     * "" (or any unknown name) gives the current session, which is begun when there is none.
     */
    @Synchronized
    fun getMemoryCachedSession(name: String): Session =
        sessions[name] ?: currentSession ?: Session(IdGenerator.generateUuid()).also {
            // A new session is created only when currentSession is null, for example on the first
            // call or after endSession; it is registered under its generated uuid so later lookups
            // by that name find it.
            currentSession = it
            sessions[it.sessionName] = it
        }

    /**
     * Begins a session, or resumes the current one at its next record.
     */
    fun startSession(): Session = getMemoryCachedSession("").also { isSessionRecording = true }

    /**
     * Clears only the flag; the session and its open record remain, so a closeRecord after this
     * still writes that record.
     */
    fun stopRecording() {
        isSessionRecording = false
    }

    /**
     * Records of the ended session that could not be uploaded stay on disk for the CacheHandler.
     */
    @Synchronized
    fun endSession() {
        currentSession = null
        // The folders keep their record.json, which is exactly what loadCachedSession looks for on
        // a later start.
        pendingRecords.clear()
    }

    fun isRecording(): Boolean = isSessionRecording

    /**
     * This and getRecordIndex go through getMemoryCachedSession, so even a read starts a session
     * when there is none.
     */
    fun getSessionName(): String = getMemoryCachedSession("").sessionName

    fun getRecordIndex(): Int = getMemoryCachedSession("").recordIndex

    /**
     * Reads currentSession directly, so unlike getSessionName it never creates a session and gives
     * 0 when there is none.
     */
    fun getSessionStartTime(): Long = currentSession?.startTime ?: 0L

    /**
     * True for a local sid from updateSessionId as well as for a server sid.
     */
    fun isSessionInitialized(): Boolean = currentSession?.sessionId != null

    fun getLastSid(): String? = currentSession?.sessionId

    fun getCheckResponse(): CheckResponse? = currentSession?.checkResponse

    fun getInitResponse(key: String): InitResponse? = currentSession?.getInitResponse(key)

    fun saveCheckResponse(checkResponse: CheckResponse) {
        getMemoryCachedSession("").checkResponse = checkResponse
        ServiceLocator.screenLifecycleHandler.isEnabled.set(checkResponse.isRecordingAllowed)
    }

    @Synchronized
    fun saveInitResponse(initResponse: InitResponse, key: String) {
        val session = getMemoryCachedSession("")
        // Stored under the caller's key, while sessionId takes the sid the server returned; the
        // two can differ.
        session.initResponses[key] = initResponse
        session.sessionId = initResponse.sid

        // The flush and the referrer sync run while this object's lock is held.
        ServiceLocator.tracker.flush(false, false, session.sessionName)
        ServiceLocator.recorderApiHandler.syncReferrer()

        // If the check response does not allow analytics, the queued folders stay here until
        // endSession.
        if (canUploadRecord(session.sessionName)) {
            pendingRecords.forEach { uploadRecord(session, it) }
            pendingRecords.clear()
        }
    }

    /**
     * The local sid used when the server could not be reached; it does not allow uploads.
     */
    fun updateSessionId(sid: String) {
        // Sets no init response, so canUploadRecord stays false and closed records keep being
        // queued.
        currentSession?.sessionId = sid
    }

    /**
     * The empty name matches no stored session and falls through to the current one.
     */
    fun canUploadEvents(): Boolean = canUploadRecord("")

    /**
     * Both conditions must hold: a stored init response, and isAnalyticsAllowed explicitly true; a
     * null check response gives false.
     */
    fun canUploadRecord(name: String): Boolean = getMemoryCachedSession(name).let {
        it.initResponses.isNotEmpty() && it.checkResponse?.isAnalyticsAllowed == true
    }

    /**
     * Events are also kept in the journal, which flush() uploads, unless the check response refused analytics.
     */
    fun shouldBackupEvents(): Boolean = getMemoryCachedSession("").checkResponse?.isAnalyticsAllowed != false

    /**
     * Secure and excluded views both go to the sensitive list, and unsecure and inclusive views
     * both go to the insensitive list.
     */
    fun addSecureView(view: View) = addView(view, sensitiveViews, insensitiveViews)

    fun addExcludedView(view: View) = addView(view, sensitiveViews, insensitiveViews)

    fun addUnsecureView(view: View) = addView(view, insensitiveViews, sensitiveViews)

    fun addInclusiveView(view: View) = addView(view, insensitiveViews, sensitiveViews)

    /**
     * The view is removed from the opposite list first, so the latest call wins; the none check
     * stops a second reference to the same view being added.
     */
    private fun addView(view: View, to: MutableList<WeakReference<View>>, from: MutableList<WeakReference<View>>) {
        from.removeAll { it.get() == view }
        if (to.none { it.get() == view }) to.add(WeakReference(view))
    }

    /**
     * Returns the live copy-on-write lists rather than copies, and every iteration over them sees
     * a snapshot.
     */
    fun getSensitiveViews(): List<WeakReference<View>> = sensitiveViews

    fun getInsensitiveViews(): List<WeakReference<View>> = insensitiveViews

    fun addMaskedClass(clazz: Class<*>) {
        maskedClasses.addIfAbsent(clazz)
    }

    fun removeMaskedClass(clazz: Class<*>) {
        maskedClasses.remove(clazz)
    }

    fun getMaskedClasses(): List<Class<*>> = maskedClasses

    /**
     * Only the scope string "session" passes true; any other scope passes false.
     */
    fun setCustomProperty(customPropertyScope: String, key: String, value: String) {
        ServiceLocator.tracker.updateProperties(JSONObject().put(key, value), customPropertyScope == "session")
    }

    // Touches, clicks and requests are kept only while recording; screen state events always.
    @Synchronized
    fun trackInterceptorEvent(requestEvent: RequestEvent) {
        if (isSessionRecording) getMemoryCachedSession("").requests.add(requestEvent)
    }

    @Synchronized
    fun trackViewAppear(event: ViewAppearEvent) {
        getMemoryCachedSession("").appears.add(event)
    }

    @Synchronized
    fun trackKeyboard(event: KeyboardEvent) {
        getMemoryCachedSession("").keyboard.add(event)
    }

    @Synchronized
    fun trackOrientation(event: Orientation) {
        getMemoryCachedSession("").orientations.add(event)
    }

    /**
     * The folder of the open record, derived from the session name and recordIndex; it changes as
     * soon as closeRecord moves to the next index.
     */
    @Synchronized
    fun getRecordFolder(): File = getMemoryCachedSession("").let { Logger.getRecordsFolder(it.sessionName, it.recordIndex) }

    /**
     * The first frame of a record sets its video start; a record reaching the check response's
     * maxRecordDuration is closed.
     */
    @Synchronized
    fun onFrameCaptured(time: Long) {
        val session = getMemoryCachedSession("")
        // Only the first frame after nextRecord finds videoStart null and records its time as the
        // start.
        val videoStart = session.videoStart ?: time.also { session.videoStart = it }
        // Example with a 60000 ms limit: a frame at t sets the start, a frame at t + 59990 keeps
        // the record open, and a frame at t + 60000 closes it.
        if (time - videoStart >= ActivityScopeTracker.maxRecordDurationMillis) closeRecord()
    }

    /**
     * Writes the current record into its folder and starts the next one. A record with no frame
     * yet is left open.
     */
    @Synchronized
    fun closeRecord() {
        val session = currentSession ?: return
        // With no frame yet, pausing writes nothing and keeps the gathered events for the next
        // attempt.
        val videoStart = session.videoStart ?: return
        // Must be read before nextRecord, which advances the index this folder is derived from.
        val folder = getRecordFolder()
        val record = SessionRecord(
            session.touches, session.selectors, session.appears, session.orientations,
            session.keyboard, session.requests, session.startTime, session.sessionName,
            session.recordIndex, videoStart,
            ScreenMetrics.getScreenWidth().toDouble(), ScreenMetrics.getScreenHeight().toDouble()
        )
        File(folder, "record.json").writeText(record.toJson().toString())
        // Duration is now minus the video start; for example, a start of 1000 and a close at 61000
        // give 60000.
        File(folder, "data.json").writeText(
            RecordData("${session.recordIndex}", videoStart, System.currentTimeMillis() - videoStart).toJson().toString()
        )
        // Gives the next record new lists and a null videoStart, while the lists just written stay
        // with their record.
        session.nextRecord()

        // A queued folder is uploaded later by saveInitResponse once an init response is stored
        // and analytics are allowed.
        if (canUploadRecord(session.sessionName)) uploadRecord(session, folder) else pendingRecords.add(folder)
    }

    /**
     * Called only after canUploadRecord has passed, so the check response is non-null; without a
     * writer host the folder is neither uploaded nor queued.
     */
    private fun uploadRecord(session: Session, folder: File) {
        val checkResponse = session.checkResponse!!
        val writerHost = checkResponse.recording?.writerHost ?: return
        ServiceLocator.uploadApiHandler.uploadRecord(folder, checkResponse.vid!!, session.sessionId!!, writerHost)
    }

    /**
     * Every phase of a gesture is stored while recording, so one multitouch shows up as several
     * entries.
     */
    override fun onEventStarted(multitouch: Multitouch) = addTouch(multitouch)

    override fun onEventChanged(multitouch: Multitouch) = addTouch(multitouch)

    override fun onEventDispatched(multitouch: Multitouch) = addTouch(multitouch)

    /**
     * The deepest visible view under the touch becomes a click selector.
     */
    override fun onEventEnded(multitouch: Multitouch) {
        addTouch(multitouch)
        val activity = ServiceLocator.screenLifecycleHandler.currentActivity()
        val touch = multitouch.touches.firstOrNull()
        // Only the first pointer is used to pick the clicked view.
        if (!isSessionRecording || activity == null || touch == null) return

        // The search starts at the current activity's decor view, so views in other windows are
        // not searched.
        val path = viewPath(activity.window.decorView, touch.x, touch.y)
        val view = path.lastOrNull() ?: return
        val rect = ViewPositionResolver.resolve(view)
        val info = ViewSelectorInfo(
            IdGenerator.generateUrlSafeId(),
            activity.javaClass.simpleName,
            viewName(view),
            path.joinToString("/") { it.javaClass.simpleName },
            0,
            System.currentTimeMillis(),
            ViewFrame(rect.left, rect.top, rect.width(), rect.height())
        )
        // Only the list add takes the lock; the view walk above runs on the calling thread without
        // it.
        synchronized(this) { getMemoryCachedSession("").selectors.add(info) }
        ServiceLocator.tracker.trackViewEvent("click", info)
    }

    @Synchronized
    private fun addTouch(multitouch: Multitouch) {
        if (isSessionRecording) getMemoryCachedSession("").touches.add(multitouch)
    }

    /**
     * The views from [view] down to the deepest visible one containing the point; children drawn
     * last are tried first.
     */
    private fun viewPath(view: View, x: Int, y: Int): List<View> {
        // An invisible view, or one whose rect misses the point, ends its branch. For a tree decor
        // > layout > button, a tap on the button gives [decor, layout, button], and a tap inside
        // the layout but beside the button gives [decor, layout].
        if (view.visibility != View.VISIBLE || !ViewPositionResolver.resolve(view).contains(x, y)) return emptyList()
        val group = view as? ViewGroup ?: return listOf(view)
        // Later children are drawn on top, so trying the highest index first finds the topmost
        // hit, and the sequence stops at the first non-empty path.
        val childPath = (group.childCount - 1 downTo 0).asSequence()
            .map { viewPath(group.getChildAt(it), x, y) }
            .firstOrNull { it.isNotEmpty() }
        return listOf(view) + childPath.orEmpty()
    }

    private fun viewName(view: View): String = try {
        // A view whose id has no resource entry throws NotFoundException and falls back to its
        // class name, just like a view with no id.
        if (view.id == View.NO_ID) view.javaClass.simpleName else view.resources.getResourceEntryName(view.id)
    } catch (e: Resources.NotFoundException) {
        view.javaClass.simpleName
    }

    /**
     * Attaching and detaching a window starts and stops frame metrics tracking for that window.
     */
    override fun onWindowAttached(window: Window) = FrameMetricsCollector.trackNewWindows(listOf(window))

    override fun onWindowDetached(window: Window) = FrameMetricsCollector.stopWindowTracking(window)
}
