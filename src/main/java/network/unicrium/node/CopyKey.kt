/*
 * When invoked, passes the key string fixed at construction to copy.
 */
package network.unicrium.node

import android.content.Context

class CopyKey(private val ctx: Context, private val key: String) : () -> Unit {
    override fun invoke() {
        copy(ctx, key)
    }
}
