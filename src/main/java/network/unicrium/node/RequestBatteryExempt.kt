/*
 * Asks the system to exempt this app from battery optimisation, so the node keeps running.
 */
package network.unicrium.node

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

fun requestBatteryExempt(ctx: Context) {
    ctx.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
