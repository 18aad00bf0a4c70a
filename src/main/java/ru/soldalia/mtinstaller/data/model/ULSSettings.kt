/*
 * Holds exchange settings, with enums for CPU ABIs and exchange types. ExchangeType.code becomes
 * the conn_ suffix in the config, and scheme fills in server addresses that lack one.
 */
package ru.soldalia.mtinstaller.data.model

data class ULSSettings(
    val exchangeServers: List<String>,
    val exchangeType: ExchangeType,
    val login: String,
    val password: String
) {
    enum class OS(val abi: String, val code: Int) {
        X86("x86", 2),
        Arm64("arm64-v8a", 12),
        Arm("armeabi-v7a", 0)
    }

    enum class ExchangeType(val code: String, val scheme: String) {
        DEX("sod", "http"),
        DEXS("dexs", "https"),
        Mobicom("mobicom", "http");

        companion object {
            fun fromString(value: String): ExchangeType {
                for (type in values()) {
                    if (type.code == value) return type
                }
                // Any unmatched code, for example "xyz", falls back to DEX, whose code is "sod",
                // rather than failing.
                return DEX
            }
        }
    }
}
