/*
 * Calls createKeyBackupMessage on the IO dispatcher because it reads the key file and writes
 * through the content resolver, then toasts its text on the caller's dispatcher.
 */
package network.unicrium.node

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the encrypt+write off the main thread, then toasts the outcome. */
suspend fun createKeyBackupAndToast(ctx: Context, st: Status, uri: Uri, pw: CharArray) {
    val msg = withContext(Dispatchers.IO) { createKeyBackupMessage(ctx, st, uri, pw) }
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
