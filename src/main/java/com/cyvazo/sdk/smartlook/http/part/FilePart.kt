/*
 * Wraps a file as a non-text part whose file name and length are read from the file itself.
 */
package com.cyvazo.sdk.smartlook.http.part

import java.io.File

class FilePart(name: String, val body: File) : Part(name) {

    override val isText = false
    override val isFile = true
    override val fileName get() = body.name
    override val text = null
    override val file get() = body

    /**
     * Reads the size from disk on each call, and File.length returns 0 when the file does not
     * exist.
     */
    override fun getLength() = body.length()

}
