// Stand-in for the ULS web service (verification-service.example) and the MT download server
// (apiuls.installer.example), which can't be had here. It does their work for the app from the
// data files beside it: employees.tsv (each employee's phone and settings), builds.tsv (the MT
// build for each OS code) and files/ (the APK and NSF config it serves). Each invite code it sends
// is appended to <stubs.dir>/sent-codes.txt as "<phone> <code>", standing in for the SMS.
// It listens on 127.0.0.1:443 with the key pair in javax.net.ssl.trustStore; the JVM's
// jdk.net.hosts.file points both host names at this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UlsStandIn {
    private val data = File("stubs")
    val sentCodes = File(System.getProperty("stubs.dir", "target/stubs"), "sent-codes.txt")

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>() // sent code -> phone
    private val tokens = ConcurrentHashMap<String, String>() // token -> phone
    private var server: HttpsServer? = null

    /** Starts the server once; a server already bound in this JVM (another class loader) serves. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                executor = Executors.newCachedThreadPool()
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        } catch (e: BindException) {
            null
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            path == "/settings/mt/invitecode/confirm" -> confirmCode(exchange, body)
            path.startsWith("/settings/mt/invitecode/") -> sendCode(exchange, path.substringAfterLast('/'))
            path == "/update/mt/v2/updateinfo" -> employee(exchange)?.let { updateInfo(exchange, body) }
            path == "/settings/employee/v2" -> employee(exchange)?.let { settings(exchange, it) }
            else -> serveFile(exchange, File(data, "files/" + path.substringAfterLast('/')))
        }
    }

    private fun sendCode(exchange: HttpExchange, phone: String) {
        if (!phone.matches(Regex("\\d{10,15}"))) return error(exchange, "10005")
        if (table("employees.tsv").none { it["phone"] == phone }) return error(exchange, "20002")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[code] = phone
        sentCodes.parentFile.mkdirs()
        sentCodes.appendText("$phone $code\n")
        reply(exchange, 200, "{}")
    }

    private fun confirmCode(exchange: HttpExchange, body: String) {
        val code = Regex("\"InviteCode\"\\s*:\\s*\"?(\\d+)").find(body)?.groupValues?.get(1)
        val phone = code?.let { codes.remove(it) } ?: return error(exchange, "10006")
        val token = UUID.randomUUID().toString()
        tokens[token] = phone
        exchange.responseHeaders.add("Authorization", token)
        reply(exchange, 200, "{}")
    }

    private fun updateInfo(exchange: HttpExchange, body: String) {
        val os = Regex("\\bos\"?\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)
        val build = table("builds.tsv").find { it["os"] == os } ?: return reply(exchange, 200, "{}")
        val files = "https://apiuls.installer.example/files/"
        reply(exchange, 200, """{"platform":{"url":"$files${build["apk"]}","version":"${build["version"]}"},""" +
                """"nsf":{"url":"$files${build["nsf"]}"}}""")
    }

    private fun settings(exchange: HttpExchange, employee: Map<String, String>) {
        val settings = employee.filterKeys { it != "phone" }.filterValues { it.isNotEmpty() }
            .map { (key, value) -> """{"key":"$key","value":"${value.replace("\\", "\\\\").replace("\"", "\\\"")}"}""" }
        reply(exchange, 200, """{"data":{"settings":[${settings.joinToString(",")}]}}""")
    }

    // The employee whose token the request carries; answers 401 when there is none.
    private fun employee(exchange: HttpExchange): Map<String, String>? {
        val phone = tokens[exchange.requestHeaders.getFirst("Authorization") ?: ""]
        val employee = table("employees.tsv").find { it["phone"] == phone }
        if (employee == null) reply(exchange, 401, "")
        return employee
    }

    private fun serveFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) return reply(exchange, 404, "")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun error(exchange: HttpExchange, code: String) {
        exchange.responseHeaders.add("Error-Code", code)
        reply(exchange, 400, "")
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Rows of a tab-separated file in stubs/, as maps from its header's names to the values.
    private fun table(name: String): List<Map<String, String>> {
        val lines = File(data, name).readLines().filter { it.isNotBlank() }
        val header = lines.first().split('\t')
        return lines.drop(1).map { line -> header.zip(line.split('\t')).toMap() }
    }
}
