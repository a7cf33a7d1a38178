/*
 * Runs one of thirteen small UI actions chosen by the kind integer: kinds 0 to 11 have their own
 * branches, and every other value goes to the default branch. Each branch reads its inputs from
 * the two untyped fields target and payload and casts them to the types that kind expects. Most
 * branches set a Compose state or state flow, call a supplied function, or open a link or a share
 * sheet. The default branch is different: it reads a process's output line by line, emits parsed
 * log entries through coroutines and passes other lines to a fallback printer. Every branch
 * returns Unit.INSTANCE.
 */
package app.di;

import androidx.lifecycle.ViewModelKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.platform.UriHandler;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.drarirel.app.MainActivity;
import com.drarirel.app.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

import app.auth.AuthSetup;
import app.auth.ContactInfo;
import app.billing.PaymentMessage;
import app.billing.PlanOption;
import app.filter.ListFilter;
import app.logging.LogEmitTask;
import app.logging.LogEntry;
import app.logging.LogHub;
import app.notice.NoticeViewModel;
import app.options.OptionItem;
import app.profile.ProfileRefreshTask;
import app.profile.ProfileViewModel;
import app.release.ReleaseInfo;
import app.connect.AuthStore;
import app.update.ApkUpdater;
import app.util.LogLineParser;

