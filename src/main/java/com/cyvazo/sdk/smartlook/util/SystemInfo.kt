/*
 * Gathers app, device and SDK descriptors, which are mostly recomputed on each read from Build,
 * the default time zone, system properties, preferences and the application context. Package info
 * is loaded once through a lazy and shared by versionName and versionCode; if the package is not
 * found, both fall back to an empty string.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.lang.reflect.Modifier
import java.util.TimeZone

internal object SystemInfo {
    val versionName: String
        get() = packageInfo?.versionName ?: ""

    /**
     * Typed Any because it holds either the Int from PackageInfo or the empty-string fallback.
     */
    val versionCode: Any
        get() = packageInfo?.versionCode ?: ""

    val sdkVersion: String
        get() = "1.3.0-unity"

    val packageName: String
        get() = ApplicationHolder.getApplicationContext().packageName

    /**
     * Picks the first static Build.VERSION_CODES field whose value equals the running API level
     * and prints its name, then the level, for example R 30 on level 30. With no match, the name
     * part reads null.
     */
    val sdkVersionName: String
        get() = "${Build.VERSION_CODES::class.java.fields.firstOrNull { Modifier.isStatic(it.modifiers) && it.getInt(null) == Build.VERSION.SDK_INT }?.name} ${Build.VERSION.SDK_INT}"

    val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    val timeZoneId: String
        get() = TimeZone.getDefault().id

    val platform: String
        get() = "unity"

    val userAgent: String?
        get() = System.getProperty("http.agent")

    val osVersion: String
        get() = Build.VERSION.RELEASE

    val buildFingerprint: String
        get() = Build.FINGERPRINT

    val buildType: String
        get() = "release"

    /**
     * Read fresh from SdkPreferences each time, so it reflects the latest setSessionCustomUserId.
     */
    val customUserId: String?
        get() = SdkPreferences.getSessionCustomUserId()

    /**
     * The lazy caches a null result as well, so a NameNotFoundException is not retried on later
     * reads.
     */
    private val packageInfoLazy = lazy {
        try {
            ApplicationHolder.getApplicationContext().packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    private val packageInfo: PackageInfo?
        get() = packageInfoLazy.value
}
