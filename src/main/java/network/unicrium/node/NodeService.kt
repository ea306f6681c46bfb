/*
 * Keeps a native node process running as a foreground service for as long as the "wanted"
 * preference is true. The companion's start and stop set that flag and send intents;
 * onStartCommand then launches two coroutines on one IO scope: run, which prepares config,
 * restores a snapshot when the database is missing, runs the process and restarts it with growing
 * backoff, and poll, which reads block heights every 5 s. Both coroutines publish progress through
 * Node.set and mirror it in the ongoing notification. The volatile proc field is shared by
 * runProcess, poll and killProcess, so a stop kills the live process wherever it runs.
 */
package network.unicrium.node

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Foreground service that runs and supervises the node process. */
class NodeService : Service() {

    companion object {
        const val ACTION_STOP = "network.unicrium.node.STOP"
        private const val NOTE_ID = 1
        private const val CHANNEL = "node"

        /** Marks the node wanted, then (re)starts the service. */
        fun start(ctx: Context) {
            // The flag is written before the service starts, because the run loop exits when it
            // reads "wanted" as false.
            Node.prefs(ctx).edit().putBoolean("wanted", true).apply()
            ctx.startForegroundService(Intent(ctx, NodeService::class.java))
        }

        /** User asked to stop: clear the wanted flag, then tear down. */
        fun stop(ctx: Context) {
            Node.prefs(ctx).edit().putBoolean("wanted", false).apply()
            // The service path for ACTION_STOP clears the flag again, so the intent alone is
            // enough to stop the node.
            ctx.startService(Intent(ctx, NodeService::class.java).setAction(ACTION_STOP))
        }
    }

