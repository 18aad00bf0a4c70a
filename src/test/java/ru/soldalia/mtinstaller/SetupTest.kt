/*
 * Runs the whole setup in Robolectric: verify an employee, download MT and its settings, write
 * stmobile.conf and hand over the install intent. Work runs on background threads, so the tests
 * poll with waitFor while idling the main looper. saveProxy goes through ProxySettingsActivity,
 * and TunnelProxy records the CONNECT targets or stalls a download. Since the proxy lives in the
 * FuelManager singleton and in ProxySettingsCache, the @After step resets both, so no proxy
 * carries over into the next test.
 */
package ru.soldalia.mtinstaller

import android.content.pm.PackageInstaller
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.toolbox.HttpClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.soldalia.mtinstaller.data.ProxySettingsCache
import ru.soldalia.mtinstaller.ui.AppDownloadDialog
import ru.soldalia.mtinstaller.ui.ProxySettingsActivity
import ru.soldalia.mtinstaller.ui.verification.VerificationViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupTest {

    /**
     * The APK that an ordinary phone is given; the test phone's APK below has the older version in
     * its name.
     */
    private val apk get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "stmobile_4.6.14.2.apk")
    private val testApk get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "stmobile_4.6.13.1.apk")
    private val config get() = File(context.getExternalFilesDir(""), "STMobile/stmobile.conf")

    @After
    fun forgetProxyAndProviderRoots() {
        // FileProvider keeps its roots in a static cache, while each test has other folders
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Puts Fuel back on a client with no proxy, built the same way ProxySettingsActivity
        // builds one, so later tests connect directly.
        FuelManager.instance.proxy = null
        FuelManager.instance.client = HttpClient(hook = FuelManager.instance.hook)
        ProxySettingsCache.instance.setSettings(null)
    }

    /**
     * The download dialog is found by its tag; it becomes null once the dialog has been dismissed.
     */
    private fun MainActivity.setupDialog() = supportFragmentManager.findFragmentByTag("setup_dialog") as AppDownloadDialog?

    private fun MainActivity.installIntent(): Intent {
        // The install intent only comes after the background download, so it has to be polled for
        // rather than read at once.
        waitFor("the install intent") { shadowOf(this).peekNextStartedActivityForResult() != null }
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_PACKAGE_INSTALL, started.requestCode)
        return started.intent
    }

    /**
     * Fills in and saves the proxy form. Only a valid address finishes the screen, and only then
     * is its result handed back to MainActivity; an invalid address leaves the screen open for the
     * caller to check.
     */
    private fun MainActivity.saveProxy(address: String): ProxySettingsActivity {
        click(R.id.proxy_settings_button)
        val started = shadowOf(this).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ProxySettingsActivity::class.java, started.intent).setup().get()
        screen.findViewById<CheckBox>(R.id.proxyEnabled).isChecked = true
        screen.findViewById<EditText>(R.id.proxyAddress).setText(address)
        screen.findViewById<EditText>(R.id.proxyLogin).setText("agent")
        screen.findViewById<EditText>(R.id.proxyPassword).setText("pass")
        screen.click(R.id.proxySave)
        if (screen.isFinishing) {
            shadowOf(this).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        return screen
    }

    @Test
    fun verifiedEmployeeGetsMtItsConfigAndTheInstallIntent() {
        val main = launch().get()
        verify(main, "9161234567")

        val install = main.installIntent()
        // The APK is shared through the app's FileProvider under the "downloads" root, with the
        // package-archive MIME type.
        assertEquals("content://ru.soldalia.mtinstaller.provider/downloads/stmobile_4.6.14.2.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        waitFor("the dialog to close") { main.setupDialog() == null }
        // The downloaded APK must have the same length as stubs/files/stmobile.apk.
        assertEquals(File("stubs/files/stmobile.apk").length(), apk.length())
        assertTrue(config.readText().contains("""\"host\" : \"dex1.example\", \"path\" : \"\", \"port\" : \"8080\""""))
        // Without a proxy, the config has no [Network] section.
        assertFalse(config.readText().contains("[Network]"))
        assertTrue(File(context.getExternalFilesDir(""), "STMobile/update/stmobile-conf-nsc.zip").isFile)
    }

    @Test
    fun failedInstallShowsTheErrorAndDeletesTheDownloads() {
        val main = launch().get()
        // verify puts a "7" in front of the digits it types, so the leading digit of the test
        // number is dropped here.
        verify(main, VerificationViewModel.TEST_PHONE_NUMBER.drop(1))
        val install = main.installIntent()
        assertTrue(testApk.isFile)

        // A STATUS_FAILURE result from the installer shows the package-manager error and deletes
        // the downloaded APK.
        shadowOf(main).receiveResult(install, PackageInstaller.STATUS_FAILURE, Intent())
        assertTrue(dialogMessage().contains(context.getString(R.string.error_package_manager)))
        assertFalse(testApk.exists())
    }

    @Test
    fun savedProxySettingsGoToTheConfigAndCarryTheTraffic() {
        TunnelProxy().use { proxy ->
            val main = launch().get()
            val saved = main.saveProxy(proxy.address)
            picture(saved.window.decorView, "proxy-settings")
            assertTrue(saved.isFinishing)
            // "no port" has no ":port" part, so saving is refused with a toast and the cache keeps
            // the earlier address.
            val reopened = main.saveProxy("no port")
            assertEquals(proxy.address, ProxySettingsCache.instance.getSettings()!!.address)
            assertEquals(context.getString(R.string.error_proxy_address), ShadowToast.getTextOfLatestToast())
            assertFalse(reopened.isFinishing)
            reopened.finish()
            // A new settings screen loads its fields from ProxySettingsCache, so it shows the
            // saved address.
            val shown = Robolectric.buildActivity(ProxySettingsActivity::class.java).setup().get()
            assertEquals(proxy.address, shown.findViewById<EditText>(R.id.proxyAddress).text.toString())

            verify(main, "9161234567")
            main.installIntent()
            waitFor("the dialog to close") { main.setupDialog() == null }
            // With a proxy saved, the config gets a [Network] section holding the proxy as escaped
            // JSON, login and password included.
            assertTrue(config.readText().contains(
                """[Network]
Proxy="{ \"useProxy\" : true, \"address\" : \"${proxy.address}\", \"login\" : \"agent\", \"password\" : \"pass\" }""""))
            // Both services were reached through the proxy as CONNECT tunnels to port 443.
            assertTrue(proxy.targets.containsAll(listOf("verification-service.example:443", "apiuls.installer.example:443")))
        }
    }

    @Test
    fun cancellingTheDialogStopsTheDownload() {
        // The proxy stops passing one answer along after 64 KiB, which is 65536 bytes, so the
        // download is caught partway with some progress showing and part of the file on disk.
        TunnelProxy(holdAfter = 64 * 1024).use { proxy ->
            val main = launch().get()
            main.saveProxy(proxy.address)
            verify(main, VerificationViewModel.TEST_PHONE_NUMBER.drop(1))
            proxy.held.await()
            waitFor("download progress") {
                main.setupDialog()?.dialog?.findViewById<ProgressBar>(R.id.downloadProgress)?.progress ?: 0 > 0
            }
            assertTrue(testApk.isFile)
            val dialog = main.setupDialog()!!.dialog as android.app.AlertDialog
            picture(dialog.window!!.decorView, "download-dialog")
            // Cancel is the dialog's only way out; the press is handled on the main looper, which
            // has to run before the stalled tunnel is released.
            dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            proxy.release.countDown()

            // After cancelling, the partial APK is deleted, the dialog is gone and no install
            // intent is started.
            waitFor("the partial download to be deleted") { !testApk.exists() }
            assertNull(main.setupDialog())
            assertNull(shadowOf(main).peekNextStartedActivityForResult())
        }
    }

    @Test
    fun unreachableDownloadHostShowsUnknownHost() {
        val main = launch().get()
        // ProxySettingsActivity keeps the proxy address unresolved, so the failure comes when
        // connecting and the error names the proxy host.
        main.saveProxy("proxy.unknown.example:3128")
        verify(main, VerificationViewModel.TEST_PHONE_NUMBER.drop(1))
        val message = dialogMessage()
        // Only the part of the message before its %s placeholder is compared, because the
        // placeholder is filled in at run time.
        assertTrue(message.contains(context.getString(R.string.error_unknown_host).substringBefore("%s")))
        assertTrue(message.contains("UnknownHostException: proxy.unknown.example"))
    }
}
