/*
 * Builds a JSON snapshot of app and device facts from SystemInfo: package, version name and code,
 * SDK version, platform, device name, OS version and time zone id.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.util.SystemInfo
import org.json.JSONObject

internal class UserMetadata {

    fun toJson() = JSONObject().apply {
        put("packageName", SystemInfo.packageName)
        put("versionName", SystemInfo.versionName)
        put("versionCode", SystemInfo.versionCode)
        put("sdkVersion", SystemInfo.sdkVersion)
        put("platform", SystemInfo.platform)
        put("deviceName", SystemInfo.deviceName)
        put("osVersion", SystemInfo.osVersion)
        put("timeZone", SystemInfo.timeZoneId)
    }
}
