/*
 * Downloads files over HTTPS, turns a downloaded APK into an Android install intent, and writes an
 * INI-style config for the installed app from a verified employee and optional proxy settings.
 * setupPackage drives the main path: it downloads into the app's external Downloads directory
 * through downloadFile, then passes the file to getInstallIntent. downloadFile takes the proxy
 * from Fuel's shared FuelManager and reuses a file whose length matches the server's content
 * length. It also checks coroutine cancellation between buffer reads. createConfigFile wipes and
 * recreates the STMobile folder, and addNsfConfig needs STMobile/update to be absent, so
 * createConfigFile has to run first.
 */
package ru.soldalia.mtinstaller.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import mu.KotlinLogging
import ru.soldalia.mtinstaller.data.model.ProxySettings
import ru.soldalia.mtinstaller.data.model.ULSSettings
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee

/**
 * Holds no state besides the logger.
 */
object AppInstall {
    private val mLogger = KotlinLogging.logger("AppInstall")
    /**
     * Downloads [url] into a file named [name] inside [target]
     * @param target permission in here should be available
     */
    suspend fun downloadFile(target: File, url: URL, name: String, progressCallback: ((fileSize:Long, totalBytesRead:Long,copied:Long)->Unit)? = null):
            Result<File, Exception> = coroutineScope {
        // Built outside the try so that both catch blocks can delete it.
        val outputFile = File(target, name)
        return@coroutineScope try {
            val proxy  = FuelManager.instance.proxy
            // The cast to HttpsURLConnection throws for a plain http URL, and the catch below
            // turns that into a failed Result.
            val conn = if ( proxy != null) {
                url.openConnection(proxy) as HttpsURLConnection
            } else {
                url.openConnection() as HttpsURLConnection
            }
            conn.doInput = true
            conn.connect()

            // Any status other than 200 becomes an IOException that is caught below, so the target
            // file is deleted even if an earlier download had completed it.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException(conn.responseMessage)
            }
            mLogger.info{"File "+outputFile.name+" download size: "+conn.contentLength}
            // contentLength is -1 when the server sends no length, so then the file never matches.
            // For example, a 5,000,000-byte file on disk with a content length of 5,000,000 is
            // returned without reading the body.
            if ( outputFile.exists() and (outputFile.length()==conn.contentLength.toLong()) ){
                mLogger.info("File "+outputFile.name+" already exists, using it instead of downloading...")
                conn.disconnect()
            } else {
                // Deleting and recreating the file means writing always starts from an empty file,
                // never from a partial one.
                outputFile.delete()
                outputFile.createNewFile()
                FileOutputStream(outputFile).use {fout ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var totalBytesRead: Long = 0
                    // read returns -1 at end of stream, which ends the loop.
                    var bytesRead = conn.inputStream.read(buffer)
                    while (bytesRead >= 0) {
                        // Cancellation is checked once per chunk. The partial file is removed, and
                        // a Result.error wrapping CancellationException is returned instead of
                        // being thrown.
                        if (!isActive) {
                            mLogger.info{"File "+outputFile.name+" download canceled"}
                            conn.inputStream.close()
                            conn.disconnect()
                            outputFile.delete()
                            return@coroutineScope Result.error(CancellationException())
                        }
                        fout.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        // fileSize is the reported content length, or -1 if it is unknown.
                        // totalBytesRead and copied both get the same running total, for example
                        // 24,576 after three full 8,192-byte reads.
                        progressCallback?.invoke(conn.contentLength.toLong(),totalBytesRead,totalBytesRead)
                        bytesRead = conn.inputStream.read(buffer)
                    }
                }
                conn.disconnect()
            }
            Result.success(outputFile)
        } catch (ex: Exception) {
            outputFile.delete()
            Result.error(ex)
        } catch (ex: Throwable) {
            outputFile.delete()
            Result.error(Exception(ex))
        }
    }

    /**
     * Builds the [Auth] and [Exchange] sections. Each server is a JSON object with escaped quotes
     * because it is embedded in a quoted INI value.
     */
    private fun employeeToConfig(verifiedEmployee: VerifiedEmployee):String{
        // Mobicom ignores exchangeServer and always uses one fixed host.
        val servers = if (verifiedEmployee.exchangeType == ULSSettings.ExchangeType.Mobicom) {
            listOf("{ \\\"host\\\" : \\\"exchange-host.example\\\", \\\"path\\\" : \\\"/mt\\\", \\\"port\\\" : \\\"80\\\", \\\"scheme\\\" : \\\"http\\\" }")
        } else {
            verifiedEmployee.exchangeServer.map {
                // A single-line entry without a scheme gets the type's scheme in front. For
                // example, "srv.example:8080/x" with DEXS becomes host srv.example, path /x, port
                // 8080 and scheme https. With no port in the entry, url.port is -1 and is written
                // as -1.
                val url = URL(
                    if (it.matches(Regex("[A-z]\\w+://.*")))
                        it
                    else
                        it.prependIndent("${verifiedEmployee.exchangeType.scheme}://"))
                "{ \\\"host\\\" : \\\"${url.host}\\\", \\\"path\\\" : \\\"${url.path}\\\", \\\"port\\\" : \\\"${url.port}\\\", \\\"scheme\\\" : \\\"${url.protocol}\\\" }"
            }
        }
        // The first server becomes host and the rest go to additinalHosts. subtract returns a set,
        // so duplicates of the first entry and repeated entries appear at most once. An empty
        // server list makes first() throw NoSuchElementException.
        return """[Auth]
jwt=@ByteArray(${verifiedEmployee.authToken})

[Exchange]
current_profile=default
profiles="[ { \"additinalHosts\" : [ ${servers.subtract(listOf(servers.first())).joinToString(", ")} ], \"autoEnabled\" : false, \"autoInterval\" : 30, \"connType\" : \"conn_${verifiedEmployee.exchangeType.code}\", \"host\" : ${servers.first()}, \"jwt\" : \"${verifiedEmployee.authToken}\", \"login\" : \"${verifiedEmployee.login}\", \"name\" : \"default\", \"password\" : \"${verifiedEmployee.password}\", \"title\" : \"${(verifiedEmployee.title ?: "Settings from ST ULS").let{ String(it.toByteArray(Charsets.UTF_8)) }}\" } ]"
"""
    }

    /**
     * Appended after the [Exchange] section as its own [Network] section.
     */
    private fun proxySettingsToConfig(proxySettings: ProxySettings):String{
        return """[Network]
Proxy="{ \"useProxy\" : ${proxySettings.enabled}, \"address\" : \"${proxySettings.address}\", \"login\" : \"${proxySettings.login}\", \"password\" : \"${proxySettings.password}\" }"
"""
    }

    fun createConfigFile(context:Context, verifiedEmployee: VerifiedEmployee, proxySettings: ProxySettings?) {
        val content = employeeToConfig(verifiedEmployee).let {
            if ( proxySettings != null ) {
                it + proxySettingsToConfig(proxySettings)
            } else
                it
        }
        // The contents hold credentials and the token, so they are not logged
        mLogger.info{"Config contents created"}

        val directory = File(context.getExternalFilesDir(""), "/STMobile")
        // Removes the whole folder, including any STMobile/update archive that addNsfConfig
        // downloaded earlier.
        if (directory.exists()) {
            mLogger.info { "Directory ${directory} already exists. Deleting..." }
            if (directory.deleteRecursively() == false) {
                throw IOException("Could not delete directory $directory")
            }
        }
        mLogger.info { "Creating directory ${directory}..." }
        // mkdir creates only the last level, which works here because the parent is the external
        // files directory.
        if (directory.mkdir() == false) {
            throw IOException("Could not create directory $directory")
        }
        val fileName = "stmobile.conf"
        val configFile = File(directory,fileName)
        mLogger.info { "Writing config file ${configFile}..." }
        configFile.writeText(content)
        mLogger.info { "Config file ${configFile} written" }
    }

    /**
     * Always uses the FileProvider branch because isSDKGreaterThanN returns true. The authority
     * string must match a provider declared for the app.
     */
    fun getInstallIntent(context:Context, localFile: File): Intent {
        val data: Uri

        if (isSDKGreaterThanN()) {
            data = FileProvider.getUriForFile(context, "ru.soldalia.mtinstaller.provider", localFile)
        } else {
            data = Uri.fromFile(localFile)
        }
        return buildInstallIntent(data).let {
            mLogger.info{"Install intent ready " + it}
            it
        }
    }

    private fun buildInstallIntent(uri: Uri): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    suspend fun addNsfConfig(context: Context, source: String?) {
        // A null source means there is no extra archive, and the method returns without touching
        // the disk.
        if ( source == null )
            return
        val url = URL(source)
        val directory = File(context.getExternalFilesDir(""), "/STMobile/update")

        mLogger.info { "Creating directory ${directory}..." }
        // mkdirs returns false when the folder already exists, so this only succeeds if
        // STMobile/update is absent, for example right after createConfigFile has cleared
        // STMobile.
        if (directory.mkdirs() == false) {
            throw IOException("Could not create directory $directory")
        }
        val fileName = "stmobile-conf-nsc.zip"
        mLogger.info{"Downloading configuration file to "+ directory+"/"+fileName+"..."}
        when (val result = downloadFile(directory, url, fileName)) {
            is Result.Failure -> {
                mLogger.error(result.error, { "NSF Config download failed due to error: " })
                // The download's own error is only logged, and callers receive this IOException
                // instead.
                throw IOException("Could not create directory $directory")
            }
            is Result.Success -> {
                mLogger.info{"NSF Config downloaded to "+ directory+"/"+fileName}
            }
        }
    }

    suspend fun setupPackage(link: String, version:String, context: Context, progressCallback: ((fileSize:Long, totalBytesRead:Long,copied:Long)->Unit)? = null):
            Result<Intent,Exception> = coroutineScope {
        val url = URL(link)
        mLogger.info{"Downloading file from: "+link}
        // The !! throws if external storage is unavailable.
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Naming the file by version lets a repeat run for the same version reuse the file through
        // downloadFile's length check.
        val fileName = "stmobile_${version}.apk"
        when (val result = downloadFile(directory, url, fileName, progressCallback)){
            is Result.Failure -> {
                mLogger.error(result.error, { "File download failed due to error: " })
                // Failures are thrown rather than returned, including the CancellationException
                // that downloadFile reports on cancellation.
                throw result.error
            }
            is Result.Success -> {
                val apkFile = result.value
                // Cancellation is checked again, because the download may have finished just as
                // the scope was cancelled.
                if (!isActive) {
                    return@coroutineScope Result.error(CancellationException())
                }
                getInstallIntent(context, apkFile).let {
                    return@coroutineScope Result.success(it)
                }
            }
        }
    }

    private fun isSDKGreaterThanN(): Boolean = true
}
