/*
 * Home screen that opens the MT app when it can be launched, and otherwise runs a verify,
 * download, install and configure sequence for it. The full button starts VerificationActivity for
 * a result, and the VerifiedEmployee it returns is kept in mEmployee before showSetupDialog starts
 * setupPackage. setupPackage runs two concurrent child coroutines: one builds and launches the
 * package install intent, and the other writes configuration using mProxySettings. Proxy settings
 * therefore take effect only if chosen before setup starts. The dialog and the setup job are tied
 * together: dismissing the dialog cancels the job, and the job's completion closes the dialog.
 */
package ru.soldalia.mtinstaller

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.kittinunf.result.Result
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mu.KotlinLogging
import ru.soldalia.mtinstaller.data.AppInstall
import ru.soldalia.mtinstaller.data.model.ProxySettings
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee
import ru.soldalia.mtinstaller.ui.AppDownloadDialog
import ru.soldalia.mtinstaller.ui.ProxySettingsActivity
import ru.soldalia.mtinstaller.ui.interactive.error
import ru.soldalia.mtinstaller.ui.verification.VerificationActivity
import ru.soldalia.mtinstaller.utils.setupLogging
import ru.soldalia.mtinstaller.utils.setupOldPermissionsRequest

class MainActivity : AppCompatActivity() {

    /**
     * Set only when a REQUEST_VERIFY result arrives with RESULT_OK; setupPackage reports a
     * verification error while it is still null.
     */
    private var mEmployee: VerifiedEmployee? = null
    val mLogger = KotlinLogging.logger("MainActivity")

    /**
     * Filled from the PROXY_SETTINGS result and passed as is, possibly null, to the config-file
     * step.
     */
    var mProxySettings: ProxySettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the first mLogger call, so the startup line is written through the
        // configured logging.
        setupLogging(getExternalFilesDir(null))

