package com.cyvazo.sdk.smartlook.interceptors

import android.support.annotation.Keep
import kotlin.text.Regex

@Keep
class UrlMask @JvmOverloads constructor(
        val regex: Regex, // Pattern to match request url
        val replaceWith: String = "<sensitive>" // Replacement of sensitive data
) {

    /**
     * String form compiles via toRegex, so an invalid pattern throws at construction.
     */
    @JvmOverloads
    constructor(regex: String, replaceWith: String = "<sensitive>") : this(regex.toRegex(), replaceWith)

}
