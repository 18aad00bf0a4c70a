/*
 * Checks MainActivity's launcher behaviour in Robolectric: the first screen and its log line, the
 * Full button after MT is installed, the demo link and the storage permission flow. Each test
 * begins with launch from Robot.kt, and starts are read back from the activity's shadow rather
 * than really opened.
 */
package ru.soldalia.mtinstaller

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.UlsStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun startsFromTheLauncherWithThreeButtonsAndLogs() {
        val activity = launch().get()

        assertEquals(context.getString(R.string.button_full_install), activity.findViewById<Button>(R.id.full_button).text)
        // Launching writes a start line into today's log file, which todaysLog reads from the
        // external files folder.
        assertTrue(todaysLog().contains("MT INSTALLER STARTED"))
        val screen = picture(activity.window.decorView, "main")
        // Prints where the main screenshot and the file of sent invite codes end up, for a person
        // checking the run by hand.
        println("Main screen: ${screen.absolutePath}\nSent invite codes appear in: ${UlsStandIn.sentCodes.absolutePath}")
    }

    @Test
    fun fullButtonReadsStartOnResumeOnceMtIsInstalledAndStartsIt() {
        val controller = launch()
        installMt()
        // The button label is read again on resume, so a pause and resume is needed after
        // installMt for the new text to appear.
        controller.pause().resume()
        val activity = controller.get()
        assertEquals(context.getString(R.string.button_full_start), activity.findViewById<Button>(R.id.full_button).text)

        activity.click(R.id.full_button)
        val started = shadowOf(activity).nextStartedActivity
        // Pressing Full once MT is installed starts an intent for MT's package, carrying
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(context.getString(R.string.mt_package_name), started.`package`)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun demoButtonOpensTheDemoLink() {
        val activity = launch().get()
        activity.click(R.id.demo_button)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(context.getString(R.string.demo_link), started.dataString)
    }

    /**
     * Three cases: denied with no rationale asks for the permission again straight away; denied
     * with a rationale first shows a dialog whose positive button asks again; granted starts the
     * setup.
     */
    @Test
    fun storagePermissionResultAsksAgainOrStartsTheSetup() {
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch().get().let {
            it.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(MainActivity.REQUEST_STORAGE_PERMISSION, shadowOf(it).lastRequestedPermission.requestCode)
        }

        val activity = launch().get()
        // With the rationale flag set, the denial shows an AlertDialog instead of asking again at
        // once.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission[0], true)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rationale.isShowing)
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity.REQUEST_STORAGE_PERMISSION, shadowOf(activity).lastRequestedPermission.requestCode)

        // A fresh launch has no verified employee, so granting the permission ends in a dialog
        // whose message contains "Employee data empty".
        launch().get().onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(dialogMessage().contains("Employee data empty"))
    }
}
