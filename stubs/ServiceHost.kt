/*
 * Stand-in for Android's service manager under Robolectric, which only records the intents that
 * the app starts and stops services with: pump() hands them to one live NodeService, creating it
 * on the first start and destroying it on stopService or stopSelf.
 */
package stubs

import network.unicrium.node.NodeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var live: ServiceController<NodeService>? = null
    private var startId = 0

    /** Points the app's native library directory at stubs/, where libunicrium.so stands in. */
    fun useStubBinary() {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = System.getProperty("unicrium.stubs", "stubs")
    }

    fun pump() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStoppedService != null) stopLive()
        while (true) {
            val intent = app.nextStartedService ?: break
            val c = live ?: Robolectric.buildService(NodeService::class.java, intent).create().also { live = it }
            c.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(c.get()).isStoppedBySelf) stopLive()
        }
    }

    fun stopLive() {
        live?.destroy()
        live = null
    }
}
