/*
 * Checks for a newer app release as a suspend state machine. It requests update/latest through the
 * component's shared API client and parses the body into a ReleaseInfo. If the release's version
 * code is above the installed one, it publishes the release through the activity's updateRelease
 * state. Any failure other than cancellation is logged and dropped.
 */
package app.di;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import android.util.Log;

import com.drarirel.app.DrariRelApp;
import com.drarirel.app.MainActivity;

import java.util.concurrent.CancellationException;

import app.api.SomonApiClient;
import app.release.ReleaseInfo;

/**
 * Asks the API for the latest release and, when it is newer than the installed build, hands it to
 * the activity's update banner.
 */
public final class UpdateCheckTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    /**
     * Is 0 before the request and 1 while it is suspended. The resume enters case 1 with the
     * parsed release or a failure.
     */
    public int label;

    public UpdateCheckTask(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new UpdateCheckTask(this.activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ReleaseInfo release;
        try {
            switch (this.label) {
                case 0: {
                    ResultKt.throwOnFailure(result);
                    // Reads the public provider field directly, so this is the same client
                    // instance every other user of apiClientProvider gets.
                    SomonApiClient apiClient = (SomonApiClient) ((DrariRelApp) this.activity.getApplication()).getComponent().apiClientProvider.get();
                    this.label = 1;
                    // This builder lambda only sets GET. Unlike VpnConfigRepository.get, it adds
                    // no device headers and no Authorization header.
                    Object latest = apiClient.requestOk("update/latest", builder -> {
                        builder.get();
                        return Unit.INSTANCE;
                    }, response -> ReleaseInfo.fromJson(SomonApiClient.Companion.readJsonBody(response)), this);
                    // If the request suspends, label is already 1, so the resume continues at case
                    // 1.
                    if (latest == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return latest;
                    }
                    release = (ReleaseInfo) latest;
                    break;
                }
                case 1:
                    ResultKt.throwOnFailure(result);
                    // A failed request or parse arrives here as a failure. throwOnFailure throws
                    // it into the catch below.
                    release = (ReleaseInfo) result;
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (CancellationException e) {
            // Cancellation is rethrown ahead of the general catch, so a cancelled scope stops the
            // coroutine instead of being logged as a failed check.
            throw e;
        } catch (Exception e) {
            // No banner this time; the next start checks again.
            Log.w("ApkUpdater", "update check failed: " + e.getMessage());
            return Unit.INSTANCE;
        }
        // 107 is the installed build's version code.
        if (release.versionCode > 107) {
            // Example: a release with versionCode 108 is published. With 107 or lower,
            // updateRelease is left as it was.
            this.activity.getUpdateRelease().setValue(release);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((UpdateCheckTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
