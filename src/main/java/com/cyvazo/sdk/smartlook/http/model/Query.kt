/*
 * Stores one query parameter as a name and a string value.
 */
package com.cyvazo.sdk.smartlook.http.model

data class Query(val name: String, val value: String) {

    /**
     * The numeric overloads convert with toString, so a float 1.5f is stored as "1.5", and
     * data-class equality compares those strings.
     */
    constructor(name: String, intValue: Int) : this(name, intValue.toString())

    constructor(name: String, longValue: Long) : this(name, longValue.toString())

    constructor(name: String, floatValue: Float) : this(name, floatValue.toString())

}
