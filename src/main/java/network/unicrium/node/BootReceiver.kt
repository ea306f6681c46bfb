/*
 * Restarts the node service on a broadcast, but only when the stored "wanted" flag is set and the
 * broadcast action qualifies.
 */
package network.unicrium.node

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Resume the node after a reboot or an app update, but only when the
 *  owner had it running. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = Node.prefs(ctx)
        val auto = when (intent.action) {
            // A missing "boot" setting counts as on, while a package replacement ignores it.
            Intent.ACTION_BOOT_COMPLETED -> prefs.getBoolean("boot", true)
            Intent.ACTION_MY_PACKAGE_REPLACED -> true
            else -> false
        }
        if (auto && prefs.getBoolean("wanted", false)) NodeService.start(ctx)
    }
}
