/*
 * The toast is shown after withContext returns, so on the caller's dispatcher; restoreKeyBackup
 * catches its own exceptions, so failures arrive as message text.
 */
package network.unicrium.node

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the restore off the main thread, then toasts the outcome. */
suspend fun restoreKeyBackupAndToast(ctx: Context, blob: String?, pw: CharArray) {
    val msg = withContext(Dispatchers.IO) { restoreKeyBackup(blob, pw, ctx) }
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
