/*
 * Gathers a session's touch, selector, view-appearance, orientation, keyboard, request and custom
 * events into one record serialized to JSON. The public constructor stores the raw event lists,
 * measures the duration up to now, loads custom events from the tracker and reads the stored video
 * size. normalize then rewrites the events in place, turning times into offsets and scaling view
 * frames and touch points from screen to video pixels through ScaleRatios. The event objects
 * themselves are changed, so holders of the same lists see the new values. fromJson rebuilds a
 * record from toJson output through the private constructor, which does not normalize again.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.analytics.capture.events.orientation.OrientationMapper
import com.cyvazo.sdk.smartlook.analytics.events2.Event
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.ScreenMetrics
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.toJsonArray
import com.cyvazo.sdk.smartlook.util.toJsonObjectList
import com.cyvazo.sdk.smartlook.util.toLogString
import org.json.JSONObject

/**
 * Each field is filled by one of the two constructors below. The no-argument constructor exists
 * only for them to delegate to, and on its own it leaves the lateinit lists unset.
 */
class SessionRecord private constructor() : JsonSerializable {
  private lateinit var multiTouches: List<Multitouch>

  private lateinit var selectorEvents: List<ViewSelectorInfo>

  private lateinit var activeViews: List<ViewAppearEvent>

  private lateinit var orientationEvents: List<Orientation>

  private lateinit var keyboardEvents: List<KeyboardEvent>

  private lateinit var interceptedRequests: List<RequestEvent>

  /**
   * Same clock as System.currentTimeMillis, since duration is computed against it. It is the base
   * for the active view, orientation and request offsets.
   */
  var startTimestamp = 0L

  var duration = 0L

  private lateinit var customEvents: List<Event>

  private var videoWidth = 0

  private var videoHeight = 0

  /**
   * Screen size used as the divisors in ScaleRatios; whether screenX is less than screenY picks
   * its branch.
   */
  private var screenX = 0.0
  private var screenY = 0.0

  constructor(
      multiTouches: List<Multitouch>,
      selectorEvents: List<ViewSelectorInfo>,
      activeViews: List<ViewAppearEvent>,
      orientationEvents: List<Orientation>,
      keyboardEvents: List<KeyboardEvent>,
      interceptedRequests: List<RequestEvent>,
      startTimestamp: Long,
      name: String,
      recordingOrder: Int,
      videoStart: Long,
      screenX: Double,
      screenY: Double) : this() {
    this.multiTouches = multiTouches
    this.selectorEvents = selectorEvents
    this.activeViews = activeViews
    this.orientationEvents = orientationEvents
    this.keyboardEvents = keyboardEvents
    this.interceptedRequests = interceptedRequests
    this.startTimestamp = startTimestamp
    this.screenX = screenX
    this.screenY = screenY
    // Duration runs to the moment of construction, e.g. start 10_000 and now 25_000 give 15_000.
    duration = System.currentTimeMillis() - startTimestamp
    customEvents = ServiceLocator.tracker.getWholeSessionEventsStack(name, recordingOrder)

    // The !! throws if no video size has been stored, so it must be set before this constructor
    // runs.
    SdkPreferences.videoSize!!.apply {
      videoWidth = width
      videoHeight = height
    }

    // Called last so that screenX, screenY and every event list are assigned before they are read.
    normalize(videoStart)
  }

  /**
   * Used only by fromJson. It assigns every value as read from JSON, so times and coordinates are
   * not shifted or rescaled a second time.
   */
  private constructor(
      multiTouches: List<Multitouch>,
      selectorEvents: List<ViewSelectorInfo>,
      activeViews: List<ViewAppearEvent>,
      orientationEvents: List<Orientation>,
      keyboardEvents: List<KeyboardEvent>,
      interceptedRequests: List<RequestEvent>,
      startTimestamp: Long,
      duration: Long,
      customEvents: List<Event>,
      videoWidth: Int,
      videoHeight: Int,
      screenX: Double,
      screenY: Double) : this() {
    this.multiTouches = multiTouches
    this.selectorEvents = selectorEvents
    this.activeViews = activeViews
    this.orientationEvents = orientationEvents
    this.keyboardEvents = keyboardEvents
    this.interceptedRequests = interceptedRequests
    this.startTimestamp = startTimestamp
    this.duration = duration
    this.customEvents = customEvents
    this.videoWidth = videoWidth
    this.videoHeight = videoHeight
    this.screenX = screenX
    this.screenY = screenY
  }

