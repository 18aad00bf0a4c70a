/*
 * Runs a block with SLF4J MDC entries set and removes those keys when the block ends, even if it
 * throws.
 */
package mu

import org.slf4j.MDC

inline fun <T> withLoggingContext(pair: Pair<String, String>, body: () -> T): T {
    return MDC.putCloseable(pair.first, pair.second).use { body() }
}

inline fun <T> withLoggingContext(vararg pair: Pair<String, String>, body: () -> T): T {
    try {
        pair.forEach { MDC.put(it.first, it.second) }
        return body()
    } finally {
        // Keys are only removed, so a value that a key held before the call is not restored.
        pair.forEach { MDC.remove(it.first) }
    }
}

inline fun <T> withLoggingContext(map: Map<String, String>, body: () -> T): T {
    try {
        map.forEach { MDC.put(it.key, it.value) }
        return body()
    } finally {
        map.forEach { MDC.remove(it.key) }

    }
}
