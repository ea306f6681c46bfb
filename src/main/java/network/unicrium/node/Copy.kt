/*
 * Puts plain text on the system clipboard.
 */
package network.unicrium.node

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

fun copy(ctx: Context, text: String) = ctx.copy(text)

@JvmName("copyTo")
fun Context.copy(text: String) {
    getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Unicrium Node", text))
}
