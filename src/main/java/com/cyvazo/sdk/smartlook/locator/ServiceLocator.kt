/*
 * Gives the rest of the SDK one shared instance of each service: the public API object, the
 * session and upload controllers, and the crash, ANR, event, screen, video, masking, session,
 * cache and request-tracking handlers. Each public getter reads a private lazy delegate. So each
 * service is constructed at its first use, not when this object loads, and the same instance is
 * returned from then on. Services are therefore built in the order they are first read.
 */
package com.cyvazo.sdk.smartlook.locator

import com.cyvazo.sdk.smartlook.SmartlookApi
import com.cyvazo.sdk.smartlook.analytics.CacheHandler
import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.error.ANRTrackingHandler
import com.cyvazo.sdk.smartlook.analytics.error.CrashTrackingHandler
import com.cyvazo.sdk.smartlook.analytics.capture.mask.SSHandler
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker
import com.cyvazo.sdk.smartlook.analytics.orientation.ScreenLifecycleHandler
import com.cyvazo.sdk.smartlook.analytics.orientation.VideoCaptureHandler
import com.cyvazo.sdk.smartlook.interceptors.a.RequestTracker
import com.cyvazo.sdk.smartlook.session.RestSessionController
import com.cyvazo.sdk.smartlook.session.UploadApiHandler

internal object ServiceLocator {
    val smartlookApi: SmartlookApi
        @JvmStatic
        get() = _smartlookApi

    val recorderApiHandler: RestSessionController
        @JvmStatic
        get() = _recorderApiHandler

    val uploadApiHandler: UploadApiHandler
        @JvmStatic
        get() = _uploadApiHandler

    val crashTrackingHandler: CrashTrackingHandler
        @JvmStatic
        get() = _crashTrackingHandler

    val anrTrackingHandler: ANRTrackingHandler
        get() = _anrTrackingHandler

    val tracker: EventTracker
        @JvmStatic
        get() = _tracker

    val screenLifecycleHandler: ScreenLifecycleHandler
        @JvmStatic
        get() = _screenLifecycleHandler

    val videoCaptureHandler: VideoCaptureHandler
        @JvmStatic
        get() = _videoCaptureHandler

    val ssHandler: SSHandler
        @JvmStatic
        get() = _ssHandler

    val sessionHandler: SessionHandler
        @JvmStatic
        get() = _sessionHandler

    val cacheHandler: CacheHandler
        @JvmStatic
        get() = _cacheHandler

    val interceptHandler: RequestTracker
        @JvmStatic
        get() = _interceptHandler

    /**
     * Synchronized lazy: if two threads read at the same time, one SmartlookApi is built and both
     * threads receive it.
     */
    private val _smartlookApi: SmartlookApi by lazy {
        SmartlookApi()
    }

    private val _recorderApiHandler: RestSessionController by lazy {
        RestSessionController()
    }

    private val _uploadApiHandler: UploadApiHandler by lazy {
        UploadApiHandler()
    }

    private val _crashTrackingHandler: CrashTrackingHandler by lazy {
        CrashTrackingHandler()
    }

    private val _anrTrackingHandler: ANRTrackingHandler by lazy {
        ANRTrackingHandler()
    }

    private val _tracker: EventTracker by lazy {
        EventTracker()
    }

    private val _screenLifecycleHandler: ScreenLifecycleHandler by lazy {
        ScreenLifecycleHandler()
    }

    private val _videoCaptureHandler: VideoCaptureHandler by lazy {
        VideoCaptureHandler()
    }

    private val _ssHandler: SSHandler by lazy {
        SSHandler()
    }

    private val _sessionHandler: SessionHandler by lazy {
        SessionHandler()
    }

    private val _cacheHandler: CacheHandler by lazy {
        CacheHandler()
    }

    /**
     * Like the rest, no RequestTracker exists until interceptHandler is first read.
     */
    private val _interceptHandler: RequestTracker by lazy {
        RequestTracker()
    }
}
