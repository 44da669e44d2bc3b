/*
 * Holds an immutable string name and value, which requests use for their headers.
 */
package com.cyvazo.sdk.smartlook.http.model

open class NameValuePair(val name: String, val value: String)
