/*
 * Checks the interactive helpers in Robolectric: error dialogs, the all-files access prompt and
 * the logging context. Each test launches MainActivity through the launcher intent, then drives
 * dialogs by pressing their buttons and idling the main looper so the posted work runs before the
 * assertions. Screenshots of the error and support dialogs are saved on the way.
 */
package ru.soldalia.mtinstaller

import android.app.AlertDialog
import android.app.AppOpsManager
import android.os.Looper
import android.provider.Settings
import java.io.IOException
import mu.withLoggingContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.slf4j.MDC
import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.ui.interactive.error
import ru.soldalia.mtinstaller.utils.setupAccessPermissionForAllFiles

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InteractiveTest {

    @Test
    fun errorDialogsShowTheCodeHideTheHostAndOfferSupport() {
        val activity = launch().get()
        activity.error(VerificationError(IOException(), VerificationError.Type.NoLicense))
        // A NoLicense verification error shows its code 20004, a blank line, then the no-license
        // text.
        assertTrue(dialogMessage().contains("20004\n\n" + context.getString(R.string.error_no_license)))

        activity.error(R.string.error_package_setup, IOException("no route to API.Installer-Vendor.example"))
        // The exception message is shortened in the dialog: "no route to
        // API.Installer-Vendor.example" has to end as "no route to API....", keeping only the
        // first label of the host.
        assertTrue(dialogMessage().endsWith("IOException: no route to API...."))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        picture(dialog.window!!.decorView, "error-dialog")
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The support dialog opens through posted work, so the looper has to run before the newest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val support = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(context.getString(R.string.title_contact_support), support.title)
        picture(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "contact-support")
    }

    @Test
    fun allFilesAccessIsAskedForAndContinueOpensThisAppsSettingsPage() {
        val activity = launch().get()
        ShadowEnvironment.addExternalDir("emulated")
        fun allFilesAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)
        // MODE_IGNORED means access is not granted: the check returns false and shows a dialog
        // whose positive button leads to this package's all-files access settings page.
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        assertFalse(setupAccessPermissionForAllFiles(activity))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        assertEquals("package:ru.soldalia.mtinstaller", started.dataString)

        // Once the mode is MODE_ALLOWED the same check returns true.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        assertTrue(setupAccessPermissionForAllFiles(activity))
    }

    @Test
    fun loggingContextHoldsItsKeysOnlyWhileTheBodyRuns() {
        // Both keys are visible in MDC while the body runs and are removed as soon as it returns.
        assertEquals("1 2", withLoggingContext("a" to "1", "b" to "2") { MDC.get("a") + " " + MDC.get("b") })
        assertNull(MDC.get("a"))
        assertEquals("3", withLoggingContext("c" to "3") { MDC.get("c") })
        assertNull(MDC.get("c"))
        // The key is removed even when the body throws; runCatching only swallows the exception
        // here.
        runCatching { withLoggingContext(mapOf("d" to "4")) { throw IOException() } }
        assertNull(MDC.get("d"))
    }
}
