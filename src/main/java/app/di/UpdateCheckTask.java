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

    public int label;

    public UpdateCheckTask(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpdateCheckTask(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ReleaseInfo release;
        try {
            switch (this.label) {
                case 0: {
                    ResultKt.throwOnFailure(obj);
                    SomonApiClient apiClient = (SomonApiClient) ((DrariRelApp) this.activity.getApplication()).getComponent().apiClientProvider.get();
                    this.label = 1;
                    Object result = apiClient.requestOk("update/latest", builder -> {
                        builder.get();
                        return Unit.INSTANCE;
                    }, response -> ReleaseInfo.fromJson(SomonApiClient.Companion.readJsonBody(response)), this);
                    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return result;
                    }
                    release = (ReleaseInfo) result;
                    break;
                }
                case 1:
                    ResultKt.throwOnFailure(obj);
                    release = (ReleaseInfo) obj;
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // No banner this time; the next start checks again.
            Log.w("ApkUpdater", "update check failed: " + e.getMessage());
            return Unit.INSTANCE;
        }
        // 107 is the installed build's version code.
        if (release.versionCode > 107) {
            this.activity.getUpdateRelease().setValue(release);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((UpdateCheckTask) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
