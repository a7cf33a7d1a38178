package app.di;

import J.Y0_2;
import J.a0_2;
import J4.a_2;
import K4.k_2;
import U4.z_2;
import v4.o_2;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.drarirel.app.MainActivity;
import com.drarirel.app.vpn.DrariRelService;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;

import app.auth.AuthSetup;
import app.clipboard.ClipboardHelper;
import app.home.ConnectButtonAction;
import app.home.HomeUiState;
import app.home.HomeViewModel;
import app.invite.InviteState;
import app.release.ReleaseInfo;
import app.vpn.DebugInfo;
import app.vpn.DrariRelCompanion;
import app.vpn.ConnectionState;
import app.vpn.VkTurnNotifier;

/**
 * Zero-argument action for the home screen, where kind selects the branch and how the untyped
 * fields are cast. Kind 0 comes only from the four-argument constructor, while the other kinds
 * come from the general one.
 */
public final class HomeActions implements a_2 {
    public final int kind;

    public final Object target;
    public final Object launcher;
    public final Object context;
    public final a0_2 connectionStateHolder;

    @Override
    public final Object c() {
        switch (this.kind){
            case 0:{
                Z4.e_2 scope = (Z4.e_2) this.target;
                a0_2 startedFlag = this.connectionStateHolder;
                MainActivity mainActivity = (MainActivity) this.context;
                ReleaseInfo releaseInfo = (ReleaseInfo) this.launcher;
                // Flag is set before the download task is launched, so the started state shows at
                // once.
                startedFlag.setValue(true);
                z_2.u(scope, null, 0, new UpdateDownloadTask(mainActivity, releaseInfo, null), 3);
                return o_2.a;
            }
            case 1: {
                String string = (String) this.target;
                String inviteMessage = string;
                Object[] formatArgs = new Object[3];
                formatArgs[0] = "Example Connect";
                // The template is formatted with three arguments: app name, invite code and
                // channel link. Extra arguments are ignored, while a fourth placeholder would make
                // String.format throw.
                formatArgs[1] = (String) ((InviteState) this.connectionStateHolder.getValue()).code;
                formatArgs[2] = "https://t.me/example_channel";
                k_2.e(inviteMessage, "template");
                k_2.e(formatArgs[1], "code");

                String shareText = String.format(inviteMessage, Arrays.copyOf(formatArgs, 3));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);

                // In this branch the launcher field carries the chooser title string.
                Intent chooser = Intent.createChooser(intent, (String) this.launcher);
                ((Context) this.context).startActivity(chooser);
                return o_2.a;
            }
            case 2: {
                Y0_2 connectionState = this.connectionStateHolder;

                ConnectionState connection = ((HomeUiState) connectionState.getValue()).connection;
                boolean starting = ((HomeUiState) connectionState.getValue()).starting;
                k_2.e(connection, "connection");
                // Connected maps to Disconnect. Starting, Connecting or Reconnecting map to
                // Cancel. Anything else, such as Disconnected, maps to Connect.
                ConnectButtonAction action = connection == ConnectionState.Connected ? ConnectButtonAction.Disconnect : ((starting || connection == ConnectionState.Connecting || connection == ConnectionState.Reconnecting) ? ConnectButtonAction.Cancel : ConnectButtonAction.Connect);

                HomeViewModel vpnConnector = (HomeViewModel) this.target;
                Context context = (Context) this.context;

                // Branches rely on ConnectButtonAction declaring Connect, Cancel, Disconnect in
                // that order, so reordering the enum changes which branch runs.
                switch (action.ordinal()){
                    // CONNECT
                    case 0: {
                        // prepare returns null once VPN permission is granted. Otherwise the
                        // returned intent has to be launched to ask the user.
                        Intent prepareIntent = VpnService.prepare(context);
                        if(prepareIntent == null){
                            DrariRelService.Companion.getClass();
                            X4.C _debugInfoF = DrariRelService._debugInfo;

                            DebugInfo _debugInfoV = (DebugInfo) ((X4.X_2) DrariRelService._debugInfo).getValue();
                            k_2.e(_debugInfoV, "it");
                            // Debug info is replaced with an adjusted copy before connecting.
                            DebugInfo _debugInfoV2 = DebugInfo.copy$default(_debugInfoV, false, false, null, null, null, 27);
                            ((X4.X_2) _debugInfoF).i(_debugInfoV2);

                            vpnConnector.connect();
                        }
                        else {
                            ((d.i_2) launcher).K(prepareIntent);
                        }
                        return o_2.a;
                    }
                    case 1: {
                        // CANCEL
                        // If user taps cancel, stop the service.
                        Log.i("HomeViewModel", "User cancelled the connect attempt");
                        // After stopping, the connect job is cancelled and dropped, the error is
                        // cleared, and Disconnected is published from here.
                        vpnConnector.stopVpn();

                        U4.i0_2 job = vpnConnector.connectJob;
                        // Job is null when no connect is in progress.
                        if (job != null) job.a(null);
                        vpnConnector.connectJob = null;
                        vpnConnector.connectionError.i(null);

                        DrariRelService.Companion.getClass();
                        ConnectionState disconnected = ConnectionState.Disconnected;
                        DrariRelCompanion.setState(disconnected);

                        VkTurnNotifier.dismiss(context);
                        return o_2.a;
                    }
                    case 2: {
                        // DISCONNECT
                        vpnConnector.stopVpn();
                        VkTurnNotifier.dismiss(context);

                        return o_2.a;
                    }
                    default: {
                        // Unreachable while the enum has exactly three values.
                        throw new NoWhenBranchMatchedException();
                    }
                }
            }
            default:
                // Default kind: copies the account id to the clipboard, clears the flag, then runs
                // the follow-up action in that order.
                String string = ((AuthSetup) this.context).getAccountId();
                ClipboardHelper.copyText((Context) this.target, string);
                Object holder = this.connectionStateHolder;

                ((a0_2) holder).setValue(false);
                holder = this.launcher;

                ((a_2) holder).c();
                return (Object) o_2.a;
        }
    }

    public HomeActions(Z4.e_2 scope, a0_2 stateSetter, MainActivity appContext, ReleaseInfo releaseInfo) {
        this.kind = 0;
        this.target = scope;
        this.connectionStateHolder = stateSetter;
        this.context = appContext;
        this.launcher = releaseInfo;
    }

    /**
     * General constructor for kinds 1 and up. Each field is cast by kind, so the arguments must
     * match what that branch expects.
     */
    public HomeActions(Object target, Object context, Object launcher, a0_2 connectionStateHolder, int kind) {
        this.kind = kind;
        this.target = target;
        this.context = context;
        this.launcher = launcher;
        this.connectionStateHolder = connectionStateHolder;
    }

}