  // Makes event times relative to the session or video start and scales coordinates to the video size.
  private fun normalize(videoStart: Long) {
    // Orientation falls back to 0 when ScreenMetrics reports none. The video size passed here
    // comes from the capture handler.
    val scaleRatios = ScaleRatios(ScreenMetrics.getOrientation() ?: 0, screenX, screenY, ServiceLocator.videoCaptureHandler.videoWidth, ServiceLocator.videoCaptureHandler.videoHeight)

    // Orientation events must be shifted last. orientationAtTime compares their times with the
    // still-absolute times of selectors, touches and keyboard events, and shifting them earlier
    // would mix offsets with absolute times.
    normalizeActiveViews()
    normalizeSelectors(videoStart, scaleRatios)
    normalizeMultitouch(videoStart, scaleRatios)
    normalizeKeyboardEvent(videoStart, scaleRatios)
    normalizeInterceptedRequests()
    normalizeOrientationEvents()
  }

  private fun normalizeActiveViews() {
    // Session-relative: a view appearing at 1_800 with startTimestamp 1_000 becomes 800.
    activeViews.forEach { it.time -= startTimestamp }
  }

  private fun normalizeSelectors(videoStart: Long, scaleRatios: ScaleRatios) {
    selectorEvents.forEach {
      // Looked up before the time is shifted, while both this time and the orientation event times
      // are absolute.
      val orientation = orientationAtTime(it.time)
      // Video-relative rather than session-relative: with videoStart 1_500 an event at 2_000
      // becomes 500.
      it.time -= videoStart
      normalizeViewFrame("NormalizeSelector", scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), it.viewFrame)
    }
  }

  private fun normalizeMultitouch(videoStart: Long, scaleRatios: ScaleRatios) {
    multiTouches.forEach { multitouch ->
      val orientation = orientationAtTime(multitouch.time)
      multitouch.time -= videoStart
      multitouch.touches.forEach { normalizeTouch("NormalizeTouch", scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), it) }
    }
  }

  private fun normalizeOrientationEvents() {
    orientationEvents.forEach { it.time -= startTimestamp }
  }

  private fun normalizeKeyboardEvent(videoStart: Long, scaleRatios: ScaleRatios) {
    keyboardEvents.forEach {
      val orientation = orientationAtTime(it.time)
      it.time -= videoStart
      normalizeViewFrame("NormalizeKeyboardEvent", scaleRatios.getRatioX(orientation), scaleRatios.getRatioY(orientation), it.viewFrame)
    }
  }

  /**
   * toInt truncates toward zero, so a width of 101 at ratio 0.5 becomes 50, not 51. The tag only
   * labels the before and after log lines.
   */
  private fun normalizeViewFrame(tag: String, ratioX: Double, ratioY: Double, viewFrame: ViewFrame) {
    Logger.info(-1, tag, "Before: ${viewFrame.toLogString()}")
    viewFrame.apply {
      width = (width * ratioX).toInt()
      height = (height * ratioY).toInt()
      x = (x * ratioX).toInt()
      y = (y * ratioY).toInt()
    }
    Logger.info(-1, tag, "After: ${viewFrame.toLogString()}")
  }

  private fun normalizeTouch(tag: String, ratioX: Double, ratioY: Double, touch: PointerTouch) {
    Logger.info(-1, tag, "Before: ${touch.toLogString()}")
    touch.apply {
      x = (x * ratioX).toInt()
      y = (y * ratioY).toInt()
    }
    Logger.info(-1, tag, "After: ${touch.toLogString()}")
  }

  private fun normalizeInterceptedRequests() {
    interceptedRequests.forEach { it.time -= startTimestamp }
  }

  // Returns the simple orientation of the last orientation event at or before the given time, 0 if none.
  private fun orientationAtTime(time: Long): Int {
    var currentOrientation: Int? = null

    // The loop stops at the first event later than the given time, so it relies on
    // orientationEvents being in ascending time order. With events at 100 and 300 and time 250,
    // the one at 100 wins.
    for (orientation in orientationEvents) {
      if (orientation.time <= time) {
        currentOrientation = OrientationMapper.toSimpleOrientation(orientation.orientation)
      } else {
        break
      }
    }

    return currentOrientation ?: 0
  }

  override fun toJson(): JSONObject {
    return JSONObject().apply {
      put("multi_touches", multiTouches.toJsonArray())
      put("selector_events", selectorEvents.toJsonArray())
      put("vc_appear_events", activeViews.toJsonArray())
      put("orientation_events", orientationEvents.toJsonArray())
      put("keyboard_events", keyboardEvents.toJsonArray())
      put("requests", interceptedRequests.toJsonArray())
      put("session_start", startTimestamp)
      put("session_duration", duration)
      put("custom_events", customEvents.toJsonArray())
      put("videoWidth", videoWidth)
      put("videoHeight", videoHeight)
      put("screenX", screenX)
      put("screenY", screenY)
    }
  }

  /**
   * Precomputes x and y scale factors for the two simple orientations, indexed 0 and 1. Any other
   * orientation value passed to the getters throws ArrayIndexOutOfBoundsException.
   */
  inner class ScaleRatios(
      orientation: Int,
      screenX: Double,
      screenY: Double,
      videoWidth: Int,
      videoHeight: Int) {
    private val ratioX = DoubleArray(2)

    private val ratioY = DoubleArray(2)

    fun getRatioX(orientation: Int): Double {
      return ratioX[orientation]
    }

    fun getRatioY(orientation: Int): Double {
      return ratioY[orientation]
    }

    init {
      // Portrait screen: with screen 1080×1920 and video 360×720, ratioX[0] is 360/1080 ≈ 0.333
      // and ratioY[0] is 720/1920 = 0.375. Index 1 swaps them to 0.375 and 0.333.
      if (orientation == 0 && screenX < screenY) {
        ratioX[0] = videoWidth / screenX
        ratioY[0] = videoHeight / screenY
        ratioX[1] = videoHeight / screenY
        ratioY[1] = videoWidth / screenX
      } else {
        // Otherwise video height is divided by screenX. With screen 1920×1080 and video 360×720,
        // ratioX[0] is 720/1920 = 0.375 and ratioY[0] is 360/1080 ≈ 0.333.
        ratioX[0] = videoHeight / screenX
        ratioY[0] = videoWidth / screenY
        ratioX[1] = videoWidth / screenY
        ratioY[1] = videoHeight / screenX
      }
    }
  }

  companion object : JsonConverter<SessionRecord> {
    /**
     * Expects every key that toJson writes; getJSONArray, getLong, getInt and getDouble throw
     * JSONException if one is missing.
     */
    override fun fromJson(jsonObject: JSONObject): SessionRecord {
      val multiTouchesJson = jsonObject.getJSONArray("multi_touches")
      val selectorEventsJson = jsonObject.getJSONArray("selector_events")
      val activeViewsJson = jsonObject.getJSONArray("vc_appear_events")
      val orientationEventsJson = jsonObject.getJSONArray("orientation_events")
      val keyboardEventsJson = jsonObject.getJSONArray("keyboard_events")
      val interceptedRequestsJson = jsonObject.getJSONArray("requests")
      val customEventsJson = jsonObject.getJSONArray("custom_events")

      return SessionRecord(
          multiTouchesJson.toJsonObjectList().map { Multitouch.fromJson(it) },
          selectorEventsJson.toJsonObjectList().map { ViewSelectorInfo.fromJson(it) },
          activeViewsJson.toJsonObjectList().map { ViewAppearEvent.fromJson(it) },
          orientationEventsJson.toJsonObjectList().map { Orientation.fromJson(it) },
          keyboardEventsJson.toJsonObjectList().map { KeyboardEvent.fromJson(it) },
          interceptedRequestsJson.toJsonObjectList().map { RequestEvent.fromJson(it) },
          jsonObject.getLong("session_start"),
          jsonObject.getLong("session_duration"),
          customEventsJson.toJsonObjectList().map { Event.fromJson(it) },
          jsonObject.getInt("videoWidth"),
          jsonObject.getInt("videoHeight"),
          jsonObject.getDouble("screenX"),
          jsonObject.getDouble("screenY")
      )
    }
  }
}
