/*
 * Runs the verification flow against a remote service over HTTP with Fuel's blocking calls. A
 * phone number is sent to get an invite code. verify then exchanges that code for an auth token
 * read from a response header. It tries each OS code derived from the device ABIs until one yields
 * update info, then fetches the employee settings and merges both into a VerifiedEmployee. Every
 * step returns a Result, and the first failure ends verify early. The token is reused as the
 * Authorization header on both later requests.
 */
package ru.soldalia.mtinstaller.data

import android.os.Build

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

import mu.KotlinLogging

import org.json.JSONException
import org.json.JSONObject

import ru.soldalia.mtinstaller.data.model.ULSSettings
import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee
import ru.soldalia.mtinstaller.utils.optNullString

/**
 * Класс для запросов к сервису проверки приглашений
 */
class VerificationDataSource {

    /**
     * Base address that every request path below is appended to.
     */
    private val ulsRequest = "https://verification-service.example"

    /**
     * Данные о загрузке приложения
     */
    data class UpdateInfo(val appSource: String, val appVersion: String, val nsfSource: String? = null)

    /**
     * Запрос кода подтверждения
     *
     * Делается запрос на отправление кода подтверждения на переданный номер телефона
     * @param number Номер телефона
     * @return Отправлен ли код
     */
    fun requestCode(number: String): Result<Boolean, VerificationError> {
        mLogger.info { "Requesting confirmation code to $number..." }
        /**
         * The number is used exactly as passed, as the last path segment.
         */
        val requestUrl = "$ulsRequest/settings/mt/invitecode/$number"

        /**
         * response() without a handler runs the request synchronously, so the caller's thread
         * waits here; the triple is destructured so the request and response can be logged.
         */
        val (request: Request, response: Response, result: Result<ByteArray, FuelError>) =
            requestUrl.httpGet()
                .response()

        return when (result) {
            is Result.Failure -> {
                mLogger.error {
                    "Code request failed\n" +
                            "$request\n" +
                            "$response\n" +
                            "$result\n"
                }
                // Only the Fuel error is kept; it is translated into the module's own error type.
                Result.error(VerificationError.fromFuelError(result.error))
            }
            is Result.Success -> {
                mLogger.info {
                    "Code request success\n" +
                            "$request\n" +
                            "$response\n" +
                            "$result\n"
                }
                // The response body is ignored, so any successful result yields true and false is
                // never returned.
                Result.success(true)
            }
        }
    }

    /**
     * Проверка кода
     *
     * Запрос на проверку введённого кода подтверждения
     * @param inviteCode Код подтверждения
     * @return Данные сотрудника
     */
    fun verify(inviteCode: String): Result<VerifiedEmployee, VerificationError> {
        mLogger.info { "Verifying code: $inviteCode..." }
        // The token must be obtained first because both later requests send it; without it verify
        // returns the confirm error immediately.
        val authToken = when (val tokenResult = confirmCode(inviteCode)) {
            is Result.Success -> {
                mLogger.info { "Auth token acquired" }
                tokenResult.value
            }
            is Result.Failure -> {
                mLogger.error { "Could not acquire auth token" }
                return Result.error(tokenResult.error)
            }
        }

        // Коды ОС перебираются до первого успешного ответа
        var updateRequestResult: Result<UpdateInfo, VerificationError> =
            Result.error(VerificationError(UpdateError(), VerificationError.Type.NoAvailableUpdate))
        // The initial NoAvailableUpdate error survives only if osCodeList is empty; otherwise the
        // last code's failure wins. For example, with codes [A, B], if A has no update and B hits
        // a network error, verify returns the network error.
        for (osCode in osCodeList) {
            mLogger.info { "Requesting update info for OS_CODE: $osCode..." }
            updateRequestResult = requestUpdateInfo(authToken, osCode)
            if (updateRequestResult is Result.Success) {
                break
            }
        }

        // Copying into a local val lets the when smart-cast the var's value.
        val updateInfo = when (val updateResult = updateRequestResult) {
            is Result.Success -> {
                mLogger.info { "Acquired application download link: ${updateResult.value}" }
                updateResult.value
            }
            is Result.Failure -> {
                mLogger.error { "Could not acquire application download link" }
                return Result.error(updateResult.error)
            }
        }

        mLogger.info { "Requesting employee settings..." }
        // Settings are requested only after update info succeeded; a settings failure discards the
        // update info already obtained.
        return when (val settingsResult = requestSettings(authToken)) {
            is Result.Success -> {
                val settings = settingsResult.value
                mLogger.info { "Employee settings acquired: $settings" }
                Result.success(
                    VerifiedEmployee(
                        updateInfo.appSource,
                        updateInfo.appVersion,
                        updateInfo.nsfSource,
                        authToken,
                        settings.exchangeServers,
                        settings.exchangeType,
                        settings.login,
                        settings.password
                    )
                )
            }
            is Result.Failure -> {
                mLogger.error { "Could not acquire employee settings" }
                Result.error(settingsResult.error)
            }
        }
    }

