/*
 * A CONNECT proxy on the loopback address for the tests. An accept thread hands each client to a
 * thread of its own. That thread reads the request head, records the target, opens the upstream
 * socket and answers 200. Then a helper thread copies client bytes upstream, while the client's
 * thread copies the answer back. The two latches let a test hold one answer midway, wait until it
 * is held, and let it go.
 */
package ru.soldalia.mtinstaller

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * An HTTP CONNECT proxy on localhost for the tests: it records the host:port asked for and tunnels
 * to it. Past [holdAfter] bytes of one answer it holds that answer until [release] counts down.
 */
class TunnelProxy(private val holdAfter: Long = Long.MAX_VALUE) : AutoCloseable {
    /**
     * Port 0 takes any free port, and binding to loopback keeps the proxy local; address reads the
     * chosen port back.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val address get() = "localhost:${server.localPort}"
    val targets = CopyOnWriteArrayList<String>()
    val held = CountDownLatch(1)
    val release = CountDownLatch(1)

    init {
        thread(isDaemon = true) {
            while (true) {
                // accept throws once close has shut the server socket, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { tunnel(it) } }
            }
        }
    }

    private fun tunnel(client: Socket) {
        val input = client.getInputStream()
        // Reads header lines up to the blank line that ends the head; the end of the stream also
        // yields an empty line, which stops the reading too.
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        // A first line such as "CONNECT host.example:443 HTTP/1.1" gives the target
        // "host.example:443".
        val target = head.first().split(' ')[1]
        targets += target
        Socket(target.substringBefore(':'), target.substringAfter(':').toInt()).use { upstream ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Client to upstream runs on its own thread, so the loop below can copy the answer
            // back at the same time.
            thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()) } }
            val buffer = ByteArray(4096)
            var total = 0L
            runCatching {
                while (true) {
                    val read = upstream.getInputStream().read(buffer)
                    if (read < 0) break
                    client.getOutputStream().write(buffer, 0, read)
                    total += read
                    // With holdAfter 65536, the first read that takes the total past 65536 signals
                    // held and then blocks until release, so that answer stops there.
                    if (total > holdAfter) held.countDown().also { release.await() }
                }
            }
        }
    }

    /**
     * Reads one byte at a time up to '\n', taking each byte as a char and dropping a trailing
     * '\r'.
     */
    private fun line(input: InputStream): String =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map { it.toChar() }.joinToString("").trimEnd('\r')

    override fun close() {
        // Releasing first unblocks any tunnel held on the latch, so that its thread can finish
        // once the server is closed.
        release.countDown()
        server.close()
    }
}
