/*
 * Shows a Cancel button that only clears the shared confirm flag and leaves all stored data as it
 * is.
 */
package network.unicrium.node

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun DismissButton(confirm: MutableState<Boolean>) {
    TextButton(onClick = { confirm.value = false }, content = { Text("Cancel") })
}