    /**
     * Получение списка кодов операционных систем, подходящих устройству
     *
     * Коды берутся из списка ABIs. Для каждого ABI проверяется подходит ли он
     * к какой-нибудь операционной системе с помощью доступных [ULSSettings.OS]
     */
    private val osCodeList by lazy {
        // SUPPORTED_ABIS is in the device's preference order, and mapNotNull keeps that order
        // while dropping ABIs with no matching OS entry. The preferred ABI's code is therefore
        // tried first. The lazy block runs once, on the first verify.
        Build.SUPPORTED_ABIS
            .mapNotNull { abi -> ULSSettings.OS.values().find { it.abi == abi }?.code }
            .also {
                mLogger.info {
                    "Supported ABIs are: ${Build.SUPPORTED_ABIS.joinToString(", ")}. " +
                            "Available OS codes: $it"
                }
            }
    }
    /**
     * Запрос подтверждения кода
     *
     * Делается запрос на сервис ULS для подтверждения введённого кода подтверждения
     * @param inviteCode Код подтверждения
     * @return Результат операции
     */
    private fun confirmCode(inviteCode: String): Result<String, VerificationError> {
        val requestUrl = "$ulsRequest/settings/mt/invitecode/confirm"

        // The invite code is inserted without quotes, so the body is valid JSON only when the code
        // is a bare JSON value such as digits.
        val (request: Request, response: Response, result: Result<ByteArray, FuelError>) =
            requestUrl.httpPost()
                .jsonBody("{\"InviteCode\": $inviteCode}")
                .response()


        return when (result) {
            is Result.Failure -> {
                mLogger.error {
                    "\n" +
                            "$request\n" +
                            "$response\n" +
                            "$result\n"
                }
                Result.error(VerificationError.fromFuelError(result.error))
            }
            is Result.Success -> {
                mLogger.info {
                    "\n" +
                            "$request\n" +
                            "<-- ${response.statusCode} ${response.url}\n" +
                            "$result\n"
                }
                // The token is the first Authorization header of the reply; a successful reply
                // without that header is reported as InvalidResponse.
                response.headers["Authorization"].firstOrNull()?.let {
                    Result.success(it)
                } ?: Result.error(VerificationError(UpdateError(), VerificationError.Type.InvalidResponse))
            }
        }
    }

    /**
     * Запрос информации об обновлении
     *
     * Запрос на сервер для получения ссылки для загрузки обновления
     * @param authToken Токен авторизации
     * @return Данные для загрузки
     */
    private fun requestUpdateInfo(authToken: String, os: Int): Result<UpdateInfo, VerificationError> {
        val requestUrl = "$ulsRequest/update/mt/v2/updateinfo"

        // The body is built by hand; the OS code is its only variable part, and the token is sent
        // unchanged as the Authorization header.
        val (request: Request, response: Response, result: Result<ByteArray, FuelError>) =
            requestUrl.httpPost()
                .jsonBody("{ version: \"\", ncs: 0, rollback: 0, \"os\": $os }")
                .appendHeader("Authorization" to authToken)
                .response()

        return when (result) {
            is Result.Failure -> {
                mLogger.error {
                    "\n" +
                            "--> ${request.method} ${request.url}\n" +
                            "$response\n" +
                            "$result\n"
                }
                Result.error(VerificationError.fromFuelError(result.error))
            }
            is Result.Success -> {
                mLogger.info {
                    "\n" +
                            "--> ${request.method} ${request.url}\n" +
                            "$response\n" +
                            "$result\n"
                }

                // The body is decoded to a string here, and parsing is left to processUpdateInfo.
                processUpdateInfo(response.body().asString("application/json"))
            }
        }
    }

