/*
 * When invoked, passes the crash text fixed at construction to copy.
 */
package network.unicrium.node

import android.content.Context

class CopyCrash(private val ctx: Context, private val crash: String) : () -> Unit {
    override fun invoke() {
        copy(ctx, crash)
    }
}
