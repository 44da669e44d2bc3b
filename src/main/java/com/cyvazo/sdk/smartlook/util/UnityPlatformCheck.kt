/*
 * Gates behaviour on a platform string exactly equal to unity, compared case-sensitively.
 */
package com.cyvazo.sdk.smartlook.util

internal object UnityPlatformCheck {

    /**
     * Returns null for any other platform, so a null result may also mean the function itself
     * returned null.
     */
    fun <T> runIfUnity(function: () -> T, platform: String): T? {
        return if ("unity" == platform) {
            function()
        } else {
            null
        }
    }

    fun isUnityIn(vararg platform: String): Boolean {
        return containsUnity(platform.asList())
    }

    fun containsUnity(platformList: List<String>): Boolean {
        return platformList.any {  it == "unity" }
    }
}
