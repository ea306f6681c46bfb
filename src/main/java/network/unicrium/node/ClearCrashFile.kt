/*
 * Deletes the crash file, then sets crash to null in the shared status through Node.set.
 */
package network.unicrium.node

import android.content.Context

class ClearCrashFile(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        Node.crashFile(ctx).delete()
        Node.set(ClearCrashStatus)
    }
}
