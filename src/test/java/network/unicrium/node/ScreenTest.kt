package network.unicrium.node

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChainSite
import stubs.ServiceHost

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    // Coroutines that the screen launches resume on the main thread, as in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before fun fresh() { Node.status.value = Status() }
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun launch(withNode: Boolean = true) {
        if (withNode) ServiceHost.useStubBinary()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        if (withNode) rule.waitUntil(20_000) { Node.status.value.pubkey != null }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /** The switches in screen order: validator, start on boot, keep awake. */
    private fun switch(index: Int): SemanticsNodeInteraction = rule.onAllNodes(isToggleable())[index].performScrollTo()
    private fun clipboard() = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun waitForToast(start: String) {
        try {
            rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); toast()?.startsWith(start) == true }
        } catch (e: Throwable) {
            throw AssertionError("last toast: ${toast()}", e)
        }
    }

    /** Answers the document picker that the last click opened with uri. */
    private fun pick(uri: Uri) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun password(a: String, b: String = a) {
        rule.onNodeWithText("Password").performTextInput(a)
        rule.onNodeWithText("Repeat password").performTextInput(b)
    }

    @Test fun emptyStatusShowsDashesAndHidesWhatIsMissing() {
        launch(withNode = false)
        for (t in listOf("Phase: STOPPED", "Local height: -", "Network height: -", "Peers: -")) {
            rule.onNodeWithText(t).assertExists()
        }
        rule.onNodeWithText("Start").assertIsEnabled()
        rule.onNodeWithText("Stop").assertIsNotEnabled()
        rule.onNodeWithText("Copy key").assertDoesNotExist()
        rule.onNodeWithText("Back up").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Crash report").assertDoesNotExist()
    }

    @Test fun startThenStopRunsTheNode() {
        ChainSite().use {
            launch()
            click("Start")
            rule.waitUntil(60_000) { ServiceHost.pump(); Node.status.value.lastStart != null }
            rule.onNodeWithText("Start").assertIsNotEnabled()
            click("Stop")
            rule.waitUntil(30_000) { ServiceHost.pump(); Node.status.value.phase == Phase.STOPPED }
            rule.onNodeWithText("Start").assertIsEnabled()
            assertFalse(Node.prefs(ctx).getBoolean("wanted", true))
        }
    }

    @Test fun validatorSwitchAsksFirstAndSavesOnlyOnConfirm() {
        launch(withNode = false)
        switch(0).performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Run as a validator?").assertDoesNotExist()
        assertFalse(Node.prefs(ctx).getBoolean("validator", false))

        switch(0).performClick()
        rule.onNodeWithText("Enable").performClick()
        assertTrue(Node.prefs(ctx).getBoolean("validator", false))
        assertTrue(Node.status.value.validator)
    }

    @Test fun bootAndKeepAwakeSwitchesAreSaved() {
        launch(withNode = false)
        switch(1).performClick()
        switch(2).performClick()
        assertFalse(Node.prefs(ctx).getBoolean("boot", true))
        assertFalse(Node.prefs(ctx).getBoolean("wakelock", true))
    }

    @Test fun keyIsShownAndCopied() {
        launch()
        val key = Node.status.value.pubkey!!
        rule.onNodeWithText(key).assertExists()
        click("Copy key")
        assertEquals(key, clipboard())
    }

    @Test fun backupThenRestoreChecksThePassword() {
        launch()
        val key = Node.status.value.pubkey!!
        val backup = Uri.fromFile(File(ctx.cacheDir, "backup.json").apply { createNewFile() })
        click("Back up")
        password("secret", "secreT")
        rule.onNodeWithText("OK").assertIsNotEnabled()
        rule.onNodeWithText("Cancel").performClick()
        click("Back up")
        password("secret")
        rule.onNodeWithText("OK").performClick()
        pick(backup)
        waitForToast("Backup saved")

        Node.keyFile(ctx).delete()
        click("Restore")
        pick(backup)
        password("wrong")
        rule.onNodeWithText("OK").performClick()
        waitForToast("Restore failed: wrong password or damaged file")
        assertFalse(Node.keyFile(ctx).exists())

        click("Restore")
        pick(backup)
        password("secret")
        rule.onNodeWithText("OK").performClick()
        waitForToast("Key restored: $key")
        assertEquals(key, Node.status.value.pubkey)
    }

    @Test fun crashReportIsCopiedAndDismissed() {
        Node.crashFile(ctx).writeText("Node stopped: killed (SIGKILL, often low memory)")
        launch(withNode = false)
        click("Copy report")
        assertTrue(clipboard().contains("SIGKILL"))
        click("Dismiss")
        rule.onNodeWithText("Crash report").assertDoesNotExist()
        assertFalse(Node.crashFile(ctx).exists())
    }

    @Test fun logIsCopied() {
        launch(withNode = false)
        Node.log("imported block #1200")
        Node.log("Active connections: 3 (peers: 3)")
        click("Copy log")
        assertEquals("imported block #1200\nActive connections: 3 (peers: 3)", clipboard())
    }

    @Test fun chainDataIsDeletedOnlyOnConfirm() {
        val current = File(Node.dbDir(ctx), "CURRENT").apply { parentFile!!.mkdirs(); writeText("MANIFEST-000001") }
        launch(withNode = false)
        click("Delete chain data")
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(current.exists())
        click("Delete chain data")
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { !Node.dbDir(ctx).exists() }
        assertTrue(toast().startsWith("Chain data deleted"))
    }

    @Test fun applicationOpensMailOrFallsBackToClipboard() {
        launch()
        click("Apply")
        rule.onNodeWithText("Full name").performScrollTo().performTextInput("Ann Lee")
        rule.onNodeWithText("Send application").assertIsNotEnabled()
        click("I agree to identity verification (KYC)")
        click("Send application")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val body = Uri.decode(mail.dataString!!.substringAfter("&body="))
        assertTrue(body.contains("Full name: Ann Lee") && body.contains(Node.status.value.pubkey!!))

        shadowOf(ctx).checkActivities(true)
        click("Send application")
        assertEquals(body, clipboard())
        assertTrue(toast().startsWith("No email app found"))
    }

    @Test fun batteryButtonAsksForExemption() {
        launch(withNode = false)
        click("Battery exemption")
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:network.unicrium.node", asked.dataString)
    }
}
