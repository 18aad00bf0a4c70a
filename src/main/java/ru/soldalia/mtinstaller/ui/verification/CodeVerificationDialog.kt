/*
 * A full-screen dialog fragment lets the user enter a code on an on-screen keypad and hands the
 * finished code to the host context. The host becomes the callback only if it implements
 * ICodeConfirmed; otherwise confirming does nothing. Keypad taps edit the CodeInputLayout and
 * switch the confirm button so that it stays enabled only while the input is full.
 */
package ru.soldalia.mtinstaller.ui.verification

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import mu.KotlinLogging
import ru.soldalia.mtinstaller.R
import ru.soldalia.mtinstaller.ui.verification.layout.CodeInputLayout
import ru.soldalia.mtinstaller.ui.verification.layout.KeypadLayout

class CodeVerificationDialog : DialogFragment() {

    interface ICodeConfirmed {
        fun onCodeConfirmed(code: String?)
    }

    private val mLogger = KotlinLogging.logger("CodeInputDialog")
    private var mCallback: ICodeConfirmed? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves mCallback null, rather than throwing, when the context does not
        // implement the interface.
        mCallback = context as? ICodeConfirmed
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle is called before super, so the base class creates the dialog with the
        // full-screen theme.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog)
        mLogger.info { "CodeInputDialog created" }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.code_verification_layout, container, false)

        view.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            // Fullness is checked again here, so the callback never receives a partial code.
            if (!view.findViewById<CodeInputLayout>(R.id.codeInputLayout).isFull()) return@setOnClickListener
            mLogger.info { "Confirm button pressed" }
            // Disabling the button stops repeated confirmations. A digit tap on an input that is
            // still full turns it back on through the listener below.
            it.isEnabled = false
            mCallback?.onCodeConfirmed(view.findViewById<CodeInputLayout>(R.id.codeInputLayout).getCode().toString())
        }

        view.findViewById<Toolbar>(R.id.toolbar).let {
            it.setTitle(R.string.title_code_input)
            it.setNavigationOnClickListener { dismiss() }
        }

        view.findViewById<KeypadLayout>(R.id.numberPadLayout).setNumberOnClickListener {
            view.findViewById<CodeInputLayout>(R.id.codeInputLayout).append((it as Button).text.toString())
            // The button is enabled only when the input is full and the button is still disabled.
            if (view.findViewById<CodeInputLayout>(R.id.codeInputLayout).isFull()
                && !view.findViewById<Button>(R.id.confirmButton).isEnabled) {
                view.findViewById<Button>(R.id.confirmButton).isEnabled = true
            }
        }
        view.findViewById<KeypadLayout>(R.id.numberPadLayout).setDeleteOnClickListener {
            view.findViewById<CodeInputLayout>(R.id.codeInputLayout).delete()
            // A delete that leaves the input short of full disables the button again.
            if (!view.findViewById<CodeInputLayout>(R.id.codeInputLayout).isFull()
                && view.findViewById<Button>(R.id.confirmButton).isEnabled) {
                view.findViewById<Button>(R.id.confirmButton).isEnabled = false
            }
        }

        return view
    }

    /**
     * Nothing happens when the fragment has no view, such as before onCreateView or after the view
     * is destroyed.
     */
    fun clearCode() {
        view?.findViewById<Button>(R.id.confirmButton)?.isEnabled = false
        view?.findViewById<CodeInputLayout>(R.id.codeInputLayout)?.clear()
    }
}
