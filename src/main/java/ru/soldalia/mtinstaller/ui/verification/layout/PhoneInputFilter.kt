/*
 * Blocks new input into a phone field once its text holds range.last digits, counting only digit
 * characters and skipping formatting.
 */
package ru.soldalia.mtinstaller.ui.verification.layout

import android.text.InputFilter
import android.text.Spanned

import kotlin.ranges.IntRange

class PhoneInputFilter(var range: IntRange) : InputFilter {

    override fun filter(
        source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int
    ): CharSequence? {

        // Digits already entered
        val enteredDigits = dest?.let {
            it.fold(StringBuilder()) { acc, next ->
                if (Character.isDigit(next)) acc.append(next)
                acc
            }
        }

        // Returning an empty string drops the insertion. For example, with range.last 11, text
        // holding 11 digits rejects any further input. With a null dest the count falls back to
        // 99.
        return when {
            (enteredDigits?.length ?: 99) >= range.last -> ""
            else -> source ?: ""
        }
    }
}
