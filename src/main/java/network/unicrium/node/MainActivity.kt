/*
 * Hosts the app's Compose interface: on creation it sets the content to UnicriumNodeApp, wrapped
 * in a Material 3 theme with the default dark color scheme.
 */
package network.unicrium.node

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(darkColorScheme()) {
                UnicriumNodeApp()
            }
        }
    }
}