public final class ActionRunner implements Function0 {
    /**
     * Selects the branch in invoke. The meaning of target and payload depends on it, and a
     * mismatched pair fails with a ClassCastException only when invoke runs, not at construction.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    @Override
    public final Object invoke() {
        // Negative values and values above 11 reach the default branch, which expects a Process in
        // target and a LogHub in payload.
        switch (kind){
            case 0: {
                ApkUpdater updater = ((MainActivity) this.target).getApkUpdater();
                // The payload must be a ReleaseInfo, and its downloadUrl may be null.
                String url = ((ReleaseInfo) payload).downloadUrl;
                if(url != null){
                    // A null URL, or one that the StringsKt.isBlank check flags, falls back to the fixed
                    // address below.
                    url = !StringsKt.isBlank(url) ? url : null;
                    if(url != null){
                        updater.openUrl(url);
                        return Unit.INSTANCE;
                    }
                }
                // When the system property is set, its value replaces the built-in download
                // address. Either way openUrl receives a non-null string.
                url = System.getProperty("drarirel.update.apk", "https://updates.example/download/app.apk");
                updater.openUrl(url);
                return Unit.INSTANCE;
            }
            case 1: {
                NoticeViewModel viewModel = (NoticeViewModel) target;
                MutableStateFlow visible = viewModel.visible;
                // getClass() works as a null check on the flow. The notice is hidden before the
                // callback runs, so the callback already sees visible as false.
                visible.getClass();
                visible.setValue(Boolean.FALSE);
                Function0 callback = (Function0) payload;
                callback.invoke();
                return Unit.INSTANCE;
            }
            case 2: {
                // Kinds 2 and 7 share the same layout: the callback is in target and its argument
                // is in payload. Kind 2 passes an OptionItem and kind 7 a PlanOption.
                Function1 callback = (Function1) target;

                OptionItem item = (OptionItem) this.payload;
                callback.invoke(item);

                return Unit.INSTANCE;
            }
            case 3: {
                ListFilter filter = (ListFilter) target;

                // The chosen filter comes from target, and the state holder that receives it comes
                // from payload.
                MutableState filterState = (MutableState) payload;
                filterState.setValue(filter);
                return Unit.INSTANCE;
            }
            case 4: {
                UriHandler uriHandler = (UriHandler) target;

                Context context = (Context) payload;
                String url = context.getString(R.string.link_support);
                // Throws before any link is opened if the resource lookup returned null.
                Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                uriHandler.openUri(url);
                return Unit.INSTANCE;
            }
            case 5: {
                ProfileViewModel viewModel = (ProfileViewModel) target;

                MutableState flag = (MutableState) payload;
                // The flag is cleared before the refresh coroutine is even scheduled, so the UI
                // sees false right away. The refresh runs in viewModelScope and is cancelled if
                // the view model is cleared.
                flag.setValue(false);


                BuildersKt.launch(ViewModelKt.getViewModelScope(viewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ProfileRefreshTask(viewModel, null));
                return Unit.INSTANCE;
            }
            case 6: {
                PaymentMessage paymentMessage = (PaymentMessage) target;

                String text = paymentMessage.text;
                MutableState messageState = (MutableState) payload;
                // Copies the message text into the state passed in payload; a null text is stored
                // as is.
                messageState.setValue(text);
                return Unit.INSTANCE;
            }
            case 7: {
                PlanOption option = (PlanOption) payload;

                Function1 callback = (Function1) target;
                callback.invoke(option);
                return Unit.INSTANCE;
            }
            case 8: {
                Context context = (Context) target;
                String message = context.getString(R.string.toast_done);

                // The short toast is queued first, and then the callback runs on the same call.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                Function0 callback = (Function0) payload;
                callback.invoke();
                return Unit.INSTANCE;
            }
            case 9: {
                State contactState = (MutableState) payload;

                String storedPhone = ((ContactInfo) contactState.getValue()).phone;
                // The phone is kept only when hasPhone() is true. For example, if hasPhone() is
                // false, phone becomes null even when a number is stored, and the branch below
                // shares nothing.
                String phone = ((ContactInfo) contactState.getValue()).hasPhone() ? storedPhone : null;

                Context context = (Context) target;
                Intrinsics.checkNotNullParameter(context, "context");
                Unit unit = Unit.INSTANCE;
                // Nothing is shared when there is no phone or it fails the StringsKt.isBlank check. A
                // throwing chooser start is caught, so the action still returns normally.
                if (phone != null) {
                    if (!StringsKt.isBlank(phone)) {
                        Object result;
                        try {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            // The share text comes from a formatted string resource, with the
                            // phone as its format argument.
                            intent.putExtra("android.intent.extra.TEXT", context.getString(R.string.share_phone_text, phone));
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_title)));
                            result = unit;
                        } catch (Throwable e) {
                            result = ResultKt.createFailure(e);
                        }
                        boolean failed = result instanceof Result.Failure;
                    }
                }
                return unit;
            }
            case 10: {
                AuthSetup authSetup = (AuthSetup) target;

                AuthStore store = authSetup.store;
                // There are two separate edits, each committed with apply(), which writes
                // asynchronously. Both preference flags are set before complete() runs and before
                // the UI flag turns true.
                store.prefs.edit().putBoolean("id_saved_confirmed", true).apply();
                store.prefs.edit().putBoolean("onboarding_done", true).apply();

                authSetup.complete();
                MutableState flag = (MutableState) payload;
                flag.setValue(true);
                return Unit.INSTANCE;
            }
            case 11: {
                AuthSetup authSetup = (AuthSetup) target;
                authSetup.getClass();
                // Throws if the payload callback is null. Otherwise the callback runs, and
                // authSetup is only checked for null.
                Intrinsics.checkNotNullParameter((Function0) payload, "onComplete");
                ((Function0) payload).invoke();
                return Unit.INSTANCE;
            }
            default: {
                Process process = (Process) target;
                try {
                    // Reads the process's standard output, decoded as UTF-8.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8));
                    try {
                        // lineSequence yields lines lazily, so this loop blocks until the process
                        // closes its output.
                        Iterator iterator = TextStreamsKt.lineSequence(reader).iterator();
                        while (iterator.hasNext()) {
                            String line = (String) iterator.next();
                            // parse returns null for a line it does not recognise, and that line
                            // then takes the fallback path below.
                            LogEntry entry = LogLineParser.parse(line);

                            LogHub logHub = (LogHub) payload;
                            if (entry != null) {
                                // Each entry is emitted by its own coroutine in the hub's scope,
                                // so the reading loop does not wait for the emission to finish.
                                BuildersKt.launch(logHub.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogEmitTask(logHub, entry, null));
                            }
                            else {
                                // Not a log line - hand it to the fallback printer
                                Function1 printer = logHub.fallback;
                                printer.invoke(line);
                            }
                        }
                    } catch (Throwable throwable) {
                        // Closes the reader and keeps the original failure, which is then rethrown
                        // to the outer catch.
                        CloseableKt.closeFinally(reader, throwable);
                        throw throwable;
                    }
                    // On normal end of stream, the reader is closed with no pending failure.
                    CloseableKt.closeFinally(reader, null);
                } catch (Throwable throwable) {
                    // Any failure, whether from reading, parsing or the fallback printer, ends the
                    // loop quietly, and the action still returns Unit.
                    throwable.getMessage();
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The arguments come in the order target, kind, payload, which is not the order the fields are
     * declared in.
     */
    public ActionRunner(Object target, int kind, Object payload){
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
