/*
 * Status transform that copies the stored "validator" preference into the snapshot and treats a
 * missing key as false.
 */
package network.unicrium.node

import android.content.SharedPreferences

/** Re-reads the "validator" preference into the snapshot. */
class ScreenValidatorFlag(
    private val prefs: SharedPreferences,
) : (Status) -> Status {
    override fun invoke(it: Status): Status =
        it.copy(validator = prefs.getBoolean("validator", false))
}
