/*
 * Extension functions on Activity show warning dialogs, error dialogs and toasts. Each one posts
 * its work through runOnUiThread, so callers can use them from any thread. Warnings and errors
 * start from private builders that make a dialog the user cannot cancel, with a Continue button
 * that dismisses it. Error dialogs add a button that opens a second dialog for contacting support.
 */
package ru.soldalia.mtinstaller.ui.interactive

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import androidx.annotation.StringRes
import com.github.kittinunf.result.Result
import ru.soldalia.mtinstaller.R
import ru.soldalia.mtinstaller.data.model.VerificationError

/**
 * The exception's localized message is used when it exists. Only when it is null does the text
 * fall back to toString, with the host name masked.
 */
public fun Activity.warn(message: Result.Failure<Exception>) {
    runOnUiThread {
        buildWarning(this)
            .setMessage(message.error.localizedMessage
                        ?: "Unknown error: ${removeSoldalia(message.error.toString())}")
            .show()
    }
}

public fun Activity.warn(@StringRes message: Int) {
    runOnUiThread {
        buildWarning(this)
            .setMessage(message)
            .show()
    }
}

/**
 * The throwable is passed as the format argument of the message resource. The whole text, fixed
 * header included, is then masked.
 */
public fun Activity.error(@StringRes message: Int, error: Throwable) {
    runOnUiThread {
        val msg = getString(R.string.error_has_occurred) + " \n\n" + getString(message, error)
        buildError(this)
            .setMessage(removeSoldalia(msg))
            .show()
    }
}

public fun Activity.error(@StringRes message: Int) {
    runOnUiThread {
        val msg = getString(R.string.error_has_occurred) + " \n\n" + getString(message)
        buildError(this)
            .setMessage(msg)
            .show()
    }
}

public fun Activity.error(error: VerificationError) {
    runOnUiThread {
        // The result reads as header, code, a blank line, then the message resource taken from the
        // error's type.
        val msg = "${getString(R.string.error_has_occurred_code)} ${error.type.code}\n\n${getString(error.type.msg)}"
        buildError(this)
            .setMessage(removeSoldalia(msg))
            .show()
    }
}

public fun Activity.notify(@StringRes message: Int, length: Int = Toast.LENGTH_SHORT) {
    runOnUiThread {
        Toast.makeText(this, message, length)
            .show()
    }
}

public fun Activity.notify(message: String, length: Int = Toast.LENGTH_SHORT) {
    runOnUiThread {
        Toast.makeText(this, message, length)
            .show()
    }
}

// Hides the vendor's host name from messages shown to the user
private fun removeSoldalia(message: String): String {
    // Matching ignores case, so every occurrence in any letter case becomes three dots.
    return message.replace("installer-vendor.example", "...", true)
}

private fun buildWarning(activity: Activity): AlertDialog.Builder {
    return AlertDialog.Builder(activity, R.style.DialogTheme)
        .setTitle(R.string.warning)
        .setPositiveButton(R.string.button_continue) { dialog, _ -> dialog.dismiss() }
        .setCancelable(false)
}

private fun buildError(activity: Activity): AlertDialog.Builder {
    return AlertDialog.Builder(activity, R.style.DialogTheme)
        .setTitle(R.string.warning)
        .setPositiveButton(R.string.button_continue) { dialog, _ -> dialog.dismiss() }
        .setNeutralButton(R.string.button_contact_support) { _, _ -> buildContactSupport(activity).show() }
        .setCancelable(false)
}

private fun buildContactSupport(activity: Activity): AlertDialog.Builder {
    // A null parent means layout params on the layout's root are not applied.
    val contentView = activity.layoutInflater.inflate(R.layout.dialog_contact_support, null)
    return AlertDialog.Builder(activity, R.style.DialogTheme)
        .setTitle(R.string.title_contact_support)
        .setView(contentView)
        .setNegativeButton(R.string.button_close) { dialog, _ -> dialog.dismiss() }
        .setCancelable(false)
}
