package network.unicrium.node

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

class OpenDocument(private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() {
        launcher.launch(arrayOf("application/json", "*/*"))
    }
}
