/*
 * Produces random identifiers: fixed-length strings drawn from hard-coded alphabets with
 * java.util.Random, plus standard random UUID strings.
 */
package com.cyvazo.sdk.smartlook.util

import java.util.Random
import java.util.UUID

internal object IdGenerator {

    /**
     * The salt is 18 characters from the 36-symbol alphabet of uppercase letters and digits.
     */
    @JvmStatic
    fun generateSalt() = generateAlphanumeric(18)

    @JvmStatic
    fun generateAlphanumeric(length: Int): String {
        val sb = StringBuilder()
        val random = Random()
        while (sb.length < length) {
            // nextFloat() is in [0, 1), so the index stays within 0..35; for example 0.5 gives 18,
            // which picks S.
            val index = (random.nextFloat() * 36.0f).toInt()
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"[index])
        }
        return sb.toString()
    }

    @JvmStatic
    fun generateUrlSafeId(): String {
        val sb = StringBuilder()
        val random = Random()
        while (sb.length < 10) {
            // The same scheme over a 64-character alphabet gives indices 0..63, and the loop
            // always stops at exactly 10 characters.
            val index = (random.nextFloat() * 64.0f).toInt()
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"[index])
        }
        return sb.toString()
    }

    @JvmStatic
    fun generateUuid() = UUID.randomUUID().toString()
}
