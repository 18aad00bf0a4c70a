package ru.soldalia.mtinstaller

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee
import ru.soldalia.mtinstaller.ui.verification.CodeVerificationDialog
import ru.soldalia.mtinstaller.ui.verification.VerificationActivity
import ru.soldalia.mtinstaller.ui.verification.VerificationViewModel
import stubs.UlsStandIn

val context: android.content.Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [condition] holds, while the app's background jobs go on. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what; last dialog: " +
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message })
}

/** Starts the stand-in server and the activity that the manifest's MAIN/LAUNCHER filter names. */
@Suppress("UNCHECKED_CAST")
fun launch(): ActivityController<MainActivity> {
    UlsStandIn.start()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    intent.setClassName(info.packageName, info.name)
    return Robolectric.buildActivity(Class.forName(info.name) as Class<MainActivity>, intent).setup()
}

/** The text of the app's log file of today, as setupLogging names it. */
fun todaysLog(): String =
    File(context.getExternalFilesDir(null), SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log").readText()

/** The message of the newest alert dialog, once one has shown. */
fun dialogMessage(): String {
    waitFor("an alert dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
}

/** Lets the package manager know MT with a launcher activity, as an installed MT would. */
fun installMt() {
    val mt = context.getString(R.string.mt_package_name)
    val component = ComponentName(mt, "$mt.MainActivity")
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = mt })
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Saves what [view] shows as target/screens/[name].png and returns the file. */
fun picture(view: View, name: String): File {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return File("target/screens/$name.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
}

/** Presses the keypad buttons inside [view] for each digit of [digits]. */
fun type(view: View, digits: String) {
    digits.forEach {
        view.findViewById<View>(context.resources.getIdentifier("keypad$it", "id", context.packageName)).performClick()
    }
}

/** The last invite code that the stand-in sent to [phone]. */
fun sentCode(phone: String): String =
    UlsStandIn.sentCodes.readLines().last { it.startsWith("$phone ") }.substringAfter(' ')

/** Opens VerificationActivity with the Full button, as MainActivity starts it for a result. */
fun openVerification(main: MainActivity): VerificationActivity {
    main.click(R.id.full_button)
    val started = shadowOf(main).nextStartedActivityForResult
    assertEquals(MainActivity.REQUEST_VERIFY, started.requestCode)
    return Robolectric.buildActivity(VerificationActivity::class.java, started.intent).setup().get()
}

fun VerificationActivity.requestCode(phone: String) {
    type(window.decorView, phone)
    click(R.id.requestButton)
}

fun VerificationActivity.codeDialog(): CodeVerificationDialog {
    waitFor("the code dialog") { supportFragmentManager.findFragmentByTag("code_input")?.view != null }
    return supportFragmentManager.findFragmentByTag("code_input") as CodeVerificationDialog
}

fun VerificationActivity.confirm(code: String) {
    val dialog = codeDialog().requireView()
    type(dialog, code)
    assertTrue(dialog.findViewById<Button>(R.id.confirmButton).isEnabled)
    dialog.findViewById<Button>(R.id.confirmButton).performClick()
}

fun VerificationActivity.employee(): VerifiedEmployee {
    waitFor("the verified employee") { isFinishing }
    assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
    return shadowOf(this).resultIntent.getSerializableExtra("verified_employee") as VerifiedEmployee
}

/** Verifies [phone] (the test phone too) with the code sent to it, and hands the result to [main]. */
fun verify(main: MainActivity, phone: String) {
    val verification = openVerification(main)
    verification.requestCode(phone)
    verification.codeDialog()
    val number = "7$phone"
    verification.confirm(if (number == VerificationViewModel.TEST_PHONE_NUMBER) VerificationViewModel.TEST_VERIFICATION_CODE else sentCode(number))
    verification.employee()
    shadowOf(main).receiveResult(verification.intent, Activity.RESULT_OK, shadowOf(verification).resultIntent)
}
