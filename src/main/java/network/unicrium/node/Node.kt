/*
 * Keeps the app's node state in one place: a status flow updated through set and log, a fixed file
 * layout under the app's files directory, and helpers that drive the bundled native binary. Peer
 * lists come from the peers URL, then from the last good list in preferences, then from the
 * compiled-in defaults. writeConfig turns these lists into config.toml and creates genesis.json
 * first if needed. consensusPubkey and exec run the binary against that config. httpGet, rpc and
 * blockNumber talk to the node or public endpoints over HTTP.
 */
package network.unicrium.node

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Paths, config and process helpers for the bundled node binary, plus the shared status.
 */
object Node {
    /** Chain ID. */
    const val CHAIN_ID = 592013L

    /** Loopback JSON-RPC the node serves on this same device. */
    const val LOCAL_RPC = "http://127.0.0.1:8546"

    /** The public JSON-RPC endpoint. */
    const val PUBLIC_RPC = "https://rpc.chain-site.example"

    const val SNAPSHOTS = "https://chain-site.example/snapshots/"
    /**
     * Read by peers with a 10 second timeout; it is expected to hold a JSON object with
     * "bootnodes" and "bft_peers" arrays.
     */
    const val PEERS_URL = "https://chain-site.example/snapshots/peers.json"

    const val P2P_PORT = 30304
    const val BFT_PORT = 27001
    /**
     * Must stay equal to the port in LOCAL_RPC, because writeConfig binds rpc_addr to this port
     * while LOCAL_RPC is how callers reach it.
     */
    const val RPC_PORT = 8546

    /** Bootnodes used when no peer list could be fetched or was stored. */
    val DEFAULT_BOOTNODES = listOf(
        "/ip4/203.0.113.10/tcp/30313/p2p/12D3KooWGA33Pxx1XbELzHQcJmAbpfVNMxwrx8TtR3HG5gmVPoJy",
        "/ip4/203.0.113.20/tcp/30313/p2p/12D3KooWRWcu4mZPDW292sHBiEzgLCe8GxiNSswfwTD26wQwbXVE",
    )

    /** BFT peers used when no peer list could be fetched or was stored. */
    val DEFAULT_BFT_PEERS = listOf(
        "/ip4/203.0.113.10/tcp/27100",
        "/ip4/203.0.113.20/tcp/27100",
    )

    // ── state ───────────────────────────────────────────────────────────────

    val status = MutableStateFlow(Status())
    /**
     * Holds the most recent 300 log lines and is guarded by its own monitor in log.
     */
    private val logLines = ArrayDeque<String>()

    /**
     * MutableStateFlow.update may rerun f when updates race, so f should only derive a new Status
     * from the one it is given.
     */
    fun set(f: (Status) -> Status) = status.update { f(it) }

    /**
     * The lock keeps the append, trim and copy consistent when several threads log at once; status
     * receives a fresh list copy, not the deque itself.
     */
    fun log(line: String) = synchronized(logLines) {
        logLines.addLast(line)
        while (logLines.size > 300) logLines.removeFirst()
        val snapshot = logLines.toList()
        status.update { it.copy(log = snapshot) }
    }

    // ── paths ───────────────────────────────────────────────────────────────

    fun home(ctx: Context): File = File(ctx.filesDir, "node").apply { mkdirs() }
    /**
     * Only home is created on access; data and db are left for the binary to create.
     */
    fun dataDir(ctx: Context) = File(home(ctx), "data")
    fun dbDir(ctx: Context) = File(dataDir(ctx), "db")
    fun keyFile(ctx: Context) = File(dataDir(ctx), "consensus.key")
    fun configFile(ctx: Context) = File(home(ctx), "config.toml")

    fun crashFile(ctx: Context) = File(home(ctx), "last-crash.txt")

    /**
     * Publishes the crash text, or null when no crash file exists, into status.lastCrash.
     */
    fun loadCrash(ctx: Context) {
        val f = crashFile(ctx)
        set { it.copy(lastCrash = if (f.exists()) f.readText() else null) }
    }

    /**
     * The binary ships under a lib*.so name inside nativeLibraryDir and is run from there.
     */
    fun binary(ctx: Context): File =
        File(ctx.applicationInfo.nativeLibraryDir, "libunicrium.so")

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("node", Context.MODE_PRIVATE)

    // ── running the binary ──────────────────────────────────────────────────

    /** Runs a node subcommand and returns its exit code and combined output. */
    fun exec(ctx: Context, vararg args: String): Pair<Int, String> {
        // Runs with home as its working directory, so relative paths the binary uses resolve
        // there.
        val p = ProcessBuilder(listOf(binary(ctx).path) + args)
            .directory(home(ctx))
            // Tell the binary where its shared libraries live.
            .apply {
                environment()["LD_LIBRARY_PATH"] = ctx.applicationInfo.nativeLibraryDir
                environment()["NO_COLOR"] = "1"   // no ANSI colour codes in the output
            }
            .redirectErrorStream(true)
            .start()
        // Stderr is merged into this stream, so reading it to the end cannot stall on a full
        // second pipe; this blocks until the process closes its output, and only then is waitFor
        // called.
        val out = p.inputStream.bufferedReader().readText()
        return p.waitFor() to out
    }

    // ── genesis ─────────────────────────────────────────────────────────────

    /** Copies genesis.json from the APK assets when it is missing or empty. */
    fun ensureGenesis(ctx: Context): File {
        val g = File(home(ctx), "genesis.json")
        if (!g.exists() || g.length() == 0L) {
            // The asset is copied to a temporary file and then renamed, so an interrupted copy
            // leaves genesis.json missing and the next call copies it again.
            val tmp = File(home(ctx), "genesis.json.tmp")
            ctx.assets.open("genesis.json").use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
            tmp.renameTo(g)
        }
        return g
    }

