/*
 * The node screen: status with start and stop, switches, the consensus key with backup and
 * restore, the crash report, the recent log, chain-data deletion and the validator application.
 * Click and input handlers live in their own files; this file only lays them out.
 */
package network.unicrium.node

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Locale

@Composable
fun UnicriumNodeApp() {
    val ctx = LocalContext.current
    val prefs = remember { Node.prefs(ctx) }
    val scope = rememberCoroutineScope()
    val status = Node.status.collectAsState()
    val st = status.value
    val running = st.phase != Phase.STOPPED
    val nf = remember { NumberFormat.getIntegerInstance(Locale.US) }
    val size = remember { mutableStateOf<Long?>(null) }
    val confirm = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        Node.set(ScreenValidatorFlag(prefs))
        withContext(Dispatchers.IO, screenLoadCrash(ctx))
        // With no node binary yet there is no key: the screen shows a dash instead.
        val key = try { withContext(Dispatchers.IO, screenConsensusPubkey(ctx)) } catch (_: Exception) { null }
        Node.set(ScreenKeyCopy(key))
    }
    LaunchedEffect(st.phase, st.localHeight, confirm.value) {
        size.value = withContext(Dispatchers.IO, screenDirSize(ctx))
    }
    val sizeText = size.value?.let { "%.1f MB".format(Locale.US, it / 1e6) } ?: "-"

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ── status ──
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Phase: ${st.phase}", style = MaterialTheme.typography.titleMedium)
                    Text(ValueOrDash(st.message))
                    st.progress?.let { p -> LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth()) }
                    Text("Local height: ${st.localHeight?.let(nf::format) ?: "-"}")
                    Text("Network height: ${st.networkHeight?.let(nf::format) ?: "-"}")
                    Text("Peers: ${st.peers ?: "-"}")
                    Text("Data size: $sizeText")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            NodeService.start(ctx)
                            Node.set(SetStatusMessage("Starting…"))
                        }, enabled = !running) { Text("Start") }
                        OutlinedButton(onClick = { NodeService.stop(ctx) }, enabled = running) { Text("Stop") }
                    }
                }
            }

            // ── switches ──
            val askOn = remember { mutableStateOf(false) }
            SwitchRow("Validator", st.validator, ValidatorToggle(prefs, ctx, running, askOn))
            if (askOn.value) AlertDialog(
                onDismissRequest = DismissAskOn(askOn),
                title = { Text("Run as a validator?") },
                text = { Text("The node will sign blocks with its consensus key. Only enable this once your application is accepted.") },
                confirmButton = { TextButton(onClick = EnableValidator(prefs, ctx, running, askOn)) { Text("Enable") } },
                dismissButton = { TextButton(onClick = DismissAskOn(askOn)) { Text("Cancel") } },
            )
            val boot = remember { mutableStateOf(prefs.getBoolean("boot", true)) }
            SwitchRow("Start on boot", boot.value) { boot.value = it; BootToggle(prefs)(it) }
            val wakelock = remember { mutableStateOf(prefs.getBoolean("wakelock", true)) }
            SwitchRow("Keep awake", wakelock.value) { wakelock.value = it; WakelockToggle(prefs)(it) }
            OutlinedButton(onClick = ScreenBatteryExempt(ctx)) { Text("Battery exemption") }

            // ── consensus key ──
            val pwFor = remember { mutableStateOf("") }
            val backupPw = remember { mutableStateOf<CharArray?>(null) }
            val restoreText = remember { mutableStateOf<String?>(null) }
            val createLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json")
            ) { uri ->
                val pw = backupPw.value
                backupPw.value = null
                if (uri != null && pw != null) scope.launch { createKeyBackupAndToast(ctx, Node.status.value, uri, pw) }
            }
            val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) scope.launch {
                    restoreText.value = withContext(Dispatchers.IO) {
                        ctx.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                    }
                    pwFor.value = "restore"
                }
            }
            SectionTitle("Consensus key")
            Text(st.pubkey ?: "-", fontFamily = FontFamily.Monospace)
            Row {
                st.pubkey?.let { TextButton(onClick = CopyKey(ctx, it)) { Text("Copy key") } }
                TextButton(onClick = SetPasswordBackup(pwFor), enabled = st.pubkey != null) { Text("Back up") }
                TextButton(onClick = OpenDocument(openLauncher)) { Text("Restore") }
            }
            if (pwFor.value.isNotEmpty()) {
                val password = remember { mutableStateOf("") }
                val confirmation = remember { mutableStateOf("") }
                val onOk: (CharArray) -> Unit = { pw ->
                    val mode = pwFor.value
                    pwFor.value = ""
                    if (mode == "backup") {
                        backupPw.value = pw
                        createLauncher.launch("unicrium-consensus-key.json")
                    } else {
                        val text = restoreText.value
                        restoreText.value = null
                        scope.launch { restoreKeyBackupAndToast(ctx, text, pw) }
                    }
                }
                AlertDialog(
                    onDismissRequest = { pwFor.value = "" },
                    title = { Text(if (pwFor.value == "backup") "Backup password" else "Restore password") },
                    text = {
                        Column {
                            OutlinedTextField(password.value, PasswordDialogPasswordInput(password), label = { Text("Password") },
                                visualTransformation = PasswordVisualTransformation())
                            OutlinedTextField(confirmation.value, PasswordDialogConfirmInput(confirmation), label = { Text("Repeat password") },
                                visualTransformation = PasswordVisualTransformation())
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = PasswordDialogSubmit(onOk, password, confirmation),
                            enabled = password.value.isNotEmpty() && password.value == confirmation.value) { Text("OK") }
                    },
                    dismissButton = { TextButton(onClick = { pwFor.value = "" }) { Text("Cancel") } },
                )
            }

            // ── crash report ──
            val crash = st.crash ?: st.lastCrash
            if (crash != null) {
                SectionTitle("Crash report")
                Text(crash, fontFamily = FontFamily.Monospace, maxLines = 12)
                Row {
                    TextButton(onClick = CopyCrash(ctx, crash)) { Text("Copy report") }
                    TextButton(onClick = { ClearCrashFile(ctx)(); Node.loadCrash(ctx) }) { Text("Dismiss") }
                }
            }

            // ── log ──
            SectionTitle("Recent log")
            Text(st.log.takeLast(20).joinToString("\n").ifEmpty { "-" }, fontFamily = FontFamily.Monospace)
            TextButton(onClick = CopyLog(ctx, status), enabled = st.log.isNotEmpty()) { Text("Copy log") }

            // ── chain data ──
            OutlinedButton(onClick = SetConfirmTrue(confirm)) { Text("Delete chain data") }
            if (confirm.value) AlertDialog(
                onDismissRequest = SetConfirmFalse(confirm),
                title = { Text("Delete chain data?") },
                text = { Text("This removes $sizeText of chain data. The key is kept.") },
                confirmButton = { ChainDeleteButton(scope, ctx, confirm) },
                dismissButton = { DismissButton(confirm) },
            )

            // ── validator application ──
            ApplySection(st)
        }
    }
}

