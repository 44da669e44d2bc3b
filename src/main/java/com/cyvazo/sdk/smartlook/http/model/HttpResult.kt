/*
 * Pairs a response status code with an optional body, both readable only within this module.
 */
package com.cyvazo.sdk.smartlook.http.model

class HttpResult(
    internal val responseCode: Int,
    internal val body: String?
)
