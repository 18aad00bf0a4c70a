package ru.soldalia.mtinstaller

import android.content.Intent
import android.os.Environment
import android.widget.Button
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.UlsStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun startsFromTheLauncherWithThreeButtonsAndLogs() {
        val activity = launch().get()

        assertEquals(context.getString(R.string.button_full_install), activity.findViewById<Button>(R.id.full_button).text)
        val log = File(activity.getExternalFilesDir(null), SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log")
        assertTrue(log.readText().contains("MT INSTALLER STARTED"))
        val screen = picture(activity.window.decorView, "main")
        println("Main screen: ${screen.absolutePath}\nSent invite codes appear in: ${UlsStandIn.sentCodes.absolutePath}")
    }
}
