/*
 * Gets storage access from the user, either all-files access through the system settings screen on
 * Android 11 and later, or the WRITE_EXTERNAL_STORAGE runtime permission. Each path may first show
 * an explanatory dialog. The answer arrives later, after the settings screen closes or in the
 * activity's permission callback, so access must be checked again then.
 */
package ru.soldalia.mtinstaller.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ru.soldalia.mtinstaller.MainActivity
import ru.soldalia.mtinstaller.R

/**
 * Returns true if access is already granted or the device is below Android 11. False means a
 * dialog is now showing.
 */
fun setupAccessPermissionForAllFiles(activity: Activity): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (!Environment.isExternalStorageManager()) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.title_permission_request)
                .setMessage(R.string.notify_all_files_permission)
                .setPositiveButton(R.string.button_continue) { dialog: DialogInterface?, which: Int ->
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    // A package URI opens this app's own settings page rather than the list of all
                    // apps.
                    val uri = Uri.fromParts("package", activity.applicationContext.packageName, null)
                    intent.data = uri
                    ContextCompat.startActivity(activity, intent, null)
                }
                .setNegativeButton(R.string.button_quit, null)
                .show()

            return false
        }
    }

    return true
}

fun setupOldPermissionsRequest(activity: Activity) {
    // Android gives true here only after an earlier denial without "don't ask again", so first
    // requests go straight to the system prompt.
    if (ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    ) {
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(R.string.title_permission_request)
            .setMessage(R.string.notify_storage_permission)
            .setPositiveButton(R.string.button_continue) { dialog, which -> requestStoragePermissions(activity) }
            .setNegativeButton(R.string.button_quit) { dialog, which -> activity.finishAffinity() }
            .show()
    } else {
        requestStoragePermissions(activity)
    }
}

private fun requestStoragePermissions(activity: Activity) {
    // The answer arrives in the activity's onRequestPermissionsResult under this request code.
    ActivityCompat.requestPermissions(
        activity, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ), MainActivity.REQUEST_STORAGE_PERMISSION
    )
}
