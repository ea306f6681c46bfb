/*
 * Click handler that passes the captured context on to requestBatteryExempt.
 */
package network.unicrium.node

import android.content.Context

/** Requests the battery-optimization exemption. */
class ScreenBatteryExempt(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() = requestBatteryExempt(ctx)
}
