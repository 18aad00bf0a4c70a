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
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
    fail("Timed out waiting for $what")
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
