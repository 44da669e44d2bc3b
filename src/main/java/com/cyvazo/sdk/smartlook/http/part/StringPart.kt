/*
 * Wraps a string as a text part that has no file and no file name.
 */
package com.cyvazo.sdk.smartlook.http.part

class StringPart(name: String, val body: String) : Part(name) {

    override val isText = true
    override val isFile = false
    override val fileName = null
    override val text get() = body
    override val file = null

    /**
     * Counts UTF-16 chars, not encoded bytes, so "é" gives 1 even though UTF-8 needs 2 bytes for
     * it.
     */
    override fun getLength(): Long {
        return body.length.toLong()
    }

}
