package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the full update APK into the cache, with up to two attempts.
 */
public final class DownloadFullApk extends SuspendLambda implements Function2<Object, Object, Object> {
	public final ApkUpdater updater;

	public final String url;

	public DownloadFullApk(ApkUpdater apkUpdater, String str, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.url = str;
	}

	@Override
	public final Continuation create(Object obj, Continuation continuation) {
		return new DownloadFullApk(this.updater, this.url, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			ResultKt.throwOnFailure(obj);
			ApkUpdater apkUpdater = this.updater;
			String str = this.url;
			Throwable lastErr = null;
			int i = 0;
			// There are two attempts in total. The loop ends only by returning the file or after
			// the second failure.
			while (i < 2) {
				try {
					// Each attempt first empties the updates directory, so a partial file from the
					// previous attempt never remains beside the new download.
					File file = new File(apkUpdater.context.getCacheDir(), "updates");
					file.mkdirs();
					File[] fileArrListFiles = file.listFiles();
					if (fileArrListFiles != null) {
						for (File file2 : fileArrListFiles) {
							file2.delete();
						}
					}
					File file3 = new File(file, "example-update.apk");
					apkUpdater.download(file3, str);
					return file3;
				} catch (Exception e) {
					lastErr = e;
					i++;
					StringBuilder sb = new StringBuilder("download attempt ");
					sb.append(i);
					sb.append(" failed: ");
					sb.append(lastErr.getMessage());
					Log.w("ApkUpdater", sb.toString());
				}
			}
			// The exception from the second failed attempt is rethrown.
			throw lastErr == null ? new IOException("download failed") : lastErr;
		} catch (Throwable thrown) {
			// This rethrows checked exceptions unchanged without declaring them.
			throw rethrow(thrown);
		}
	}

	@Override
	public final Object invoke(Object obj, Object continuation) {
		CoroutineScope scope = (CoroutineScope) obj;
		return ((DownloadFullApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
