/*
 * Decrypts a backup, writes its seed as the key file, updates shared status, and compares the
 * resulting public key with the backup's case-insensitively; any exception becomes a failure
 * message.
 */
package network.unicrium.node

import android.content.Context
import java.io.File
import java.util.Locale

/** Decrypts a backup, puts the seed back into place as the key file and refreshes status. */
fun restoreKeyBackup(blob: String?, pw: CharArray, ctx: Context): String = try {
    val (seedHex, pubkey) = KeyBackup.decrypt(blob!!, pw)
    pw.fill(' ')
    Node.dataDir(ctx).mkdirs()
    val kf = Node.keyFile(ctx)
    // Keeps any existing key under a timestamped name before it is overwritten.
    if (kf.exists()) kf.copyTo(File("${kf.path}.before-restore-${System.currentTimeMillis()}"))
    kf.writeText(seedHex.removePrefix("0x"))
    // Clears read access for everyone, then grants it back to the owner only.
    kf.setReadable(false, false); kf.setReadable(true, true)
    val newPk = Node.consensusPubkey(ctx)
    Node.set { it.copy(keyReady = newPk != null, pubkey = newPk) }
    if (newPk?.lowercase(Locale.ROOT) == pubkey.lowercase(Locale.ROOT)) "Key restored: $pubkey"
    else "Restored, but the public key differs from the backup"
} catch (e: Exception) {
    "Restore failed: ${e.message}"
}
