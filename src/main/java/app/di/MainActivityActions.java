/*
 * Bundles three main-activity actions behind Function0. The kind is fixed by which constructor is
 * used: startup work, opening a VPN config, or submitting a payment. The five Object fields are
 * reused with a different meaning for each kind and cast back inside invoke. The startup branch
 * first tries to resume a pending APK install intent and falls back to a permission prompt while
 * the updater still needs permission. It then launches the install, update-check and startup
 * coroutines in the supplied scope.
 */
package app.di;

import androidx.lifecycle.ViewModelKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.compose.runtime.MutableState;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;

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
import app.update.NeedsPermission;
import app.update.PermissionPrompt;
import app.update.ReadyToInstall;
import app.util.UiActions;

public final class MainActivityActions implements Function0 {
    public final int kind;

    public final Object context;
    public final Object target;
    public final Object scope;
    public final Object stateHolder;
    public final Object callback;

    @Override
    public final Object invoke() {
        switch (kind){
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                CoroutineScope launchScope = (CoroutineScope) scope;
                Context startupContext = (Context) context;
                MutableState startupRunning = (MutableState) stateHolder;
                MutableState startupError = (MutableState) callback;

                ApkUpdater updater = mainActivity.getApkUpdater();
                Intent pendingIntent = updater.pendingInstallIntent;
                Unit unit = Unit.INSTANCE;
                boolean launched;
                // A null intent means no install is waiting, so launched stays false.
                if (pendingIntent == null) {
                    launched = false;
                } else {
                    // The pending install intent is used only once
                    updater.pendingInstallIntent = null;
                    Object result;
                    try {
                        // startActivity may throw, for example when no activity can handle the
                        // intent. The failure is caught as a Result.Failure and counts as not
                        // launched.
                        updater.context.startActivity(pendingIntent);
                        result = unit;
                    } catch (Throwable e) {
                        result = ResultKt.createFailure(e);
                    }
                    launched = !(result instanceof Result.Failure);
                }
                // The prompt appears only if no intent was launched and the updater still reports
                // NeedsPermission. For example, a pending intent that starts successfully
                // suppresses the prompt even in NeedsPermission.
                if (!launched && mainActivity.getApkUpdater().state.getValue() instanceof NeedsPermission) {
                    MutableStateFlow promptState = mainActivity.getApkUpdater().promptState;
                    promptState.setValue(PermissionPrompt.INSTANCE);
                }
                // The state is read again after the install attempt; ReadyToInstall schedules
                // PendingInstallTask.
                if (mainActivity.getApkUpdater().state.getValue() instanceof ReadyToInstall) {
                    BuildersKt.launch(launchScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PendingInstallTask(mainActivity, null));
                }
                // The update check and startup task are always launched, whatever the install
                // outcome, and invoke does not wait for either.
                BuildersKt.launch(launchScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateCheckTask(mainActivity, null));
                BuildersKt.launch(launchScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartupTask(mainActivity, startupContext, startupRunning, startupError, null));
                return unit;
            }
            case 1: {
                SettingsState settings = (SettingsState) target;
                VpnConfig config = settings.config;
                Context uiContext = (Context) context;
                HomeViewModel homeViewModel = (HomeViewModel) scope;
                Function1 onOpened = (Function1) stateHolder;
                Function1 onError = (Function1) callback;

                // All the work happens in UiActions.openConfig, which receives both callbacks.
                UiActions.openConfig(uiContext, config, homeViewModel, onOpened, onError);
                return Unit.INSTANCE;
            }
            default:{

                MutableState flag = (MutableState) stateHolder;
                // The flag is cleared before the payment coroutine starts, so the UI reacts at
                // once.
                flag.setValue(false);
                // The request is built from the package id, the constant 5 and the slot token.
                PaymentRequest request = new PaymentRequest((String) context, 5, (String) callback);

                SubscriptionViewModel subscriptionViewModel = (SubscriptionViewModel) target;
                String failedText = (String) scope;
                // Throws if failedText is null, before any coroutine is launched.
                Intrinsics.checkNotNullParameter(failedText, "failedText");
                // The submission runs in the view model's scope and stops if that view model is
                // cleared.
                BuildersKt.launch(ViewModelKt.getViewModelScope(subscriptionViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SubmitPaymentTask(subscriptionViewModel, request, failedText, null));
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * This constructor sets kind 0 for startup: the running and error states go into stateHolder
     * and callback.
     */
    public MainActivityActions(MainActivity mainActivity, CoroutineScope launchScope, Context startupContext, MutableState startupRunning, MutableState startupError) {
        kind = 0;
        target = mainActivity;
        scope = launchScope;
        context = startupContext;
        stateHolder = startupRunning;
        callback = startupError;
    }

    /**
     * This constructor sets kind 1 for opening a config: the success and error callbacks go into
     * stateHolder and callback.
     */
    public MainActivityActions(Context context, SettingsState settings, HomeViewModel homeViewModel, Function1 onOpened, Function1 onError){
        kind = 1;
        this.context = context;
        target = settings;
        scope = homeViewModel;
        this.stateHolder = onOpened;
        this.callback = onError;
    }

    /**
     * Kind 2: submits a payment. The package id lands in the context field and failedText in
     * scope, so these fields do not hold what their names say.
     */
    public MainActivityActions(SubscriptionViewModel subscriptionViewModel, String failedText, MutableState flag, String packageId, String slotToken){
        kind = 2;
        target = subscriptionViewModel;
        scope = failedText;
        stateHolder = flag;
        context = packageId;
        callback = slotToken;
    }
}
