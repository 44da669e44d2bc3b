/*
 * Receives a broadcast carrying an install referrer, finds the package that installed this app,
 * and saves both through SdkPreferences. A missing referrer is saved as an empty string, and a
 * missing installer as "UNKNOWN_SOURCE".
 */
package com.cyvazo.sdk.smartlook.analytics.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvazo.sdk.smartlook.util.SdkPreferences

class ReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val referrer = intent.getReferrer()
        val installer = context.getInstallerPackage()

        SdkPreferences.setReferrer(referrer, installer)
    }

    private fun Intent.getReferrer(): String {
        return if (this.hasExtra("referrer")) this.getStringExtra("referrer") ?: "" else ""
    }

    private fun Context.getInstallerPackage(): String {
        return packageManager?.run {
            packageName?.let {
                try {
                    getInstallerPackageName(it)
                } catch (e: Exception) {
                    // A lookup that throws is treated like a null result, so it also ends in the
                    // fallback below.
                    null
                }
            }
        } ?: "UNKNOWN_SOURCE"
    }
}
