/*
 * When invoked, passes the crash text fixed at construction to copy.
 */
package network.unicrium.node

import android.content.Context

private class CopyCrash(private val ctx: Context, private val crash: String) : () -> Unit {
    override fun invoke() {
        copy(ctx, crash)
    }
}
