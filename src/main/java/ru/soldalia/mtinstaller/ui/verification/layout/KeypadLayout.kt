/*
 * A vertical LinearLayout that inflates the keypad layout into itself and collects the ten digit
 * buttons once, in id order 0 to 9. A single digit listener is then set on all ten buttons, while
 * the delete button takes its own. The inflated layout has to hold every keypad id, since the
 * lookups happen in init.
 */
package ru.soldalia.mtinstaller.ui.verification.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import ru.soldalia.mtinstaller.R

/**
 * Number pad: digit buttons 0 to 9 and a delete button. Listeners get the pressed Button.
 */
class KeypadLayout(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val mNumberButtons: List<Button>

    init {
        orientation = VERTICAL
        // Inflating with this as the root attaches the keypad views directly into this layout,
        // which the findViewById calls below rely on.
        inflate(context, R.layout.keypad_layout, this)

        mNumberButtons = listOf(
            R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4,
            R.id.keypad5, R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9
        ).map { findViewById(it) }
    }

    fun setNumberOnClickListener(listener: OnClickListener) {
        mNumberButtons.forEach { it.setOnClickListener(listener) }
    }

    fun setDeleteOnClickListener(listener: OnClickListener) {
        findViewById<Button>(R.id.keypadDelete).setOnClickListener(listener)
    }
}