    /**
     * SupervisorJob keeps a failure in one coroutine, runner or poller, from cancelling the other.
     * The IO dispatcher suits the blocking process reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * proc is written on the runner's thread and read by the poller and by killProcess, so each
     * needs to see the latest value.
     */
    @Volatile
    private var proc: Process? = null
    private var runner: Job? = null
    private var poller: Job? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * US grouping, so 1234567 is shown as "1,234,567".
     */
    private val nf = NumberFormat.getIntegerInstance(Locale.US)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start, stop included, because a service started with
        // startForegroundService must enter the foreground.
        startForegroundCompat(note("Starting…"))
        if (intent?.action == ACTION_STOP) {
            // The notification's Stop button arrives here without calling stop(), so the flag is
            // cleared here as well.
            Node.prefs(this).edit().putBoolean("wanted", false).apply()
            shutdown()
            // NOT_STICKY stops the system from recreating a service that was told to stop. The
            // STICKY return below lets it be recreated with a null intent, which falls through to
            // a normal start.
            return START_NOT_STICKY
        }
        // A repeated start leaves a live runner alone. The poller is only relaunched together with
        // a new runner.
        if (runner?.isActive != true) {
            runner = scope.launch { run() }
            if (poller?.isActive != true) poller = scope.launch { poll() }
        }
        return START_STICKY
    }

    /** Declare the specialUse foreground service type on Android 14+. */
    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTE_ID, n)
        }
    }

    private fun shutdown() {
        // Cancelling does not break the blocking read in runProcess. killProcess ends that read by
        // stopping the process, and the poller keeps running until onDestroy cancels the scope.
        runner?.cancel()
        killProcess()
        releaseWake()
        Node.set { it.copy(
            phase = Phase.STOPPED, message = "Stopped",
            progress = null, peers = null, lastStart = null,
        ) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        killProcess()
        releaseWake()
        scope.cancel()
        // When shutdown has already run, the status is left as it is.
        if (Node.status.value.phase != Phase.STOPPED) {
            Node.set { it.copy(
                phase = Phase.STOPPED, message = "Stopped",
                peers = null, lastStart = null,
            ) }
        }
        super.onDestroy()
    }

    private fun killProcess() {
        val p = proc ?: return
        // proc is cleared before waiting, so a second call, such as shutdown followed by
        // onDestroy, returns at once.
        proc = null
        p.destroy() // SIGTERM first, forced kill after 10 s
        try {
            if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly()
        } catch (_: Exception) {
        }
    }

    private fun acquireWake() {
        // The wake lock is opt-out, defaulting to true. It has no timeout and is held until
        // releaseWake.
        if (!Node.prefs(this).getBoolean("wakelock", true)) return
        // run calls this at the start of every attempt, so an already held lock is reused.
        if (wake?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "unicrium:node")
            .apply { acquire() }
    }

    private fun releaseWake() {
        wake?.takeIf { it.isHeld }?.release()
        wake = null
    }

    /** Supervised lifecycle: prepare → snapshot → run → supervise → repeat. */
    private suspend fun run() {
        var backoff = 5_000L
        // The loop ends when the scope is cancelled or "wanted" is cleared.
        while (scope.isActive && Node.prefs(this).getBoolean("wanted", false)) {
            try {
                acquireWake()
                Node.set { it.copy(phase = Phase.PREPARING, message = "Preparing…", progress = null) }

                val role = Node.prefs(this).getBoolean("validator", false)
                val (bootnodes, bftPeers) = Node.peers(this)
                Node.writeConfig(this, role, bootnodes, bftPeers)

                // The public key is computed only while the status has none.
                if (Node.status.value.pubkey == null) {
                    Node.set { it.copy(pubkey = Node.consensusPubkey(this)) }
                }
                Node.set { it.copy(isValidator = role) }

                // A database directory without a CURRENT file is filled from a snapshot first.
                // Progress messages that start with "Downloading" map to DOWNLOADING, and all
                // others to VERIFYING.
                if (!File(Node.dbDir(this), "CURRENT").exists()) {
                    Snapshot.sync(this) { msg: String, frac: Float? ->
                        Node.set { it.copy(
                            phase = if (msg.startsWith("Downloading"))
                                Phase.DOWNLOADING else Phase.VERIFYING,
                            message = msg, progress = frac,
                        ) }
                        update(msg)
                    }
                }

                Node.set { it.copy(phase = Phase.STARTING, message = "Starting the node…", progress = null) }
                val startedAt = System.currentTimeMillis()
                val code = runProcess()
                // A stop during the run kills the process, and this check then leaves without
                // posting a restart message.
                if (!scope.isActive || !Node.prefs(this).getBoolean("wanted", false)) break

                Node.log("node exited with code $code")
                // A run that lasted more than 120 s resets the backoff before it is shown. For
                // example, a crash after 3 minutes waits 5 s, and the next wait is 10 s.
                if (System.currentTimeMillis() - startedAt > 120_000L) backoff = 5_000L
                Node.set { it.copy(
                    phase = Phase.WAITING,
                    message = "The node stopped (code $code). Restarting in ${backoff / 1000} s…",
                    peers = null, lastStart = null,
                ) }
            } catch (e: CancellationException) {
                // CancellationException is rethrown because the generic catch below would
                // otherwise swallow cancellation and keep looping.
                throw e
            } catch (e: Exception) {
                Node.log("error: ${e.message}")
                Node.set { it.copy(
                    phase = Phase.ERROR,
                    message = "${e.message}. Trying again in ${backoff / 1000} s…",
                    progress = null, peers = null, lastStart = null,
                ) }
            }
            update(Node.status.value.message)
            delay(backoff)
            // The waits double and are capped: 5, 10, 20, 40, 80, 160, then 300 s, since 320 is
            // capped to 300.
            backoff = (backoff * 2).coerceAtMost(300_000L)
        }
    }

    private fun runProcess(): Int {
        // stderr is merged into stdout, so one reader drains both and the process cannot block on
        // a full pipe.
        val p = ProcessBuilder(
            Node.binary(this).path, "run", "--config", Node.configFile(this).path
        )
            .directory(Node.home(this))
            .redirectErrorStream(true)
            .apply {
                // Lets the binary find shared libraries shipped in the app's native library
                // directory.
                environment()["LD_LIBRARY_PATH"] = applicationInfo.nativeLibraryDir
                environment()["NO_COLOR"] = "1"
                environment()["RUST_LOG"] = "warn,unicrium=info,unicrium_bft=warn," +
                    "arc_malachitebft_discovery::handlers::helpers=info"
                // A Rust panic then carries a backtrace.
                environment()["RUST_BACKTRACE"] = "1"
                environment()["HOME"] = Node.home(this@NodeService).path
                environment()["TMPDIR"] = cacheDir.path
            }
            .start()
        // Published so killProcess and poll can see the live process.
        proc = p
        Node.set { it.copy(lastStart = System.currentTimeMillis()) }
        val logFile = File(Node.home(this), "node.log")
        // Group 2 is the peer count, so "Active connections: 5 (peers: 3)" sets peers to 3.
        val rePeers = Regex("""Active connections: (\d+) \(peers: (\d+)\)""")
        val reAnsi = Regex("\u001B\\[[0-9;]*m")
        // Matches a leading non-space token that ends in Z, followed by whitespace.
        val reTs = Regex("""^\S+Z\s+""")
        val tail = ArrayDeque<String>()
        // The log file is appended to across runs and flushed after every line.
        var fileLog = FileOutputStream(logFile, true).bufferedWriter()
        fileLog.write("===== node started ${Date()} =====")
        fileLog.newLine()
        // The loop ends when the process closes its output, on exit or kill, and useLines then
        // closes the reader.
        p.inputStream.bufferedReader().useLines { lines ->
            for (raw in lines) {
                try {
                    val line = raw.replace(reAnsi, "")
                    tail.addLast(line)
                    // Only the last 80 lines are kept, for the crash report.
                    while (tail.size > 80) tail.removeFirst()
                    // Rust logs ANSI-colored lines; the file stays plain.
                    fileLog.write(line); fileLog.newLine(); fileLog.flush()
                    // rotate at ~2 MB, keeping one previous file
                    if (logFile.length() > 2_000_000L) {
                        fileLog.close()
                        // The current log becomes node.log.1 and writing continues in a fresh
                        // node.log.
                        val previousLog = File(Node.home(this), "node.log.1")
                        logFile.renameTo(previousLog)
                        fileLog = FileOutputStream(logFile, true).bufferedWriter()
                    }
                    rePeers.find(line)?.let {
                        Node.set { s -> s.copy(peers = it.groupValues[2].toInt()) }
                    }
                    Node.log(line.replace(reTs, "")) // strip the leading timestamp
                } catch (_: Exception) {
                    // Logging must never stop the loop that drains the
                    // process output.
                }
            }
        }
        try { fileLog.close() } catch (_: Exception) {}

        // An interrupted wait is reported as -1.
        val code = try { p.waitFor() } catch (_: Exception) { -1 }
        proc = null
        // A user stop clears "wanted" first, so killing the node on request writes no crash
        // report.
        if (code != 0 && Node.prefs(this).getBoolean("wanted", false)) {
            // A process killed by a signal exits with 128 + the signal number.
            val cause = when (code) {
                // 137 is 128+9, 139 is 128+11 and 134 is 128+6.
                137 -> "killed (SIGKILL, often low memory)"
                139 -> "crashed (SIGSEGV)"
                134 -> "aborted (SIGABRT)"
                else -> "exit code $code"
            }
            val report = "Node stopped at ${Date()}: $cause\n\n" +
                tail.joinToString("\n")
            // If writing the file fails, the report still reaches the status.
            try { Node.crashFile(this).writeText(report) } catch (_: Exception) {}
            Node.set { it.copy(crash = report) }
        }
        return code
    }

    /** Updates the phase, height and peer count every few seconds. */
    private suspend fun poll() {
        // tick only advances while a process exists. Ticks 0, 6, 12 and so on query the public
        // RPC, about once every 30 s.
        var tick = 0
        while (scope.isActive) {
            val s = Node.status.value
            if (proc != null) {
                val local = Node.blockNumber(Node.LOCAL_RPC)
                // The public RPC is only contacted every sixth tick (or while
                // no network height is known); a failed call keeps the last value.
                val network = if (tick % 6 == 0 || s.networkHeight == null)
                    Node.blockNumber(Node.PUBLIC_RPC) ?: s.networkHeight
                else s.networkHeight
                tick++
                if (local != null) {
                    // Within two blocks of the network head counts as synced.
                    val synced = network == null || local >= network - 2
                    val msg = if (synced) "Synced · block ${nf.format(local)}"
                        else "Syncing · block ${nf.format(local)} of ${nf.format(network)}"
                    Node.set { it.copy(
                        phase = if (synced) Phase.SYNCED else Phase.SYNCING,
                        localHeight = local,
                        networkHeight = network,
                        message = msg,
                    ) }
                    val peers = Node.status.value.peers
                    // The peer count comes from runProcess's log parsing and is appended only when
                    // known.
                    update(msg + (peers?.let { " · $it peers" } ?: ""))
                } else {
                    // a failed poll keeps the last known values; only the
                    // remote reading was refreshed this tick
                    Node.set { it.copy(networkHeight = network) }
                }
            }
            delay(5_000)
        }
    }

    fun update(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // It reuses NOTE_ID, so it replaces the foreground notification instead of adding a new
        // one.
        nm.notify(NOTE_ID, note(text))
    }

    private fun note(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on first use only.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Node status", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        val openApp = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        // Request codes 0 and 1 keep the two PendingIntents distinct. The Stop action reaches
        // onStartCommand with ACTION_STOP.
        val stopIntent = PendingIntent.getService(this, 1,
            Intent(this, NodeService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val title = if (Node.prefs(this).getBoolean("validator", false))
            "Unicrium validator" else "Unicrium node"
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(null, "Stop", stopIntent).build())
            .build()
    }
}
