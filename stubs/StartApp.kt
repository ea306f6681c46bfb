/*
 * The start command (README): runs the real app with Robolectric as its host. It opens
 * MainActivity, points the native library directory at stubs/libunicrium.so, starts the ChainSite
 * stand-in, presses Start, prints each phase until the node is synced, prints the screen's text,
 * saves target/screen.png, then presses Stop and waits for STOPPED.
 *   mvn -B test -Dtest=StartApp
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import network.unicrium.node.MainActivity
import network.unicrium.node.Node
import network.unicrium.node.Phase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private var shown = ""
    private fun until(phase: Phase, seconds: Long) = rule.waitUntil(seconds * 1000) {
        ServiceHost.pump()
        val s = Node.status.value
        val line = "${s.phase}: ${s.message}" + (s.progress?.let { " (${(it * 100).toInt()}%)" } ?: "")
        if (line != shown) println(line.also { shown = it })
        s.phase == phase
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    @Test fun run() = ChainSite().use { try { start() } finally { ServiceHost.stopLive() } }

    private fun start() {
        ServiceHost.useStubBinary()
        rule.onNodeWithText("Start").performClick()
        until(Phase.SYNCED, 120)
        rule.waitForIdle()
        println("── screen ──\n" + texts(rule.onRoot().fetchSemanticsNode()).joinToString("\n"))
        val png = File("target/screen.png")
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        rule.onNodeWithText("Stop").performClick()
        until(Phase.STOPPED, 30)
    }
}