    // ── peers ───────────────────────────────────────────────────────────────

    fun peers(ctx: Context): Pair<List<String>, List<String>> {
        val p = prefs(ctx)
        try {
            val j = JSONObject(httpGet(PEERS_URL, 10000))
            val boot = strings(j.optJSONArray("bootnodes"))
            val bft = strings(j.optJSONArray("bft_peers"))
            // A response with either list empty after filtering counts as a failure, so a bad
            // response is never stored.
            if (boot.isEmpty() || bft.isEmpty()) error("empty list")
            p.edit().putString("peers", j.toString()).apply()
            return boot to bft
        } catch (_: Exception) {
            // Fall back to what worked last time.
        }
        // Otherwise the compiled-in defaults.
        return p.getString("peers", null)?.let {
            // A stored list was saved only after both lists passed the same filter as non-empty,
            // so this path yields non-empty lists.
            val j = JSONObject(it)
            strings(j.optJSONArray("bootnodes")) to strings(j.optJSONArray("bft_peers"))
        } ?: (DEFAULT_BOOTNODES to DEFAULT_BFT_PEERS)
    }

    @Throws(JSONException::class)
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).map { a.getString(it) }
            .filter { it.startsWith("/ip4/") || it.startsWith("/ip6/") || it.startsWith("/dns") }

    // ── config.toml ─────────────────────────────────────────────────────────

    private fun tomlList(l: List<String>) =
        l.joinToString(", ", "[", "]") { "\"${it.replace("\"", "")}\"" }

    /** Writes config.toml from scratch; earlier edits to the file are lost. */
    fun writeConfig(ctx: Context, validator: Boolean, bootnodes: List<String>, bftPeers: List<String>) {
        // Runs before the file is written, so the genesis path in the config exists.
        val genesis = ensureGenesis(ctx)
        val f = configFile(ctx)
        // trimMargin strips everything up to each '|'. The top-level validator is always false,
        // and the validator flag only goes into [bft]. tomlList(listOf("/ip4/a")) becomes
        // ["/ip4/a"], with any double quotes removed from entries.
        f.writeText("""
            |# Written by the Unicrium Node app on every start. Edits here are overwritten.
            |data_dir = "${dataDir(ctx).path}"
            |rpc_addr = "127.0.0.1:$RPC_PORT"
            |p2p_addr = "/ip4/127.0.0.1/tcp/$P2P_PORT"
            |bootnodes = ${tomlList(bootnodes)}
            |validator = false
            |genesis = "${genesis.path}"
            |consensus = "bft"
            |
            |[bft]
            |validator = $validator
            |listen_addr = "/ip4/127.0.0.1/tcp/$BFT_PORT"
            |persistent_peers = ${tomlList(bftPeers)}
            |max_idle_secs = 60
            |moniker = "unicrium-android"
            |""".trimMargin())
    }

    /**
     * The validator public key reported by the node's `consensus-key` command,
     * or null when the command fails or prints no usable JSON.
     */
    fun consensusPubkey(ctx: Context): String? {
        // The consensus-key command needs a config file, so defaults are written when none exists
        // yet.
        if (!configFile(ctx).exists()) writeConfig(ctx, false, DEFAULT_BOOTNODES, DEFAULT_BFT_PEERS)
        val (code, out) = exec(ctx, "consensus-key", "--config", configFile(ctx).path)
        if (code != 0) return null
        // The JSON object is the last output line that starts with '{'.
        return try {
            // last throws when no line starts with '{', and that case returns null like a JSON
            // error.
            JSONObject(out.lines().last { it.trim().startsWith("{") }).getString("pubkey")
        } catch (_: Exception) { null }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    @Throws(IOException::class)
    fun httpGet(url: String, timeout: Int = 15000): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeout; c.readTimeout = timeout
        try {
            // A non-200 status raises a RuntimeException rather than an IOException.
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode} from $url")
            return c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    /**
     * Sends one JSON-RPC 2.0 request with id 1 and returns the raw "result" value. An "error"
     * member becomes a RuntimeException carrying its message.
     */
    @Throws(IOException::class, JSONException::class)
    fun rpc(url: String, method: String, params: JSONArray = JSONArray(), timeout: Int = 8000): Any? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeout; c.readTimeout = timeout
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("content-type", "application/json")
        try {
            c.outputStream.use {
                it.write(JSONObject()
                    .put("jsonrpc", "2.0").put("id", 1)
                    .put("method", method).put("params", params)
                    .toString().toByteArray())
            }
            // The HTTP status is not checked; for error statuses HttpURLConnection's inputStream
            // throws an IOException.
            val j = JSONObject(c.inputStream.bufferedReader().readText())
            if (j.has("error")) throw RuntimeException(j.getJSONObject("error").optString("message"))
            return j.opt("result")
        } finally {
            c.disconnect()
        }
    }

    /**
     * Parses the hex quantity, so "0x1a" gives 26; any network, RPC, cast or parse failure gives
     * null.
     */
    fun blockNumber(url: String): Long? = try {
        (rpc(url, "eth_blockNumber") as String).removePrefix("0x").toLong(16)
    } catch (_: Exception) { null }

    /**
     * Sums file lengths recursively; listFiles returns null for a missing or unreadable directory,
     * and that counts as 0.
     */
    fun dirSize(f: File): Long =
        if (f.isFile) f.length() else (f.listFiles()?.sumOf(::dirSize) ?: 0L)
}
