/*
 * Packs four home-screen button actions into one Function0, chosen by kind: starting an update
 * download, sharing an invite code, handling the connect button, and copying the account id. The
 * three Object fields and the state field carry different things for each kind, and each branch
 * casts them to its own types. The connect branch works out whether the button means Connect,
 * Cancel or Disconnect from the current HomeUiState. It then either asks for VPN consent and
 * connects, stops a pending attempt, or tears down the running connection.
 */
package app.di;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.MutableStateFlow;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.drarirel.app.MainActivity;
import com.drarirel.app.vpn.DrariRelService;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import kotlin.NoWhenBranchMatchedException;

import app.auth.AuthSetup;
import app.clipboard.ClipboardHelper;
import app.home.ConnectButtonAction;
import app.home.HomeUiState;
import app.home.HomeViewModel;
import app.invite.InviteState;
import app.release.ReleaseInfo;
import app.vpn.DebugInfo;
import app.vpn.ConnectionState;
import app.vpn.VkTurnNotifier;

public final class HomeActions implements Function0 {
    public final int kind;

    public final Object target;
    public final Object launcher;
    public final Object context;
    /**
     * Depending on kind, this holds the download-started flag, the InviteState, the HomeUiState or
     * the copied flag.
     */
    public final MutableState connectionStateHolder;

    @Override
    public final Object invoke() {
        switch (this.kind){
            case 0:{
                CoroutineScope scope = (CoroutineScope) this.target;
                MutableState startedFlag = this.connectionStateHolder;
                MainActivity mainActivity = (MainActivity) this.context;
                ReleaseInfo releaseInfo = (ReleaseInfo) this.launcher;
                // The flag is set before the download coroutine is launched, so the UI shows the
                // download as started right away.
                startedFlag.setValue(true);
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateDownloadTask(mainActivity, releaseInfo, null));
                return Unit.INSTANCE;
            }
            case 1: {
                String template = (String) this.target;
                Object[] formatArgs = new Object[3];
                formatArgs[0] = "Example Connect";
                // The code is read at click time, so the share text always uses the current invite
                // code.
                formatArgs[1] = ((InviteState) this.connectionStateHolder.getValue()).code;
                formatArgs[2] = "https://t.me/example_channel";
                Intrinsics.checkNotNullParameter(template, "template");
                // Throws if the invite code is null, before any formatting or intent is built.
                Intrinsics.checkNotNullParameter(formatArgs[1], "code");

                // The template receives three positional arguments: app name, code and channel
                // link. Extra arguments are ignored, but a placeholder that needs a fourth
                // argument throws MissingFormatArgumentException.
                String shareText = String.format(template, Arrays.copyOf(formatArgs, 3));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);

                // In this branch the launcher field holds the chooser title.
                Intent chooser = Intent.createChooser(intent, (String) this.launcher);
                ((Context) this.context).startActivity(chooser);
                return Unit.INSTANCE;
            }
            case 2: {
                State uiState = this.connectionStateHolder;

                ConnectionState connection = ((HomeUiState) uiState.getValue()).connection;
                boolean starting = ((HomeUiState) uiState.getValue()).starting;
                Intrinsics.checkNotNullParameter(connection, "connection");
                // For example: Connected gives Disconnect, even while starting. Connecting or
                // Reconnecting gives Cancel, and so does any state while starting is true. Any
                // other state with starting false gives Connect.
                ConnectButtonAction action = connection == ConnectionState.Connected ? ConnectButtonAction.Disconnect : ((starting || connection == ConnectionState.Connecting || connection == ConnectionState.Reconnecting) ? ConnectButtonAction.Cancel : ConnectButtonAction.Connect);

                HomeViewModel vpnConnector = (HomeViewModel) this.target;
                Context context = (Context) this.context;

                // The case numbers assume the enum order Connect, Cancel, Disconnect, so
                // reordering ConnectButtonAction would send taps to the wrong branch.
                switch (action.ordinal()){
                    // CONNECT
                    case 0: {
                        // prepare returns null when the app already holds VPN consent. Otherwise
                        // it returns an intent for the user to approve, and that intent is sent
                        // through the result launcher instead of connecting here.
                        Intent prepareIntent = VpnService.prepare(context);
                        if(prepareIntent == null){
                            DrariRelService.Companion.getClass();
                            MutableStateFlow debugInfoFlow = DrariRelService._debugInfo;

                            DebugInfo debugInfo = (DebugInfo) debugInfoFlow.getValue();
                            Intrinsics.checkNotNullParameter(debugInfo, "it");
                            // Clears any earlier error in the shared debug info before a new
                            // connect attempt starts.
                            debugInfoFlow.setValue(debugInfo.withoutError());

                            vpnConnector.connect();
                        }
                        else {
                            ((ManagedActivityResultLauncher) launcher).launch(prepareIntent);
                        }
                        return Unit.INSTANCE;
                    }
                    case 1: {
                        // CANCEL
                        // If user taps cancel, stop the service.
                        Log.i("HomeViewModel", "User cancelled the connect attempt");
                        // Teardown runs in this order: stop the VPN, cancel and drop the connect
                        // job, clear the error, publish Disconnected, then dismiss the
                        // notification.
                        vpnConnector.stopVpn();

                        Job job = vpnConnector.connectJob;
                        if (job != null) job.cancel((CancellationException) null);
                        vpnConnector.connectJob = null;
                        vpnConnector.connectionError.setValue(null);

                        DrariRelService.Companion.getClass();
                        DrariRelService.updateState(ConnectionState.Disconnected);

                        VkTurnNotifier.dismiss(context);
                        return Unit.INSTANCE;
                    }
                    case 2: {
                        // DISCONNECT
                        // A tunnel from the user's own config runs in DrariRelService, outside the
                        // engine; while it is up, the service's own disconnect ends it too.
                        if (DrariRelService.Companion.getConnectedSinceEpochMs().getValue() != null) {
                            context.startService(new Intent(context, DrariRelService.class).setAction(DrariRelService.ACTION_DISCONNECT));
                        }
                        // The engine is stopped and the notification dismissed whether or not the
                        // service disconnect above was sent.
                        vpnConnector.stopVpn();
                        VkTurnNotifier.dismiss(context);

                        return Unit.INSTANCE;
                    }
                    default: {
                        throw new NoWhenBranchMatchedException();
                    }
                }
            }
            default:
                // Copies the account id to the clipboard using target as the Context, clears the
                // flag, and then calls the launcher callback.
                String accountId = ((AuthSetup) this.context).getAccountId();
                ClipboardHelper.copyText((Context) this.target, accountId);

                this.connectionStateHolder.setValue(false);

                ((Function0) this.launcher).invoke();
                return Unit.INSTANCE;
        }
    }

    /**
     * This constructor is fixed to kind 0. The release goes into the launcher field and the
     * activity into the context field.
     */
    public HomeActions(CoroutineScope scope, MutableState startedFlag, MainActivity mainActivity, ReleaseInfo releaseInfo) {
        this.kind = 0;
        this.target = scope;
        this.connectionStateHolder = startedFlag;
        this.context = mainActivity;
        this.launcher = releaseInfo;
    }

    /**
     * This is the general constructor for the other kinds; the caller must pair each field with
     * what that kind casts it to.
     */
    public HomeActions(Object target, Object context, Object launcher, MutableState connectionStateHolder, int kind) {
        this.kind = kind;
        this.target = target;
        this.context = context;
        this.launcher = launcher;
        this.connectionStateHolder = connectionStateHolder;
    }

}