        mLogger.info { "----- MT INSTALLER STARTED -----\n" }

        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.full_button).text = getFullText()
        findViewById<Button>(R.id.full_button).setOnClickListener {
            mLogger.info { "Full button pressed" }
            startFullIntent()
        }
        findViewById<Button>(R.id.demo_button).setOnClickListener {
            mLogger.info { "Demo button pressed" }
            startDemoIntent()
        }
        findViewById<Button>(R.id.proxy_settings_button).setOnClickListener {
            mLogger.info { "Proxy settings button pressed" }
            startProxySettingsIntent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogger.info { "----- MT INSTALLER EXITED  -----\n" }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because MT may have been installed or removed while this
        // screen was hidden, for example after returning from the system installer.
        findViewById<Button>(R.id.full_button).text = getFullText()
    }

    private fun isPackageInstalled(): Boolean {
        // A package counts as installed only if it has a launch intent, so a package installed
        // without a launcher activity reads as missing.
        return (packageManager.getLaunchIntentForPackage(getString(R.string.mt_package_name)) != null)
    }

    private fun getFullText(): String = if (isPackageInstalled())
        getString(R.string.button_full_start)
    else
        getString(R.string.button_full_install)

    private fun startDemoIntent() {
        val demoLink = getString(R.string.demo_link)
        val uri = Uri.parse(demoLink)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun startFullIntent() {
        // start apk if we already have it on the device
        // or start VerificationActivity flow for downloading and install process
        val mtIntent = packageManager.getLaunchIntentForPackage(getString(R.string.mt_package_name))
        if (mtIntent != null) {
            // Opens MT in its own task instead of stacking it on this activity's task.
            mtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mtIntent)
        } else {
            val intent = Intent(this, VerificationActivity::class.java)
            startActivityForResult(intent, REQUEST_VERIFY)
        }
    }

    private fun startProxySettingsIntent() {
        val intent = Intent(this, ProxySettingsActivity::class.java)
        startActivityForResult(intent, PROXY_SETTINGS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mLogger.info { "onActivityResult($requestCode, $resultCode, $data)" }

        // On install failure the downloads folder is wiped, so a retry does not reuse files from
        // the failed attempt.
        if (requestCode == REQUEST_PACKAGE_INSTALL && resultCode == PackageInstaller.STATUS_FAILURE
            && data != null
        ) {
            mLogger.info { "Install error received from package manager: ${data.extras?.get(Intent.EXTRA_INSTALL_RESULT)}" }
            this.error(R.string.error_package_manager)
            this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.deleteRecursively()
            return
        } else if (requestCode == PROXY_SETTINGS && resultCode == RESULT_OK) {
            try {
                // A null data or a wrong extra type lands in the catch, which only logs it; the
                // earlier proxy settings, if any, stay in use.
                mProxySettings = data!!.getSerializableExtra("proxy_settings") as ProxySettings
            } catch (error: Throwable) {
                mLogger.error(error) { "CRITICAL - Could not process ProxySettingsActivity return value: $data" }
            }
            return
        } else if (requestCode != REQUEST_VERIFY || resultCode != RESULT_OK) {
            return
        }

        try {
            this.mEmployee = data!!.getSerializableExtra("verified_employee")
                    as VerifiedEmployee
        } catch (error: Throwable) {
            mLogger.error(error) { "CRITICAL - Could not process VerificationActivity return value: $data" }
            this.error(R.string.error_verification_process, error)
            return
        }

        showSetupDialog()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mLogger.info {
            "onPermissionsResult($requestCode, [${permissions.joinToString(", ")}], [${
                grantResults.joinToString(", ")
            }])"
        }

        // An empty grantResults, as when the request is interrupted, is ignored.
        if (requestCode != REQUEST_STORAGE_PERMISSION || grantResults.isEmpty()) {
            return
        } else if (grantResults.first() != PackageManager.PERMISSION_GRANTED) {
            // user did not grant the needed permission, fall back to the old permissions request
            setupOldPermissionsRequest(this)
            return
        }

        showSetupDialog()
    }

    private fun showSetupDialog() {
        val dialog = AppDownloadDialog()
        val job = this.setupPackage(dialog.onProgress)
        // Runs on success, cancellation or failure; cancellation and success are not reported
        // because cancellation comes from dismissal or from a child that already showed its own
        // error.
        job.invokeOnCompletion {
            when (it) {
                is CancellationException, null -> {}
                else -> {
                    mLogger.error(it) { "CRITICAL - Setup job threw" }
                    this.error(R.string.error_package_setup, it)
                }
            }

            // The dialog is closed in every outcome, including the early return for missing
            // employee data.
            dialog.close()
        }
        // Dismissing cancels the parent job and with it both children.
        dialog.setDismissListener { _, _ ->
            job.cancel()
        }
        dialog.show(supportFragmentManager, "setup_dialog")
    }

    /**
     * Tied to lifecycleScope, so the setup is cancelled when the activity is destroyed; the
     * returned job completes only after both children finish.
     */
    private fun setupPackage(progressCallback: ((Long, Long, Long) -> Unit)? = null): Job = lifecycleScope.launch(Dispatchers.IO) {
        if (mEmployee == null) {
            val error = NullPointerException("Employee data empty")
            mLogger.error(error) { "CRITICAL - Employee data empty" }
            this@MainActivity.error(R.string.error_verification_process, error)
            return@launch
        }
        // Copied into a local value so both children use the same employee.
        val employee = mEmployee!!
        // a failure in either child cancels the whole setup
        val parentJob = this

        // Download and install child; it runs alongside the configuration child below.
        this.launch(Dispatchers.IO) {
            try {
                val installIntent = AppInstall
                    .setupPackage(
                        employee.appSource,
                        employee.appVersion,
                        this@MainActivity,
                        progressCallback
                    )

                // On success the installer's answer comes back in onActivityResult under
                // REQUEST_PACKAGE_INSTALL.
                when (installIntent) {
                    is Result.Failure -> throw installIntent.error
                    is Result.Success -> startActivityForResult(
                        installIntent.value,
                        REQUEST_PACKAGE_INSTALL
                    )
                }
            } catch (error: Exception) {
                // A CancellationException here means the sibling failed or the dialog was
                // dismissed, so no second error is shown.
                when (error) {
                    is CancellationException -> return@launch
                    else -> {
                        // Cancelling the parent also stops the configuration child, whose
                        // resulting cancellation it swallows silently.
                        if (parentJob.isActive) parentJob.cancel()
                        mLogger.error(error) { "Install failed due to error: " }
                        // Network-level failures, an unknown host or an SSL error, get a dedicated
                        // message; anything else gets the generic setup error.
                        this@MainActivity.error(when(error) {
                            is UnknownHostException, is SSLException -> R.string.error_unknown_host
                            else -> R.string.error_package_setup
                        }, error)
                    }
                }
            }
        }

        this.launch(Dispatchers.IO) {
            try {
                AppInstall.createConfigFile(applicationContext, employee, mProxySettings)

                // Checked between steps so a cancellation during config-file creation skips
                // addNsfConfig.
                if (!this.isActive) return@launch

                AppInstall.addNsfConfig(this@MainActivity, employee.nsfSource)
            } catch (error: Exception) {
                when (error) {
                    is CancellationException -> return@launch
                    else -> {
                        // Mirrors the install child: the first failure cancels the whole setup and
                        // reports once.
                        if (parentJob.isActive) parentJob.cancel()
                        mLogger.error(error) { "Could not configure MT" }
                        this@MainActivity.error(R.string.error_package_setup, error)
                    }
                }
            }
        }
    }

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell apart which
     * request a callback answers.
     */
    companion object Constants {
        const val REQUEST_VERIFY = 101
        const val REQUEST_STORAGE_PERMISSION = 102
        const val REQUEST_PACKAGE_INSTALL = 103
        const val PROXY_SETTINGS = 104
    }
}
