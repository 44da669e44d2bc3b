/*
 * Defines an abstract HTTP response that subclasses fill in: the status line and its parts, a
 * success flag, the body, and headers addressed by a section number and a position in it.
 * filterHeaders builds on the abstract accessors by walking positions from zero to the section's
 * count and copying matching name-value pairs into Header objects.
 */
package com.cyvazo.sdk.smartlook.interceptors.response

import com.cyvazo.sdk.smartlook.interceptors.header.Header

abstract class ResponseHeaders {

    companion object {

        private val contentHeaderNames = listOf(
            "content-type",
            "content-length"
        )
    }

    abstract fun getStatusLine(): String
    abstract fun getReasonPhrase(): String
    abstract fun getStatusCode(): Int
    abstract fun getProtocol(): String
    abstract fun isSuccessful(): Boolean
    abstract fun getHeaderCount(section: Int): Int
    abstract fun getHeaderName(section: Int, position: Int): String
    abstract fun getHeaderValue(section: Int, position: Int): String
    abstract fun getBody(): String

    fun getStatusLineText(): String {
        return getStatusLine()
    }

    // Keeps only the headers of the section whose names are in contentHeaderNames (case-insensitive)
    fun filterHeaders(section: Int): List<Header> {
        // A section with a count of zero yields an empty list. Kept headers stay in positional
        // order, and repeated names are all kept.
        return (0 until getHeaderCount(section)).filter { headerIndex ->
            contentHeaderNames.any { it.equals(getHeaderName(section, headerIndex), true) }
        }.map { headerIndex ->
            Header(getHeaderName(section, headerIndex), getHeaderValue(section, headerIndex))
        }
    }
}
