/*
 * Parses "a..b" text into an IntRange, either throwing or returning null on bad input, and reads
 * JSON strings with a fallback for absent keys.
 */
package ru.soldalia.mtinstaller.utils

import android.nfc.FormatException
import org.json.JSONObject

@Throws(FormatException::class)
fun String.toIntRange(): IntRange {
    val parts = this.split("..", ignoreCase = true, limit = 2)
    // Without a ".." delimiter the split yields the whole string
    return if (parts.contains(this)) {
        throw FormatException("String is not a valid range")
    } else {
        // Only a missing ".." raises FormatException; "3..x" throws NumberFormatException here,
        // and limit 2 turns "1..3..5" into ["1", "3..5"].
        val start = parts.first().toInt()
        val end = parts.last().toInt()
        IntRange(start, end)
    }
}

fun String.toIntRangeOrNull(): IntRange? {
    val parts = this.split("..", ignoreCase = true, limit = 2)
    return if (parts.contains(this)) {
        null
    } else {
        val first = parts.first().toIntOrNull()
        val last = parts.last().toIntOrNull()
        if (first != null && last != null) IntRange(first, last) else null
    }
}

fun JSONObject.optNullString(name: String, fallback: String = ""): String {
    // isNull also matches JSONObject.NULL, so an explicit null yields the fallback.
    if (has(name) && !isNull(name)) return getString(name)

    return fallback
}
