/*
 * Holds fixed timing values in milliseconds, each converted from whole seconds, plus a constant
 * list of three names.
 */
package com.cyvazo.sdk.smartlook

import java.util.concurrent.TimeUnit

object TimingConfig {
    /**
     * 5 seconds becomes 5000 milliseconds, the same value as the retry interval.
     */
    val shortTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(5L)
    val longTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(60L)
    val retryIntervalMillis: Long = TimeUnit.SECONDS.toMillis(5L)
    val uploadIntervalMillis: Long = TimeUnit.SECONDS.toMillis(15L)
    val crossPlatformNames: List<String> =
        listOf("nativeapp", "react", "reactLite")
}
