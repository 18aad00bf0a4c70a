/*
 * Serializable result of verification: the APK source and version, an optional NSF archive source,
 * and the token, servers and credentials written into the app config.
 */
package ru.soldalia.mtinstaller.data.model

import java.io.Serializable

data class VerifiedEmployee(
    val appSource: String,
    val appVersion: String,
    val nsfSource: String? = null,
    val authToken: String,
    val exchangeServer: List<String>,
    val exchangeType: ULSSettings.ExchangeType,
    val login: String,
    val password: String,
    var title: String? = null
) : Serializable