@Composable
private fun ApplySection(st: Status) {
    val ctx = LocalContext.current
    val open = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val org = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val wallet = remember { mutableStateOf("") }
    val why = remember { mutableStateOf("") }
    val kyc = remember { mutableStateOf(false) }
    SectionTitle("Apply to be a validator")
    if (!open.value) {
        TextButton(onClick = ApplySectionOpenLambda(open)) { Text("Apply") }
        return
    }
    Field("Full name", name, ApplySectionNameInput(name))
    Field("Email", email, ApplySectionEmailInput(email))
    Field("Country", country, ApplySectionCountryInput(country))
    Field("Organisation", org, ApplySectionOrgInput(org))
    Field("Phone/Telegram", contact, ApplySectionContactInput(contact))
    Field("Staking wallet", wallet, ApplySectionWalletInput(wallet))
    Field("Why", why, ApplySectionWhyInput(why))
    Row(Modifier.clickable(onClick = ApplySectionKycToggle(kyc)), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(kyc.value, ApplySectionKycInput(kyc))
        Text("I agree to identity verification (KYC)")
    }
    Button(
        onClick = ApplySectionShareAction(ctx, st, name, email, country, org, contact, wallet, why),
        enabled = kyc.value,
    ) { Text("Send application") }
}

@Composable
private fun Field(label: String, state: MutableState<String>, onChange: (String) -> Unit) =
    OutlinedTextField(state.value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, onChange)
    }

@Composable
private fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)
