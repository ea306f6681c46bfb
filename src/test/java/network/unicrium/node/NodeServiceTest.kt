package network.unicrium.node

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChainSite
import stubs.ServiceHost

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {
    companion object {
        lateinit var site: ChainSite
        @BeforeClass @JvmStatic fun siteUp() { site = ChainSite() }
        @AfterClass @JvmStatic fun siteDown() = site.close()

        /** Hands the app's service intents to the host until cond holds. */
        fun waitFor(what: String, seconds: Int = 60, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                ServiceHost.pump()
                shadowOf(Looper.getMainLooper()).idle()
                if (cond()) return
                Thread.sleep(50)
            }
            throw AssertionError("timed out waiting for $what; status ${Node.status.value.copy(log = emptyList())}")
        }

        fun nodeProcesses() = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("NodeStub") }.toList()
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val phase get() = Node.status.value.phase

    @Before fun setUp() {
        Node.status.value = Status()
        site.peersOnline = true
        site.corruptChecksum = false
        ServiceHost.useStubBinary()
    }

    @After fun tearDown() {
        NodeService.stop(ctx)
        ServiceHost.pump()
        ServiceHost.stopLive()
    }

    @Test fun startRestoresSnapshotThenSyncsWithPeersAndKey() {
        val seen = mutableListOf<Status>()
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { Node.status.collect { synchronized(seen) { seen += it } } }
        NodeService.start(ctx)
        waitFor("synced") { phase == Phase.SYNCED }
        watch.cancel()

        val phases = synchronized(seen) { seen.map { it.phase } }.distinct()
        assertEquals(listOf(Phase.STOPPED, Phase.PREPARING, Phase.DOWNLOADING, Phase.VERIFYING, Phase.STARTING),
            phases.take(5))
        assertTrue(phases.drop(5).all { it == Phase.SYNCING || it == Phase.SYNCED })
        val progress = seen.filter { it.phase == Phase.DOWNLOADING }.mapNotNull { it.progress }
        assertTrue(progress.size > 3 && progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() == 1f)

        val s = Node.status.value
        assertTrue(s.localHeight!! >= site.snapshotHeight && s.networkHeight!! > site.snapshotHeight)
        assertEquals(3, s.peers)
        assertTrue(s.pubkey!!.matches(Regex("0x[0-9a-f]{64}")))
        val config = Node.configFile(ctx).readText()
        assertTrue(config.contains("\"/ip4/127.0.0.1/tcp/27102\"") && config.contains("/p2p/peer2\""))
        assertTrue(File(Node.home(ctx), "genesis.json").readText().contains("592013"))
    }

    @Test fun killedNodeLeavesCrashReportAndRestarts() {
        NodeService.start(ctx)
        waitFor("synced") { phase == Phase.SYNCED }
        nodeProcesses().forEach { it.destroyForcibly() }
        waitFor("crash") { phase == Phase.WAITING }
        assertTrue(Node.status.value.crash!!.contains("killed (SIGKILL, often low memory)"))
        assertTrue(Node.crashFile(ctx).readText().contains("Active connections"))
        waitFor("restart", 30) { phase == Phase.SYNCING || phase == Phase.SYNCED }
        assertEquals(1, nodeProcesses().size)
    }

    @Test fun stopFromServiceAndFromNotificationEndsNode() {
        NodeService.start(ctx)
        waitFor("synced") { phase == Phase.SYNCED }
        NodeService.stop(ctx)
        waitFor("stopped") { phase == Phase.STOPPED && nodeProcesses().isEmpty() }

        NodeService.start(ctx)
        waitFor("synced again") { phase == Phase.SYNCED }
        val note = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Stop", note.actions[0].title)
        note.actions[0].actionIntent.send()
        waitFor("stopped by notification") { phase == Phase.STOPPED && nodeProcesses().isEmpty() }
        assertFalse(Node.prefs(ctx).getBoolean("wanted", true))
        assertNull(Node.crashFile(ctx).takeIf { it.exists() })
    }

    @Test fun bootReceiverStartsOnlyAWantedNode() {
        val app = shadowOf(ctx)
        fun receive(action: String, wanted: Boolean, boot: Boolean?): Boolean {
            Node.prefs(ctx).edit().clear().putBoolean("wanted", wanted).apply {
                if (boot != null) putBoolean("boot", boot)
            }.apply()
            app.clearStartedServices()
            BootReceiver().onReceive(ctx, Intent(action))
            return app.nextStartedService?.component?.className == NodeService::class.java.name
        }
        assertTrue(receive(Intent.ACTION_BOOT_COMPLETED, wanted = true, boot = null))
        assertFalse(receive(Intent.ACTION_BOOT_COMPLETED, wanted = true, boot = false))
        assertFalse(receive(Intent.ACTION_BOOT_COMPLETED, wanted = false, boot = true))
        assertTrue(receive(Intent.ACTION_MY_PACKAGE_REPLACED, wanted = true, boot = false))
        assertFalse(receive(Intent.ACTION_MY_PACKAGE_REPLACED, wanted = false, boot = true))
        Node.prefs(ctx).edit().clear().apply()
    }

    @Test fun peersFallBackToStoredListThenDefaults() {
        site.peersOnline = false
        assertEquals(Node.DEFAULT_BOOTNODES to Node.DEFAULT_BFT_PEERS, Node.peers(ctx))
        site.peersOnline = true
        val fetched = Node.peers(ctx)
        assertEquals(site.peerCount, fetched.second.size)
        site.peersOnline = false
        assertEquals(fetched, Node.peers(ctx))
    }

    @Test fun checksumMismatchEndsInErrorWithoutDatabase() {
        site.corruptChecksum = true
        NodeService.start(ctx)
        waitFor("error") { phase == Phase.ERROR }
        assertTrue(Node.status.value.message.startsWith("Snapshot checksum mismatch"))
        assertFalse(Node.dbDir(ctx).exists())
        assertTrue(Node.home(ctx).listFiles()!!.none { it.name.endsWith(".zip") })
    }

    @Test fun restartIfRunningRewritesConfigOnlyForARunningNode() {
        Node.prefs(ctx).edit().putBoolean("validator", true).apply()
        restartIfRunning(ctx, false)
        ServiceHost.pump()
        assertFalse(Node.configFile(ctx).exists())

        restartIfRunning(ctx, true)
        waitFor("node up") { Node.status.value.lastStart != null }
        assertTrue(Node.configFile(ctx).readText().contains("[bft]\nvalidator = true"))
    }
}
