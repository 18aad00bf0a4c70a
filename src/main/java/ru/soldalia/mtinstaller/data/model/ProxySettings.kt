/*
 * Serializable proxy address and credentials. enabled is written out as useProxy in the config.
 */
package ru.soldalia.mtinstaller.data.model

import java.io.Serializable

data class ProxySettings(
    val enabled: Boolean,
    val address: String,
    val login: String,
    val password: String
): Serializable
