/*
 * Shows a Delete button that clears confirm, starts deleting the stored chain data in the given
 * scope on the IO dispatcher, and right away shows a long toast.
 */
package network.unicrium.node

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ChainDeleteButton(scope: CoroutineScope, ctx: Context, confirm: MutableState<Boolean>) {
    TextButton(
      onClick = {
          confirm.value = false
          scope.launch(Dispatchers.IO) {
              // Removes the chain database and the "bft" state directory.
              Node.dbDir(ctx).deleteRecursively()
              File(Node.dataDir(ctx), "bft").deleteRecursively()
          }
          Toast.makeText(
            ctx,
            "Chain data deleted. Start the node to download it again.",
            Toast.LENGTH_LONG
          ).show()
      },
      content = { Text("Delete") }
    )
}
