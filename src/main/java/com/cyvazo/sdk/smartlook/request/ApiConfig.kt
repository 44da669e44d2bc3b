/*
 * Resolves the recording API base URL when constructed; the result always ends with a slash.
 */
package com.cyvazo.sdk.smartlook.request

/**
 * Base URL of the recording API: type 1 is beta, 2 production. The system property
 * smartlook.api.url, when set, replaces both (a trailing "/" is added when missing).
 */
internal class ApiConfig(type: Int) {

    /**
     * Any type other than 1, including 0, falls back to production.
     */
    val baseUrl: String = System.getProperty("smartlook.api.url")?.let { if (it.endsWith("/")) it else "$it/" }
        ?: if (type == 1) "https://rec-beta.cyvazo.com/" else "https://rec.cyvazo.com/"

}
