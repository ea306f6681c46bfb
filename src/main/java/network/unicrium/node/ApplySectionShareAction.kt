/*
 * Builds a plain-text validator application from the section's form state and the node Status,
 * then hands it to a mail app as a prefilled draft. Blank fields print as "-" through ValueOrDash,
 * and a missing consensus key prints as "-" too. If no activity can take the intent, the draft
 * text is copied and a long toast tells the user where to send it.
 */
package network.unicrium.node

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** Opens the email app with the application draft prefilled. */
class ApplySectionShareAction(
    private val ctx: Context,
    private val st: Status,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val country: MutableState<String>,
    private val org: MutableState<String>,
    private val contact: MutableState<String>,
    private val wallet: MutableState<String>,
    private val why: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The lines are joined with "\n". For example, a name of "  Ann " prints "Full name: Ann",
        // and an empty name prints "Full name: -".
        val text = listOf(
            "Validator application",
            "",
            "Full name: ${ValueOrDash(name.value)}",
            "Email: ${ValueOrDash(email.value)}",
            "Country: ${ValueOrDash(country.value)}",
            "Organisation: ${ValueOrDash(org.value)}",
            "Phone/Telegram: ${ValueOrDash(contact.value)}",
            "Node runs on: Phone (Unicrium Node app ${BuildConfigCompat.version(ctx)})",
            "Staking wallet: ${ValueOrDash(wallet.value)}",
            "Consensus public key: ${st.pubkey ?: "-"}",
            "",
            "Why: ${ValueOrDash(why.value)}",
            "",
            "I agree to identity verification (KYC) and confirm the details above are true.",
        ).joinToString("\n")
        // The subject and body are URI-encoded so that spaces, newlines and "&" cannot break the
        // mailto query string.
        val uri = Uri.parse(
            "mailto:apply@validators.example" +
                "?subject=${Uri.encode("Validator application: ${name.value.trim()}")}" +
                "&body=${Uri.encode(text)}"
        )
        try {
            ctx.startActivity(Intent(Intent.ACTION_SENDTO, uri))
        } catch (e: Exception) {
            // no mail app: copy the draft so it isn't lost
            ctx.copy(text)
            Toast.makeText(ctx,
                "No email app found. The application was copied: send it to " +
                    "apply@validators.example",
                Toast.LENGTH_LONG).show()
        }
    }
}
