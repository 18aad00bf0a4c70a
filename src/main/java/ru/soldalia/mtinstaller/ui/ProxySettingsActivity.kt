package ru.soldalia.mtinstaller.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.toolbox.HttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import ru.soldalia.mtinstaller.R
import ru.soldalia.mtinstaller.data.ProxySettingsCache
import ru.soldalia.mtinstaller.data.model.ProxySettings
import ru.soldalia.mtinstaller.ui.interactive.notify

/**
 * Edits the proxy settings; saving applies them to the app's HTTP traffic and returns them as
 * the extra "proxy_settings".
 */
class ProxySettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_settings)

        ProxySettingsCache.instance.getSettings()?.let {
            findViewById<CheckBox>(R.id.proxyEnabled).isChecked = it.enabled
            findViewById<EditText>(R.id.proxyAddress).setText(it.address)
            findViewById<EditText>(R.id.proxyLogin).setText(it.login)
            findViewById<EditText>(R.id.proxyPassword).setText(it.password)
        }

        findViewById<Button>(R.id.proxySave).setOnClickListener { save() }
    }

    private fun save() {
        val settings = ProxySettings(
            findViewById<CheckBox>(R.id.proxyEnabled).isChecked,
            findViewById<EditText>(R.id.proxyAddress).text.toString().trim(),
            findViewById<EditText>(R.id.proxyLogin).text.toString(),
            findViewById<EditText>(R.id.proxyPassword).text.toString()
        )
        val proxy = if (settings.enabled) {
            toProxy(settings.address) ?: return notify(R.string.error_proxy_address)
        } else null

        ProxySettingsCache.instance.setSettings(settings)
        FuelManager.instance.proxy = proxy
        // Fuel's client takes the proxy when it is made, so a new one carries the new setting.
        FuelManager.instance.client = HttpClient(proxy, hook = FuelManager.instance.hook)
        setResult(RESULT_OK, Intent().putExtra("proxy_settings", settings))
        finish()
    }

    // An HTTP proxy at "host:port"; null when the address can't be read so.
    private fun toProxy(address: String): Proxy? {
        val host = address.substringBeforeLast(':', "")
        val port = address.substringAfterLast(':').toIntOrNull()
        if (host.isEmpty() || port == null || port !in 1..65535) return null
        return Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))
    }
}
