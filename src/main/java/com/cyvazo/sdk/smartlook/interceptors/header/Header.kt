/*
 * An HTTP header as a name and value pair, compared by both.
 */
package com.cyvazo.sdk.smartlook.interceptors.header

data class Header(val name: String, val value: String)
