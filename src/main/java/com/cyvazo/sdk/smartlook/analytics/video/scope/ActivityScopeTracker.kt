/*
 * Holds process-wide recording limits taken from the check response's SDK options.
 */
package com.cyvazo.sdk.smartlook.analytics.video.scope

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.util.concurrent.TimeUnit

internal object ActivityScopeTracker {

    var defaultTheme: Int? = null

    /**
     * A record is closed once it is this long; no limit until a check response arrives.
     */
    var maxRecordDurationMillis = Long.MAX_VALUE

    fun applyOptions(options: CheckResponse.SDKOptions) {
        // The same frame rate is stored both as the active setting and as the last checked value.
        SdkPreferences.setSdkFrameRate(options.mobileFramerate)
        SdkPreferences.setLastCheckFramerate(options.mobileFramerate)
        SdkPreferences.setLastCheckBitrate(options.mobileBitrate)
        // Converted from seconds to milliseconds; for example, 600 gives 600000.
        maxRecordDurationMillis = TimeUnit.SECONDS.toMillis(options.maxRecordDuration.toLong())
    }
}
