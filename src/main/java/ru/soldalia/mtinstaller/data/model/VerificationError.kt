/*
 * Wraps a failure in an exception that carries a Type, and each Type pairs a server error code
 * with a string resource for the message. fromFuelError chooses the Type from a Fuel HTTP error.
 * Status -1 means no response arrived, so the cause exception decides. Status 400 reads the
 * Error-Code header, and any other status is looked up by its number. Lookup never throws: an
 * unknown code gives Unknown.
 */
package ru.soldalia.mtinstaller.data.model

import com.github.kittinunf.fuel.core.FuelError

import java.net.UnknownHostException

import ru.soldalia.mtinstaller.R
import ru.soldalia.mtinstaller.data.UpdateError

/**
 * Message and cause come from the wrapped exception, and type defaults to Unknown.
 */
open class VerificationError(
    exception: Throwable,
    val type: Type = Type.Unknown
) : Exception(exception.message, exception) {
    /**
     * Falls back to the class's canonical name when the wrapped exception had no message.
     */
    override fun toString(): String {
        return "${message ?: this::class.java.canonicalName}"
    }

    enum class Type(val code: String, val msg: Int) {
        Unknown("-1", R.string.error_unknown),
        UnknownHost("10", R.string.error_unknown_host),
        NoAvailableUpdate("11", R.string.error_no_available_update),
        InvalidResponse("12", R.string.error_process_response),
        Unauthorized("401", R.string.error_unauthorized),
        BodyEmpty("10000", R.string.error_body_empty),
        FieldEmpty("10004", R.string.error_field_empty),
        PhoneNumber("10005", R.string.error_phone_number),
        InvalidValue("10006", R.string.error_invalid_value),
        ClientNotFound("20000", R.string.error_client_not_found),
        DistributorNotFound("20001", R.string.error_distributor_not_found),
        EmployeeNotFound("20002", R.string.error_employee_not_found),
        ProductNotFound("20003", R.string.error_product_not_found),
        NoLicense("20004", R.string.error_no_license),
        VersionUnavailable("20005", R.string.error_version_unavailable),
        VersionUnavailableForLicense("20007", R.string.error_version_unavailable_for_license),
        EmployeeInvalid("20009", R.string.error_employee_invalid),
        RequestAttempts("20010", R.string.error_request_attempts),
        RepeatRequestTooSoon("20011", R.string.error_repeat_request_too_soon),
        MessageNotSent("30001", R.string.error_message_not_sent),
        CodeSettingsNotFound("40001", R.string.error_code_settings_not_found),
        CodeNotSupported("40002", R.string.error_code_not_supported),
        InternalUlsError("40003", R.string.error_uls_internal),
        ClientNotFoundDB("UPD001", R.string.error_client_not_found_db),
        UpdateNotConfigured("UPD002", R.string.error_update_not_configured),
        ServiceError("UPD003", R.string.error_service_error),
        ClientInactive("UPD004", R.string.error_client_inactive),
        IncorrectUpdateVersion("UPD005", R.string.error_update_version),
        RouteInactive("UPD006", R.string.error_route_inactive),
        RouteNotFound("UPD007", R.string.error_route_not_found),
        ;

        companion object {
            /**
             * Codes are compared exactly. For example, "UPD004" gives ClientInactive, while
             * "UPD999" or "upd004" gives Unknown.
             */
            fun fromString(value: String): Type {
                for (type in values()) {
                    if (type.code == value) return type
                }
                return Unknown
            }
        }
    }

    companion object {
        fun fromFuelError(error: FuelError): VerificationError {
            // Each branch yields a Type, and the original FuelError is kept as the cause.
            return VerificationError(error, when (error.response.statusCode) {
                -1 -> when (error.exception) {
                    is UnknownHostException -> Type.UnknownHost
                    is UpdateError -> Type.NoAvailableUpdate
                    else -> Type.Unknown
                }
                // A missing header becomes "-1", which maps to Unknown, and header 20002 gives
                // EmployeeNotFound. In the else branch, status 401 gives Unauthorized, while 500
                // matches no code and gives Unknown.
                400 -> Type.fromString(error.response.headers["Error-Code"]?.firstOrNull() ?: "-1")
                else -> Type.fromString(error.response.statusCode.toString())
            })
        }
    }
}
