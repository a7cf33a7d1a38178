/*
 * Downloads the update APK from a URL into the updates folder of the app cache, as a coroutine
 * block that makes at most two attempts. Each attempt empties the folder, calls
 * ApkUpdater.download into a fixed file name and returns that file. A failed attempt is logged
 * with its number, and the loop tries again. After the second failure, the last exception is
 * rethrown unchecked.
 */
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

	public DownloadFullApk(ApkUpdater apkUpdater, String url, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.url = url;
	}

	@Override
	public final Continuation create(Object value, Continuation continuation) {
		return new DownloadFullApk(this.updater, this.url, continuation);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		try {
			ResultKt.throwOnFailure(result);
			ApkUpdater apkUpdater = this.updater;
			String url = this.url;
			Throwable lastErr = null;
			int attempt = 0;
			while (attempt < 2) {
				try {
					File dir = new File(apkUpdater.context.getCacheDir(), "updates");
					dir.mkdirs();
					// The folder is emptied on every attempt, so whatever an earlier failed
					// attempt or an earlier run left there is gone before the new download starts.
					File[] oldFiles = dir.listFiles();
					if (oldFiles != null) {
						for (File oldFile : oldFiles) {
							oldFile.delete();
						}
					}
					File apk = new File(dir, "example-update.apk");
					apkUpdater.download(apk, url);
					return apk;
				} catch (Exception e) {
					lastErr = e;
					attempt++;
					StringBuilder sb = new StringBuilder("download attempt ");
					sb.append(attempt);
					sb.append(" failed: ");
					sb.append(lastErr.getMessage());
					Log.w("ApkUpdater", sb.toString());
				}
			}
			// Each pass that leaves the loop has gone through the catch, so lastErr is always set
			// here and the IOException is only a fallback.
			throw lastErr == null ? new IOException("download failed") : lastErr;
		} catch (Throwable thrown) {
			// rethrow throws the caught throwable unchanged, so checked exceptions pass out of
			// invokeSuspend, which declares none.
			throw rethrow(thrown);
		}
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		CoroutineScope scope = (CoroutineScope) receiver;
		// Builds a fresh copy bound to the given continuation and runs it at once, with Unit as
		// the resume value.
		return ((DownloadFullApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
