/*
 * Reads the log when invoked rather than when built, joins its lines with newlines and copies the
 * result.
 */
package network.unicrium.node

import android.content.Context

import androidx.compose.runtime.State

class CopyLog(private val ctx: Context, private val st: State<Status>) : () -> Unit {
    override fun invoke() {
        copy(ctx, st.value.log.joinToString("\n"))
    }
}
