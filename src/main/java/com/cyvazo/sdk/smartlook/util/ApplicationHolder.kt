/*
 * Gives the SDK the running Application and a way to find the Activity behind any Context. The
 * Application is fetched by reflection on ActivityThread.currentApplication when the object is
 * first used, and the outcome is logged. findActivity unwraps ContextWrapper layers until it
 * reaches an Activity, also reading the activity weakly held by a window DecorContext.
 */
package com.cyvazo.sdk.smartlook.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference

@SuppressLint("PrivateApi")
object ApplicationHolder {

    private val TAG = ApplicationHolder::class.java.simpleName

    /**
     * Any exception from the reflective call leaves this null instead of failing initialisation of
     * the object.
     */
    private var application: Application? = try {
        ReflectionUtils.invokeStaticMethod(
            "android.app.ActivityThread",
            "currentApplication",
            Application::class.java
        )
    } catch (e: Exception) {
        null
    }

    init {
        if (application == null) {
            Logger.warn(-1, TAG, "Cannot obtain application context!")
        } else {
            Logger.info(-1, TAG, "Application context obtained")
        }
    }

    @JvmStatic
    fun getApplicationContext(): Context = application!!.applicationContext

    @JvmStatic
    fun findActivity(context: Context): Activity? {
        var innerContext: Context? = context

        while (innerContext != null) {
            if (innerContext is Activity) {
                return innerContext
            }

            // DecorContext special handling
            try {
                // If Class.forName or the field read throws, the catch below swallows it and the
                // walk goes on unwrapping.
                if (innerContext.javaClass == Class.forName("com.android.internal.policy.DecorContext")) {
                    val activityWeakReference = ReflectionUtils.getFieldValue(
                        "mActivityContext", innerContext
                    ) as WeakReference<*>
                    val activity = activityWeakReference.get()
                    if (activity is Activity) {
                        return activity
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }

            // Application is itself a ContextWrapper, so it ends the walk instead of being
            // unwrapped, as does any context that is not a wrapper.
            if (innerContext is ContextWrapper && innerContext !is Application) {
                innerContext = innerContext.baseContext
            } else {
                innerContext = null
            }
        }
        return null
    }
}
