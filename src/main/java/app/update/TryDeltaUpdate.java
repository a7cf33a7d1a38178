/*
 * Tries to build the new APK by patching the installed one, as a coroutine block that returns the
 * rebuilt file or null. The steps run in order: skip split installs, empty the cache updates
 * folder, derive a manifest URL from the installed APK's fingerprint, fetch and parse the
 * manifest, check its target version, download the patch blob, and apply it. Every outcome except
 * a split install or a null manifest or blob URL sends a path to ApkUpdater.report. Any Exception
 * after the folder is emptied gives null, and the blob file is deleted on every path through the
 * inner try.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import delta.DeltaPatcher;

import java.io.File;

/**
 * Tries to rebuild the update APK from the installed APK and a delta patch.
 * Returns null whenever the full APK has to be downloaded instead.
 */
public final class TryDeltaUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
	public final ApkUpdater updater;

	public final String url;

	public final int releaseVersionCode;

	public TryDeltaUpdate(ApkUpdater apkUpdater, String url, int releaseVersionCode, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.url = url;
		this.releaseVersionCode = releaseVersionCode;
	}

	@Override
	public final Continuation create(Object value, Continuation continuation) {
		return new TryDeltaUpdate(this.updater, this.url, this.releaseVersionCode, continuation);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		try {
			String url = this.url;
			ResultKt.throwOnFailure(result);
			ApkUpdater apkUpdater = this.updater;
			Context context = apkUpdater.context;
			ApplicationInfo applicationInfo = context.getApplicationInfo();

			// Split installs are not patched.
			String[] splitDirs = applicationInfo.splitSourceDirs;
			if (splitDirs != null && splitDirs.length != 0) {
				return null;
			}

			// Emptying the folder first also removes any APK cached earlier, so the rebuilt APK
			// and the blob start alone in it.
			File dir = new File(context.getCacheDir(), "updates");
			dir.mkdirs();
			final File[] files = dir.listFiles();
			if (files != null) {
				final int len = files.length;
				for (int i = 0; i < len; i++) {
					files[i].delete();
				}
			}
			File patchBlob = new File(dir, "delta.bin");
			try {
				// sourceDir is the installed base APK. Its fingerprint selects the manifest, and
				// the same file is the source the patch is applied to.
				File installedApk = new File(applicationInfo.sourceDir);
				String manifestUrl = DeltaPatcher.manifestUrl(url, DeltaPatcher.fingerprint(installedApk));
				if (manifestUrl == null) {
					return null;
				}
				final OkHttpClient client = apkUpdater.httpClient;

				Request.Builder builder = new Request.Builder();
				builder.url(manifestUrl);
				// execute blocks the calling thread. closeFinally closes the response on both
				// paths and keeps the original throwable as the primary one.
				Response response = client.newCall(builder.build()).execute();
				String text = null;
				try {
					// A non-successful status or a missing body leaves text null, and the code
					// below reports that as a miss.
					if (response.isSuccessful()) {
						ResponseBody body = response.body();
						if (body != null) {
							text = body.string();
						}
					}
				} catch (Throwable th) {
					CloseableKt.closeFinally(response, th);
					throw th;
				}
				CloseableKt.closeFinally(response, null);
				if (text == null) {
					apkUpdater.report("/delta/miss");
					return null;
				}
				// An unparseable manifest, and one whose target is not newer than 107 or is below
				// a positive releaseVersionCode, are all reported as stale.
				UpdateManifest manifest = DeltaPatcher.parseManifest(text);
				if (manifest == null) {
					apkUpdater.report("/delta/stale");
					return null;
				}
				// 107 is the installed build's version code.
				if (manifest.toVersionCode <= 107) {
					apkUpdater.report("/delta/stale");
					return null;
				}
				int releaseVersionCode = this.releaseVersionCode;
				// With releaseVersionCode 110, a target of 109 is stale and 110 passes. A value of
				// 0 or less skips this check.
				if (releaseVersionCode > 0 && manifest.toVersionCode < releaseVersionCode) {
					apkUpdater.report("/delta/stale");
					return null;
				}
				String blobUrl = DeltaPatcher.blobUrl(url, manifest.blob);
				if (blobUrl == null) {
					return null;
				}
				// The blob goes to delta.bin, which the finally block deletes whether or not
				// patching succeeds.
				apkUpdater.download(patchBlob, blobUrl);
				File rebuiltApk = new File(dir, "example-update.apk");
				// applyPatch writes the target into example-update.apk. A false result is reported
				// as bad and returns null.
				if (!DeltaPatcher.applyPatch(installedApk, patchBlob, manifest, rebuiltApk)) {
					apkUpdater.report("/delta/bad");
					return null;
				}
				// The log compares the blob size with the full target size, to show how much the
				// delta saved.
				StringBuilder sb = new StringBuilder("delta update: ");
				sb.append(manifest.blobSize);
				sb.append(" B instead of ");
				sb.append(manifest.toSize);
				sb.append(" B");
				Log.i("ApkUpdater", sb.toString());
				apkUpdater.report("/delta/applied");
				return rebuiltApk;
			} catch (Exception e) {
				StringBuilder sb2 = new StringBuilder("delta update failed, falling back to the full APK: ");
				sb2.append(e.getMessage());
				Log.w("ApkUpdater", sb2.toString());
				apkUpdater.report("/delta/error");
				return null;
			} finally {
				patchBlob.delete();
			}
		} catch (Throwable thrown) {
			// rethrow throws the throwable unchanged, without a checked-exception declaration.
			throw rethrow(thrown);
		}
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		CoroutineScope scope = (CoroutineScope) receiver;
		// Builds a fresh copy for the given continuation and runs it at once, with Unit as the
		// resume value.
		return ((TryDeltaUpdate) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
