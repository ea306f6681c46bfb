/*
 * Restarts the node service after a role change, so that run writes config.toml again; a node
 * that is not running is left alone.
 */
package network.unicrium.node

import android.content.Context
import android.content.Intent

fun restartIfRunning(ctx: Context, running: Boolean) {
    if (!running) return
    // stopService leaves "wanted" set, so the fresh start runs the loop again.
    ctx.stopService(Intent(ctx, NodeService::class.java))
    NodeService.start(ctx)
}
