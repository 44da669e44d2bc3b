/*
 * Describes a named request part; each subclass sets isText or isFile and supplies the matching
 * text or file content, plus a length.
 */
package com.cyvazo.sdk.smartlook.http.part

import java.io.File

abstract class Part constructor(val name: String) {

    abstract val isText: Boolean
    abstract val isFile: Boolean
    abstract val fileName: String?
    abstract val text: String?
    abstract val file: File?

    abstract fun getLength(): Long

}
