/*
 * Holds module-internal fields shared by body and multipart requests.
 */
package com.cyvazo.sdk.smartlook.http.request

import com.cyvazo.sdk.smartlook.http.model.NameValuePair
import com.cyvazo.sdk.smartlook.http.model.Query

/**
 * hasUrlSuffix has no default, so each subclass must pass it explicitly.
 */
abstract class Request constructor(
    internal val url: String,
    internal val contentType: Int = 0,
    internal val queries: List<Query>? = null,
    internal val headers: List<NameValuePair>? = null,
    internal val hasUrlSuffix: Boolean
)
