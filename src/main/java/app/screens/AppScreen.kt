/*
 * Builds the app's single screen: a tab row over five tabs (home, account, subscription, profile
 * and settings) whose selected index survives recreation. Each tab reads view models taken from
 * the activity. Taps go to small action objects such as ActionRunner, HomeActions and
 * StateUpdateAction, each told what to do by an integer kind. Flows from the view models and
 * DrariRelService are collected into Compose state, so a tab redraws when they change. A startup
 * task is launched once, and its error is shown above every tab when it is a String.
 */
package app.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.auth.AuthSetup
import app.auth.ContactInfo
import app.billing.ComposableSlot
import app.billing.DeferredProvider
import app.billing.PaymentMessage
import app.billing.PlanOption
import app.billing.ScreenContent
import app.billing.SubscriptionViewModel
import app.config.VpnConfig
import app.connect.AuthStore
import app.di.ActionRunner
import app.di.HomeActions
import app.di.InitialValueSupplier
import app.di.LaunchTask
import app.di.MainActivityActions
import app.di.StateSetterAction
import app.di.StateUpdateAction
import app.di.StatusMessageAction
import app.di.SubscriptionPage
import app.di.WelcomeStepAction
import app.dialog.AppDialog
import app.dialog.DialogProperties
import app.filter.ListFilter
import app.home.ConnectButtonAction
import app.home.HomeUiState
import app.home.HomeViewModel
import app.home.SettingsState
import app.invite.InviteState
import app.notice.NoticeViewModel
import app.options.OptionItem
import app.profile.ProfileViewModel
import app.update.Failed
import app.vpn.ConnectionState
import app.vpn.VpnProtocol
import com.drarirel.app.MainActivity
import com.drarirel.app.R
import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.flow.StateFlow

/** The whole UI: one tab per part of the app, each control wired to the app's own handler classes. */
@Composable
fun AppScreen(activity: MainActivity) {
    // rememberSaveable keeps the open tab across rotation and process recreation. Index 0 is home,
    // 1 account, 2 subscription and 3 profile, and every other value shows settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Fetched once and passed to both the home and the settings tab, so the two tabs act on the
    // same HomeViewModel.
    val home = remember { activity.viewModel(0, HomeViewModel::class.java) }
    val startupRunning = remember { mutableStateOf(false) }
    val startupError = remember { mutableStateOf<Any?>(null) }
    val scope = rememberCoroutineScope()
    // The Unit key never changes, so the startup task runs once per entry into composition and is
    // not relaunched on recomposition. It is handed startupRunning and startupError.
    LaunchedEffect(Unit) { MainActivityActions(activity, scope, activity, startupRunning, startupError).invoke() }
    Column(Modifier.fillMaxSize()) {
        val titles = listOf(R.string.tab_home, R.string.tab_account, R.string.tab_subscription, R.string.tab_profile, R.string.tab_settings)
        ScrollableTabRow(selectedTabIndex = tab) {
            titles.forEachIndexed { index, title -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(stringResource(title)) }) }
        }
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            (startupError.value as? String)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Only the selected tab is composed. State remembered inside a tab leaves composition
            // with it and starts over when the tab is picked again.
            when (tab) {
                0 -> HomeTab(activity, home)
                // The account tab's done callback switches back to the home tab.
                1 -> AccountTab(activity) { tab = 0 }
                2 -> SubscriptionTab(activity)
                3 -> ProfileTab(activity)
                else -> SettingsTab(activity, home)
            }
        }
    }
}

@Composable
private fun <T> StateFlow<T>.asMutableState(): MutableState<T> {
    // The state is seeded with the flow's current value, so the first frame has data before
    // collection starts. It is keyed on the flow, so a different flow gets a fresh state.
    val state = remember(this) { mutableStateOf(value) }
    // Collection runs while the caller stays composed. Unlike collectAsState, the result is
    // writable, but any write lasts only until the flow emits again.
    LaunchedEffect(this) { collect { state.value = it } }
    return state
}

