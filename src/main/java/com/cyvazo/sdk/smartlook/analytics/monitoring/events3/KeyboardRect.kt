/*
 * A mutable keyboard rectangle whose fields are all zero by default, with a copy constructor that
 * duplicates the four fields.
 */
package com.cyvazo.sdk.smartlook.analytics.monitoring.events3

data class KeyboardRect(
    var x: Int = 0,
    var y: Int = 0,
    var width: Int = 0,
    var height: Int = 0
) {
    constructor(other: KeyboardRect) : this(other.x, other.y, other.width, other.height)
}