    /**
     * Обработка ответа ULS сервиса с информацией об обновлении
     * @param jsonString Строка с ответом сервера
     * @return Данные об обновлении или ошибка
     */
    private fun processUpdateInfo(jsonString: String): Result<UpdateInfo, VerificationError> {
        // A body that is not a JSON object at all counts as an invalid response.
        val jsonObject = try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            return Result.error(VerificationError(e, VerificationError.Type.InvalidResponse))
        }

        return try {
            // If "platform", "url" or "version" is missing, getJSONObject or getString throws
            // JSONException. That maps to NoAvailableUpdate below, so verify goes on to the next
            // OS code.
            val appSource = jsonObject.getJSONObject("platform").getString("url")
            val version = jsonObject.getJSONObject("platform").getString("version")
            // nsf is optional: a missing nsf object gives null, while an nsf object without url
            // gives org.json's empty-string default.
            val nsfSource = jsonObject.optJSONObject("nsf")?.optString("url")

            Result.success(UpdateInfo(appSource, version, nsfSource))
        } catch (e: Exception) {
            // Only JSONException means "no update"; any other exception is treated as a malformed
            // reply.
            val errorType = if (e is JSONException) {
                VerificationError.Type.NoAvailableUpdate
            } else {
                VerificationError.Type.InvalidResponse
            }
            Result.error(VerificationError(e, errorType))
        }
    }

    /**
     * Запрос настроек сотрудника
     *
     * Запрос на сервер для получения настроек сотрудника
     * @param authToken Токен авторизации
     * @return Данные настроек для загрузки
     */
    private fun requestSettings(authToken: String): Result<ULSSettings, VerificationError> {
        val requestUrl = "$ulsRequest/settings/employee/v2"

        val (request: Request, response: Response, result: Result<ByteArray, FuelError>) =
            requestUrl.httpGet()
                .appendHeader("Authorization" to authToken)
                .response()

        return when (result) {
            is Result.Failure -> {
                mLogger.error {
                    "\n" +
                            "--> ${request.method} ${request.url}\n" +
                            "$response\n" +
                            "$result\n"
                }
                Result.error(VerificationError.fromFuelError(result.error))
            }
            is Result.Success -> {
                mLogger.info {
                    "\n" +
                            "--> ${request.method} ${request.url}\n" +
                            "$response\n" +
                            "$result\n"
                }
                processSettings(response.body().asString("application/json"))
            }
        }
    }

    /**
     * Обработка ответа ULS сервиса с настройками сотрудника
     * @param jsonString Строка с ответом сервера
     * @return Данные настроек или ошибка
     */
    private fun processSettings(jsonString: String): Result<ULSSettings, VerificationError> {
        val jsonObject = try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            return Result.error(VerificationError(e, VerificationError.Type.InvalidResponse))
        }

        return try {
            // Builds a key-to-value map from data.settings; if a key repeats, the later entry
            // overwrites the earlier one, and values read with optNullString may be null.
            mutableMapOf<String, String?>().run {
                jsonObject.getJSONObject("data").getJSONArray("settings")
                    .run {
                        (0 until length()).forEach {
                            val obj = this.getJSONObject(it)
                            put(
                                obj.getString("key"),
                                obj.optNullString("value")
                            )
                        }
                    }
                // withDefault makes getValue return an empty string for absent keys. A key that is
                // present with a null value still yields null, so the String cast throws and the
                // result becomes InvalidResponse.
                this
            }.withDefault { "" }.run {
                // Whitespace is stripped before splitting, so "a.host; b.host" becomes ["a.host",
                // "b.host"]; an absent exchange_server gives a one-element list holding an empty
                // string. Login falls back to routeCode when login is absent or null.
                Result.success(
                    ULSSettings(
                        (getValue("exchange_server") as String)
                            .filterNot { it.isWhitespace() }
                            .split(";"),
                        ULSSettings.ExchangeType.fromString(getValue("exchange_type") as String),
                        get("login") ?: getValue("routeCode") as String,
                        getValue("password") as String
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure here, including a missing "data" or "settings" object, is reported as
            // InvalidResponse, never as NoAvailableUpdate.
            Result.error(VerificationError(e, VerificationError.Type.InvalidResponse))
        }
    }

    /**
     * This is declared after osCodeList, whose lazy block logs through it; that works because the
     * lazy block runs only after construction has finished.
     */
    private val mLogger = KotlinLogging.logger("VerificationDataSource")
}