@Composable
private fun HomeTab(activity: MainActivity, home: HomeViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState = home.uiState.asMutableState()
    val error by home.connectionError.collectAsState()
    // Once the user allows the VPN, the connect goes on.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == android.app.Activity.RESULT_OK) home.connect()
    }
    val ui = uiState.value
    val stateText = when (ui.connection) {
        ConnectionState.Connected -> R.string.tile_state_connected
        ConnectionState.Connecting -> R.string.tile_state_connecting
        ConnectionState.Reconnecting -> R.string.tile_state_reconnecting
        ConnectionState.Disconnected -> R.string.tile_state_disconnected
        ConnectionState.Failed -> R.string.tile_state_failed
    }
    Text(stringResource(R.string.home_state, stringResource(stateText)), style = MaterialTheme.typography.titleMedium)
    // error holds a string resource id, set by HomeViewModel when the last connect was refused.
    error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
    // The order of these cases matters. Connected maps to Disconnect first. A start in progress
    // maps to Cancel, and HomeUiState reports starting only while the connection is Disconnected.
    // Disconnected with no start, and Failed, both fall through to Connect.
    val action = when {
        ui.connection == ConnectionState.Connected -> ConnectButtonAction.Disconnect
        ui.starting || ui.connection == ConnectionState.Connecting || ui.connection == ConnectionState.Reconnecting -> ConnectButtonAction.Cancel
        else -> ConnectButtonAction.Connect
    }
    val label = when (action) {
        ConnectButtonAction.Connect -> R.string.action_connect
        ConnectButtonAction.Cancel -> R.string.action_cancel
        ConnectButtonAction.Disconnect -> R.string.action_disconnect
    }
    // Every press goes through HomeActions with kind 2, which receives the consent launcher and
    // the writable ui state. The chosen action above decides only the label.
    Button(onClick = { HomeActions(home, context, consent, uiState, 2).invoke() }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }

    // The provider's value is cast to AuthStore. The same store backs the invite and copy-id
    // buttons below.
    val authStore = activity.component.authStoreProvider.get() as AuthStore
    val template = stringResource(R.string.invite_message)
    val chooserTitle = stringResource(R.string.share_chooser_title)
    // The id is read on each tap: «Скопировать ID аккаунта» below may make it on this screen.
    OutlinedButton(onClick = { HomeActions(template, context, chooserTitle, mutableStateOf(InviteState(authStore.publicId.orEmpty())), 1).invoke() }) { Text(stringResource(R.string.action_invite)) }
    val copied = remember { mutableStateOf(false) }
    val authSetup = remember { AuthSetup(authStore) }
    // copied is written only by the lambda handed to ActionRunner kind 8, and the same state is
    // also passed to HomeActions kind 3.
    OutlinedButton(onClick = { HomeActions(context, authSetup, ActionRunner(context, 8, { copied.value = true }), copied, 3).invoke() }) {
        Text(stringResource(R.string.action_copy_id))
    }

    // The view model is taken from the activity's ViewModelProvider, so the notice's visibility
    // survives configuration changes. The row shows only while visible is true.
    val notice = remember { androidx.lifecycle.ViewModelProvider(activity)[NoticeViewModel::class.java] }
    if (notice.visible.collectAsState().value) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(stringResource(R.string.notice_text), Modifier.weight(1f))
            TextButton(onClick = { ActionRunner(notice, 1, {}).invoke() }) { Text(stringResource(R.string.action_close)) }
        }
    }
    // scope belongs to this tab's composition, so any coroutine the banner's actions launch on it
    // is cancelled when the home tab leaves composition.
    UpdateBanner(activity, scope)
    val uriHandler = LocalUriHandler.current
    TextButton(onClick = { ActionRunner(uriHandler, 4, context).invoke() }) { Text(stringResource(R.string.action_support)) }
    AboutButton(activity)
}

