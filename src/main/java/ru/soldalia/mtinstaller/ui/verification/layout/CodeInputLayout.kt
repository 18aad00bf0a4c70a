/*
 * Shows a six-cell code entry row where each TextView holds one character and a dash marks an
 * empty cell. append fills cells left to right and delete empties them right to left, so the
 * entered code stays contiguous. clear resets every cell to a dash. getCode yields the joined text
 * only when isFull accepts every cell.
 */
package ru.soldalia.mtinstaller.ui.verification.layout

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import ru.soldalia.mtinstaller.R

class CodeInputLayout(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private companion object {
        const val DASH = "-"
    }

    private var textColor: Int = 0

    private lateinit var mInputList: List<TextView>

    private fun init() {

        inflate(context, R.layout.code_input_layout, this)

        mInputList = listOf(
            findViewById(R.id.codeInput1),
            findViewById(R.id.codeInput2),
            findViewById(R.id.codeInput3),
            findViewById(R.id.codeInput4),
            findViewById(R.id.codeInput5),
            findViewById(R.id.codeInput6)
        )

        textColor = findViewById<TextView>(R.id.codeInput1).currentTextColor
    }

    init {
        init()
    }

    fun isFull(): Boolean {
        mInputList.forEach {
            // A dash fails the digits-only check, so any cell still showing a dash makes the code
            // incomplete.
            if (TextUtils.isDigitsOnly(it.text).not()) {
                return false
            }
        }
        return true
    }

    /**
     * For example, cells 1,2,3,4,5,6 join to "123456"; a dash in any cell gives null.
     */
    fun getCode(): String? {
        return if (isFull()) {
            mInputList.joinToString("") { it.text }
        } else null
    }


    // Fills the first empty (dashed) cell
    fun append(string: String) {
        // When no cell shows a dash, the loop finds nothing to fill and the input is ignored.
        for (view in mInputList) {
            if (view.text == DASH) {
                view.text = string
                break
            }
        }
    }

    // Clears the last filled cell
    fun delete() {
        for (view in mInputList.asReversed()) {
            if (view.text != DASH) {
                view.text = DASH
                break
            }
        }
    }

    fun clear() {
        mInputList.forEach {
            it.text = DASH
        }
    }
}
