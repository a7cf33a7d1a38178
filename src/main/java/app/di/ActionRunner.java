package app.di;

import J.Y0_2;
import J.a0_2;
import J4.a_2;
import J4.c_2;
import K4.k_2;
import S4.g_2;
import U4.z_2;
import v4.o_2;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.drarirel.app.MainActivity;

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

/**
 * Zero-argument action covering small unrelated jobs. Kind decides how target and payload are
 * cast, so the constructor arguments must match the kind.
 */
public final class ActionRunner implements a_2 {
    public final int kind;
    public final Object target;
    public final Object payload;

    @Override
    public final Object c() {
        switch (kind){
            case 0: {
                ApkUpdater updater = ((MainActivity) this.target).getApkUpdater();
                String s = ((ReleaseInfo) payload).downloadUrl;
                if(s != null){
                    // A null URL, or one that the g_2.A0 check flags, falls back to the fixed
                    // address below.
                    s = !g_2.A0(s) ? s : null;
                    if(s != null){
                        updater.openUrl(s);
                        return o_2.a;
                    }
                }
                s = "https://updates.example/download/app.apk";
                updater.openUrl(s);
                return o_2.a;
            }
            case 1: {
                NoticeViewModel viewModel = (NoticeViewModel) target;
                Boolean hidden = Boolean.FALSE;
                X4.X_2 visible = viewModel.visible;
                visible.getClass();
                // The notice is hidden first, and only then does the callback run.
                visible.j(null, hidden);
                a_2 callback = (a_2) payload;
                callback.c();
                return o_2.a;
            }
            case 2: {
                c_2 callback = (c_2) target;

                OptionItem item = (OptionItem) this.payload;
                callback.invoke(item);

                return o_2.a;
            }
            case 3: {
                ListFilter state = (ListFilter) target;

                a0_2 setter = (a0_2) payload;
                setter.setValue(state);
                return o_2.a;
            }
            case 4: {
                v0.Z_2 snackbarHostState = (v0.Z_2) target;

                Context context = (Context) payload;
                String string = context.getString(2131624010);
                k_2.d(string, "getString(...)");
                snackbarHostState.a(string);
                return o_2.a;
            }
            case 5: {
                ProfileViewModel viewModel = (ProfileViewModel) target;

                a0_2 flag = (a0_2) payload;
                flag.setValue(false);


                z_2.u(androidx.lifecycle.V_2.h(viewModel), null, 0, new ProfileRefreshTask(viewModel, null), 3);
                return o_2.a;
            }
            case 6: {
                PaymentMessage msg = (PaymentMessage) target;

                String s = msg.text;
                a0_2 flag = (a0_2) payload;
                flag.setValue(s);
                return o_2.a;
            }
            case 7: {
                PlanOption result = (PlanOption) payload;

                c_2 callback = (c_2) target;
                callback.invoke(result);
                return o_2.a;
            }
            case 8: {
                Context context = (Context) target;
                String message = context.getString(2131624271);

                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(context, message, 0).show();
                a_2 callback = (a_2) payload;
                callback.c();
                return o_2.a;
            }
            case 9: {
                Y0_2 contactPhone = (a0_2) payload;

                String string = ((ContactInfo) contactPhone.getValue()).phone;
                // The phone is used only when the contact reports having one.
                String phone = ((ContactInfo) contactPhone.getValue()).hasPhone() ? string : null;

                Context context = (Context) target;
                k_2.e(context, "context");
                o_2 unit = o_2.a;
                // Nothing is shared when there is no phone or it fails the g_2.A0 check. A
                // throwing chooser start is caught, so the action still returns normally.
                if (phone != null) {
                    if (!g_2.A0(phone)) {
                        Object result;
                        try {
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", context.getString(2131624274, phone));
                            context.startActivity(Intent.createChooser(intent, context.getString(2131624222)));
                            result = unit;
                        } catch (Throwable e) {
                            result = s4.c_2.d(e);
                        }
                        boolean failed = result instanceof v4.j_2;
                    }
                }
                return unit;
            }
            case 10: {
                AuthSetup authSetup = (AuthSetup) target;

                AuthStore store = authSetup.store;
                // Both preferences are written before complete() runs and before the flag turns
                // true. apply writes asynchronously.
                A.k_2.r(store.prefs, "id_saved_confirmed", true);
                store.prefs.edit().putBoolean("onboarding_done", true).apply();

                authSetup.complete();
                a0_2 flag = (a0_2) payload;
                Boolean done = true;
                flag.setValue((Object) done);
                return o_2.a;
            }
            case 11: {
                AuthSetup authSetup = (AuthSetup) target;
                authSetup.getClass();
                // Payload must be non-null. It is checked, then run.
                k_2.e((a_2) payload, "onComplete");
                ((a_2) payload).c();
                return o_2.a;
            }
            default: {
                // Default kind: reads the process output line by line until it ends. Lines that
                // parse become entries emitted on the hub's scope, and the rest go to the fallback
                // printer.
                Process process = (Process) target;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), S4.a_2.a));
                    try {
                        Iterator iterator = ((R4.a_2) R4.j_2.e0(new H4.d_2(0, reader))).iterator();
                        while (iterator.hasNext()) {
                            String string = (String) iterator.next();
                            LogEntry entry = LogLineParser.parse(string);

                            LogHub logHub = (LogHub) payload;
                            if (entry != null) {
                                z_2.u(logHub.scope, null, 0, new LogEmitTask(logHub, entry, null),
                                        3);
                            }
                            else {
                                // Not a log line - hand it to the fallback printer
                                c_2 printer = logHub.fallback;
                                printer.invoke(string);
                            }
                        }
                    } catch (Throwable throwable) {
                        // Reader is closed on both paths. On error the failure is passed along
                        // before being rethrown.
                        Q3.J_2.l(reader, throwable);
                        throw throwable;
                    }
                    Q3.J_2.l(reader, null);
                } catch (Throwable throwable) {
                    // Any failure, including one from closing, ends the reading, and the action
                    // still returns normally.
                    throwable.getMessage();
                }
                return o_2.a;
            }
        }
    }

    /**
     * Argument order is target, kind, payload.
     */
    public ActionRunner(Object target, int kind, Object payload){
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