@Composable
private fun UpdateBanner(activity: MainActivity, scope: kotlinx.coroutines.CoroutineScope) {
    // With no release the banner draws nothing. The remembered started flag below is created only
    // once a release appears.
    val release = activity.updateRelease.value ?: return
    val started = remember { mutableStateOf(false) }
    val updater = activity.apkUpdater
    // Only a Failed updater state is shown here; any other state leaves failed null.
    val failed = updater.state.collectAsState().value as? Failed
    Text(stringResource(R.string.update_available))
    failed?.let { Text(stringResource(R.string.update_failed, it.reason), color = MaterialTheme.colorScheme.error) }
    // A non-null prompt asks for the install-unknown-apps permission. The tap clears the prompt
    // before opening this package's entry in system settings through a "package:" URI.
    if (updater.promptState.collectAsState().value != null) {
        Text(stringResource(R.string.update_install_permission))
        Button(onClick = {
            updater.promptState.value = null
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        }) { Text(stringResource(R.string.action_open_settings)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A failed download may be started again.
        Button(onClick = { HomeActions(scope, started, activity, release).invoke() }, enabled = !started.value || failed != null) { Text(stringResource(R.string.action_download)) }
        // Install and close both go through LaunchTask on the same scope with the same release,
        // and differ only by kind 0 and 1.
        OutlinedButton(onClick = { LaunchTask(scope, activity, release, 0).invoke() }) { Text(stringResource(R.string.action_install)) }
        TextButton(onClick = { LaunchTask(scope, activity, release, 1).invoke() }) { Text(stringResource(R.string.action_close)) }
    }
    TextButton(onClick = { ActionRunner(activity, 0, release).invoke() }) { Text(stringResource(R.string.action_open_download_page)) }
}

@Composable
private fun AboutButton(activity: MainActivity) {
    // Setting open to false removes AppDialog from composition, and its dispose step dismisses the
    // platform dialog. onDismiss resets open when the user dismisses the dialog. open is plain
    // remember, so the dialog is not shown again after recreation.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) { Text(stringResource(R.string.action_about)) }
    if (open) {
        AppDialog(DialogProperties(3, true), onDismiss = { open = false }) {
            Column(Modifier.padding(24.dp)) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { StatusMessageAction(activity, 0).invoke() }) { Text(stringResource(R.string.action_support)) }
                TextButton(onClick = { StatusMessageAction(activity, 1).invoke() }) { Text(stringResource(R.string.action_open_download_page)) }
            }
        }
    }
}

@Composable
private fun AccountTab(activity: MainActivity, onDone: () -> Unit) {
    val authStore = activity.component.authStoreProvider.get() as AuthStore
    val authSetup = remember { AuthSetup(authStore) }
    @Suppress("UNCHECKED_CAST")
    val step = remember(WelcomeStepAction(!authStore.prefs.getBoolean("onboarding_done", false))) as MutableState<Any?>
    val code = remember { mutableStateOf<Any?>("") }
    val saved = remember { mutableStateOf<Any?>(false) }
    when (step.value) {
        "welcome" -> {
            Text(stringResource(R.string.onboarding_welcome))
            Button(onClick = {
                ActionRunner(authSetup, 10, saved).invoke()
                StateUpdateAction(step, 1).invoke()
            }) { Text(stringResource(R.string.action_start)) }
            OutlinedButton(onClick = { StateUpdateAction(step, 2).invoke() }) { Text(stringResource(R.string.action_have_id)) }
        }
        "id_login" -> {
            // Each edit goes through StateSetterAction, which is given step as well as code.
            OutlinedTextField(value = code.value.toString(), onValueChange = { StateSetterAction(code, step, 0).invoke(it) }, label = { Text(stringResource(R.string.account_id)) })
            OutlinedButton(onClick = { StateUpdateAction(step, 3).invoke() }) { Text(stringResource(R.string.action_back)) }
        }
        else -> {
            // Any step other than the two above lands here. Done passes onDone, the tab's way back
            // to home, to ActionRunner kind 11.
            Text(stringResource(R.string.account_id_value, authSetup.getAccountId()))
            Button(onClick = { ActionRunner(authSetup, 11, onDone).invoke() }) { Text(stringResource(R.string.action_done)) }
        }
    }
}

