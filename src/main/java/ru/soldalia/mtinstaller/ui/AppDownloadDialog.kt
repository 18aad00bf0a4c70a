package ru.soldalia.mtinstaller.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ru.soldalia.mtinstaller.R

/**
 * Shows the progress of the MT download. Only its Cancel button closes it from the user's side.
 */
class AppDownloadDialog : DialogFragment() {

    private val mHandler = Handler(Looper.getMainLooper())
    private var mDismissListener: DialogInterface.OnClickListener? = null

    /**
     * Progress callback for AppInstall.setupPackage; called on a download thread.
     */
    val onProgress: (Long, Long, Long) -> Unit = { fileSize, totalBytesRead, _ ->
        mHandler.post {
            val dialog = dialog ?: return@post
            dialog.findViewById<ProgressBar>(R.id.downloadProgress).progress =
                if (fileSize > 0) (totalBytesRead * 100 / fileSize).toInt() else 0
            dialog.findViewById<TextView>(R.id.downloadProgressText).text =
                getString(R.string.download_progress, totalBytesRead / 1024, fileSize / 1024)
        }
    }

    fun setDismissListener(listener: DialogInterface.OnClickListener) {
        mDismissListener = listener
    }

    /**
     * Closes the dialog from any thread. The call is posted to the main thread, which runs it
     * after the show() that the caller made there.
     */
    fun close() {
        mHandler.post { dismissAllowingStateLoss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext(), R.style.DialogTheme)
            .setTitle(R.string.title_download)
            .setView(R.layout.app_download_dialog)
            .setNegativeButton(R.string.button_cancel, mDismissListener)
            .create()
    }
}
