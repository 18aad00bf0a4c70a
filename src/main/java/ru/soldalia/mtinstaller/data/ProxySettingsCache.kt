/*
 * Keeps one nullable ProxySettings in memory, shared through the companion instance. Null means
 * nothing has been set, or the settings were cleared.
 */
package ru.soldalia.mtinstaller.data

import ru.soldalia.mtinstaller.data.model.ProxySettings

class ProxySettingsCache {

    private var settings : ProxySettings? = null

    companion object {
        val instance = ProxySettingsCache()
    }

    fun getSettings (): ProxySettings? {
        return settings
    }

    fun setSettings (settings: ProxySettings?) {
        this.settings = settings;
    }
}