@Composable
private fun SubscriptionTab(activity: MainActivity) {
    val vm = remember { activity.viewModel(10, SubscriptionViewModel::class.java) }
    @Suppress("UNCHECKED_CAST")
    val page = remember(InitialValueSupplier(5)) as MutableState<Any?>
    @Suppress("UNCHECKED_CAST")
    val plan = remember(DeferredProvider(3)) as MutableState<Any?>
    val price = remember { mutableStateOf<Any?>(null) }
    val offerVisible = remember { mutableStateOf<Any?>(true) }
    val buyLabel = remember { mutableStateOf<Any?>(null) }
    val submitted = remember { mutableStateOf<Any?>(false) }
    val message = remember { mutableStateOf<Any?>(null) }
    val failedText = stringResource(R.string.payment_failed)
    val startingText = stringResource(R.string.payment_starting)
    // The view model's flows are untyped, so each is cast to StateFlow and collected as Any?.
    // entitlement is shown through toString.
    val entitlement by (vm.entitlementState as StateFlow<*>).collectAsState()
    val error by (vm.errorState as StateFlow<*>).collectAsState()
    val paymentUrl by (vm.pendingPayment as StateFlow<*>).collectAsState()
    Text(stringResource(R.string.subscription_state, entitlement.toString()))
    // A String error is shown as it is, and any other non-null error falls back to the generic
    // refresh-failed text.
    error?.let { Text(it as? String ?: stringResource(R.string.subscription_refresh_failed), color = MaterialTheme.colorScheme.error) }
    paymentUrl?.let { Text(stringResource(R.string.payment_page, it.toString())) }
    OutlinedButton(onClick = { vm.refresh() }) { Text(stringResource(R.string.action_refresh)) }
    // The three plan pages share one option list. Every other page value shows the chosen plan and
    // the buy controls.
    when (page.value) {
        SubscriptionPage.PLANS, SubscriptionPage.MONTHLY, SubscriptionPage.QUARTERLY -> {
            for (option in listOf("monthly", "3month", "yearly")) {
                // Each option gets its own ComposableSlot. A pick goes through StateSetterAction
                // kind 1 with both plan and page.
                ComposableSlot({ StateSetterAction(plan, page, 1).invoke(it) }, { option }, 0, 0).Show()
            }
            Row {
                TextButton(onClick = { StateUpdateAction(page, 8).invoke() }) { Text(stringResource(R.string.plan_monthly)) }
                TextButton(onClick = { StateUpdateAction(page, 9).invoke() }) { Text(stringResource(R.string.plan_quarterly)) }
            }
        }
        else -> {
            Text(stringResource(R.string.plan_selected, plan.value.toString()))
            // Copies the plan into price on each composition of this branch, before ScreenContent
            // is built with it.
            price.value = plan.value
            // On buy, MainActivityActions first gets the failure text, submitted and the chosen
            // plan. Then ActionRunner kind 7 gets a lambda that sets submitted to the PlanOption's
            // plan.
            ScreenContent(false, offerVisible, price, { startingText }, plan, { chosen: Any? ->
                MainActivityActions(vm, failedText, submitted, chosen.toString(), "").invoke()
                ActionRunner({ option: Any? -> submitted.value = (option as PlanOption).plan }, 7, PlanOption(chosen.toString())).invoke()
            }, buyLabel).Show()
            // With no pending payment URL, the details message falls back to the payment-failed
            // text.
            TextButton(onClick = { ActionRunner(PaymentMessage(paymentUrl?.toString() ?: failedText), 6, message).invoke() }) {
                Text(stringResource(R.string.action_details))
            }
            (message.value as? String)?.let { Text(it) }
            TextButton(onClick = { StateUpdateAction(page, 13).invoke() }) { Text(stringResource(R.string.action_back)) }
        }
    }
}

