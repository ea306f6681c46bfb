/*
 * Stand-in for the chain site, chain-site.example and rpc.chain-site.example, which stubs/hosts
 * points at this machine. One HTTPS server on port 443 with a self-signed certificate made by
 * keytool, trusted as the JVM's default for the run, serves:
 *   /snapshots/peers.json     bootnodes and bft_peers for peerCount peers (503 while !peersOnline)
 *   /snapshots/manifest.json  the newest snapshot: file, height, size and SHA-256
 *   /snapshots/<file>         a zip holding db/CURRENT, db/HEIGHT and a data file, sent slowly
 *   /                         JSON-RPC eth_blockNumber, 10 blocks past the snapshot and rising
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ChainSite(val snapshotHeight: Long = 1200, val peerCount: Int = 3) : AutoCloseable {
    @Volatile var peersOnline = true
    @Volatile var corruptChecksum = false

    private val file = "snapshot-$snapshotHeight.zip"
    private val archive = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            fun put(name: String, data: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            put("db/CURRENT", "MANIFEST-000001\n".toByteArray())
            put("db/HEIGHT", "$snapshotHeight\n".toByteArray())
            put("db/000001.ldb", ByteArray(1 shl 20).also(Random(snapshotHeight)::nextBytes))
        }
    }.toByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
    private val started = System.currentTimeMillis()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun networkHeight() = snapshotHeight + 10 + (System.currentTimeMillis() - started) / 1000

    init {
        val ssl = selfSigned()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/snapshots/") { ex ->
            when (val name = ex.requestURI.path.removePrefix("/snapshots/")) {
                "peers.json" -> if (!peersOnline) send(ex, 503, "down") else send(ex, 200, JSONObject()
                    .put("bootnodes", JSONArray((0 until peerCount).map { "/ip4/127.0.0.1/tcp/${30313 + it}/p2p/peer$it" }))
                    .put("bft_peers", JSONArray((0 until peerCount).map { "/ip4/127.0.0.1/tcp/${27100 + it}" }))
                    .toString())
                "manifest.json" -> send(ex, 200, JSONObject().put("snapshots", JSONArray().put(JSONObject()
                    .put("file", file).put("height", snapshotHeight).put("size", archive.size)
                    .put("sha256", if (corruptChecksum) sha256.reversed() else sha256))).toString())
                file -> {
                    // Sent in 64 KiB pieces with a pause, like a slow link, so progress shows.
                    ex.sendResponseHeaders(200, archive.size.toLong())
                    ex.responseBody.use { out ->
                        for (at in archive.indices step 65536) {
                            out.write(archive, at, minOf(65536, archive.size - at)); out.flush()
                            Thread.sleep(30)
                        }
                    }
                }
                else -> send(ex, 404, "no $name")
            }
        }
        server.createContext("/") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString())
            val reply = JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
            if (req.optString("method") == "eth_blockNumber") reply.put("result", "0x" + networkHeight().toString(16))
            else reply.put("error", JSONObject().put("code", -32601).put("message", "method not found"))
            send(ex, 200, reply.toString())
        }
        server.start()
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /** A key store with one self-signed certificate for both names, used as key and trust store. */
    private fun selfSigned(): SSLContext {
        val ks = File.createTempFile("chain-site", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=chain-site.example", "-ext", "SAN=dns:chain-site.example,dns:rpc.chain-site.example",
            "-validity", "2", "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "stand-in")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "stand-in".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "stand-in".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    override fun close() = server.stop(0)
}
