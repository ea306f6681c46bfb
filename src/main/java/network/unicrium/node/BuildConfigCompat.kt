/*
 * Looks up this app's own package entry, with flags 0, to get its version string.
 */
package network.unicrium.node

import android.content.Context

// The version name is read from the package manager; empty when it is
// unavailable.
internal object BuildConfigCompat {
    fun version(ctx: Context): String = try {
        // Callers get the same empty result for a null name and for a thrown lookup.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }
}