@Composable
private fun ProfileTab(activity: MainActivity) {
    val context = LocalContext.current
    val vm = remember { activity.viewModel(13, ProfileViewModel::class.java) }
    // recoveryId stays null, shown as a dash, until a refresh stores one. ProfileViewModel keeps
    // the old id when a refresh has no session or fails.
    val recoveryId by vm.recoveryId.collectAsState()
    val refreshing = remember { mutableStateOf(false) }
    Text(stringResource(R.string.recovery_id, recoveryId ?: "—"))
    OutlinedButton(onClick = { ActionRunner(vm, 5, refreshing).invoke() }) { Text(stringResource(R.string.action_refresh)) }
    val contact = remember { mutableStateOf(ContactInfo("")) }
    // A fresh ContactInfo replaces the old one on each keystroke. orEmpty shows an absent phone as
    // an empty field.
    OutlinedTextField(value = contact.value.phone.orEmpty(), onValueChange = { contact.value = ContactInfo(it) }, label = { Text(stringResource(R.string.contact_phone)) })
    OutlinedButton(onClick = { ActionRunner(context, 9, contact).invoke() }) { Text(stringResource(R.string.action_share_phone)) }
    @Suppress("UNCHECKED_CAST")
    val filter = remember(InitialValueSupplier(16)) as MutableState<Any?>
    // The label shows the filter's current value through toString, whatever type its supplier
    // began it with.
    TextButton(onClick = { ActionRunner(ListFilter.All, 3, filter).invoke() }) { Text(stringResource(R.string.filter_all, filter.value.toString())) }
    val picked = remember { mutableStateOf("") }
    // The option is rebuilt on each recomposition with its localized title. The pick lambda stores
    // that title in picked, which is shown once non-empty.
    val option = OptionItem("servers", stringResource(R.string.option_servers))
    TextButton(onClick = { ActionRunner({ item: Any? -> picked.value = (item as OptionItem).title }, 2, option).invoke() }) { Text(option.title) }
    if (picked.value.isNotEmpty()) Text(picked.value)
    // The option-sheet slot writes its pick as text into the same picked state as the button
    // above.
    ComposableSlot({ picked.value = it.toString() }, { activity.getString(R.string.option_sheet) }, 0, 1).Show()
}

@Composable
private fun SettingsTab(activity: MainActivity, home: HomeViewModel) {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    Text(stringResource(R.string.settings_config_hint))
    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), minLines = 4)
    // Connect stays disabled until the text has a non-blank character. A line whose first word is
    // Jc followed by "=" marks an AmneziaWG config, and anything else counts as WireGuard. With
    // the i and m flags, "[Interface]\n  jc = 4" matches on its second line despite the lowercase
    // letters and leading spaces.
    Button(onClick = {
        val protocol = if (Regex("(?im)^\\s*Jc\\s*=").containsMatchIn(text)) VpnProtocol.AmneziaWG else VpnProtocol.WireGuard
        val settings = SettingsState(VpnConfig(context.getString(R.string.settings_own_config), protocol, text))
        MainActivityActions(context, settings, home, { name: Any? -> result.value = name.toString() }, { error: Any? -> result.value = error.toString() }).invoke()
    }, enabled = text.isNotBlank()) { Text(stringResource(R.string.action_connect_config)) }
    if (result.value.isNotEmpty()) Text(result.value)
    // DeferredProvider(14) is invoked on each recomposition, so the readiness text is read afresh
    // every time the tab redraws.
    val engineReady = DeferredProvider(14).invoke()
    Text(stringResource(R.string.engine_ready, engineReady.toString()))
    // Only a non-null error from the service's debug info is shown.
    DrariRelService.debugInfo.collectAsState().value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Composes a Java composable slot (a Function2 of Composer and flags) in place. */
@Composable
private fun Function2<*, *, *>.Show() {
    // The cast lets Compose call the slot with the current composer and flags, which composes its
    // content at this point in the tree.
    @Suppress("UNCHECKED_CAST")
    (this as @Composable () -> Unit)()
}
