package app.di;

import J.a0_2;
import J4.a_2;
import J4.c_2;
import K4.k_2;
import U4.z_2;
import v4.o_2;

import android.content.Context;
import android.content.Intent;

import com.drarirel.app.MainActivity;

import app.billing.SubmitPaymentTask;
import app.billing.SubscriptionViewModel;
import app.config.VpnConfig;
import app.home.HomeViewModel;
import app.home.SettingsState;
import app.payment.PaymentRequest;
import app.update.ApkUpdater;
import app.update.AwaitingPermission;
import app.update.PermissionPrompt;
import app.update.ReadyToInstall;
import app.util.UiActions;

/**
 * Zero-argument action bundling three unrelated jobs. The constructor used fixes kind and how the
 * five untyped fields are cast, so a field may only be read under its own kind.
 */
public final class MainActivityActions implements a_2 {
    public final int kind;

    public final Object context;
    public final Object target;
    public final Object scope;
    public final Object stateHolder;
    public final Object callback;

    @Override
    public final Object c() {
        switch (kind){
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                Z4.e_2 scope2 = (Z4.e_2) scope;
                Context context2 = (Context) context;
                a0_2 stateHolder2 = (a0_2) stateHolder;
                a0_2 callback2 = (a0_2) callback;

                ApkUpdater updater = mainActivity.getApkUpdater();
                Intent pendingIntent = updater.pendingInstallIntent;
                o_2 unit = o_2.a;
                boolean launched;
                if (pendingIntent == null) {
                    launched = false;
                } else {
                    // The pending install intent is used only once
                    updater.pendingInstallIntent = null;
                    Object result;
                    // A throwing startActivity is caught here instead of escaping the action, and
                    // its outcome sets launched.
                    try {
                        updater.context.startActivity(pendingIntent);
                        result = unit;
                    } catch (Throwable e) {
                        result = s4.c_2.d(e);
                    }
                    launched = !(result instanceof v4.j_2);
                }
                // When nothing was launched and the updater still waits on permission, the
                // permission prompt is posted again.
                if (!launched && ((X4.X_2) mainActivity.getApkUpdater().state.g).getValue() instanceof AwaitingPermission) {
                    X4.X_2 promptState = mainActivity.getApkUpdater().promptState;
                    PermissionPrompt prompt = PermissionPrompt.INSTANCE;
                    promptState.getClass();
                    promptState.j(null, prompt);
                }
                // A download already ready to install gets its own task, launched before the
                // update check and startup tasks.
                if (((X4.X_2) mainActivity.getApkUpdater().state.g).getValue() instanceof ReadyToInstall) {
                    z_2.u(scope2, null, 0, new PendingInstallTask(mainActivity, null), 3);
                }
                // Tasks are launched on the same scope in this order: pending install, update
                // check, startup.
                z_2.u(scope2, null, 0, new UpdateCheckTask(mainActivity, null), 3);
                z_2.u(scope2, null, 0, new StartupTask(mainActivity, context2, stateHolder2, callback2, null), 3);
                return unit;
            }
            case 1: {
                SettingsState packageConfig = (SettingsState) target;
                VpnConfig config = packageConfig.config;
                Context context2 = (Context) context;
                HomeViewModel scope2 = (HomeViewModel) scope;
                c_2 stateHolder2 = (c_2) stateHolder;
                c_2 callback2 = (c_2) callback;

                UiActions.openConfig(context2, config, scope2, stateHolder2, callback2);
                return o_2.a;
            }
            default:{

                // The flag is reset before the payment request is built and submitted.
                a0_2 flag = (a0_2) stateHolder;
                flag.setValue(false);
                // Request built from the two strings passed in, with 5 as its middle argument.
                PaymentRequest request = new PaymentRequest((String) context, 5, (String) callback);

                SubscriptionViewModel subscriptionViewModel = (SubscriptionViewModel) target;
                String text = (String) scope;
                k_2.e(text, "failedText");
                z_2.u(androidx.lifecycle.V_2.h(subscriptionViewModel), null, 0, new SubmitPaymentTask(subscriptionViewModel, request, text, null), 3);
                return o_2.a;
            }
        }
    }

    /**
     * Kind 0: startup work for the activity.
     */
    public MainActivityActions(MainActivity mainActivity, Z4.e_2 scope2, Context context2, a0_2 stateHolder2, a0_2 callback2) {
        kind = 0;
        target = mainActivity;
        scope = scope2;
        context = context2;
        stateHolder = stateHolder2;
        callback = callback2;
    }

    /**
     * Kind 1: opens the given config through UiActions.
     */
    public MainActivityActions(Context context, SettingsState packageConfig, HomeViewModel scope2, c_2 stateHolder2, c_2 callback2){
        kind = 1;
        this.context = context;
        target = packageConfig;
        scope = scope2;
        this.stateHolder = stateHolder2;
        this.callback = callback2;
    }

    /**
     * Kind 2: submits a payment. The request text lands in the context field and failedText in
     * scope, so these fields do not hold what their names say.
     */
    public MainActivityActions(SubscriptionViewModel subscriptionViewModel, String failedText, a0_2 flag, String requestText, String requestExtra){
        kind = 2;
        target = subscriptionViewModel;
        scope = failedText;
        stateHolder = flag;
        context = requestText;
        callback = requestExtra;
    }
}
