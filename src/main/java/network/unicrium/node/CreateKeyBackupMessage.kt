/*
 * Reads the hex seed from the key file, takes the public key from status or the node, encrypts
 * both with the password and writes them to the chosen URI; exceptions become a failure message.
 */
package network.unicrium.node

import android.content.Context
import android.net.Uri

/** Exports the consensus seed to a file the user picked, encrypted with
 *  KeyBackup. `pw` is wiped after a successful write. */
fun createKeyBackupMessage(ctx: Context, st: Status, uri: Uri, pw: CharArray): String = try {
    val seedHex = Node.keyFile(ctx).readText().trim()
    val pubkey = st.pubkey ?: Node.consensusPubkey(ctx)
        ?: error("no key yet")
    // Mode "wt" truncates the target, so a shorter backup leaves no old bytes behind.
    ctx.contentResolver.openOutputStream(uri, "wt")!!.use {
        it.write(KeyBackup.encrypt(seedHex, pubkey, pw).toByteArray())
    }
    pw.fill(' ')
    "Backup saved. Keep the file and the password apart."
} catch (e: Exception) {
    "Backup failed: ${e.message}"
}
