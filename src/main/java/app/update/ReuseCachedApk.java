package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;

/**
 * Returns the cached update APK if it is fresh, newer than the installed build
 * and correctly signed; otherwise deletes it and returns null.
 */
public final class ReuseCachedApk extends SuspendLambda implements Function2<Object, Object, Object> {
	public final ApkUpdater updater;

	public final int releaseVersionCode;

	public final int minSupported;

	public ReuseCachedApk(ApkUpdater apkUpdater, int releaseVersionCode, int minSupported, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.releaseVersionCode = releaseVersionCode;
		this.minSupported = minSupported;
	}

	@Override
	public final Continuation create(Object value, Continuation continuation) {
		return new ReuseCachedApk(this.updater, this.releaseVersionCode, this.minSupported, continuation);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		ResultKt.throwOnFailure(result);
		ApkUpdater apkUpdater = this.updater;
		File dir = new File(apkUpdater.context.getCacheDir(), "updates");
		File cachedApk = new File(dir, "example-update.apk");
		// Only a non-empty file written within the last six hours is reused.
		boolean fresh;
		// 21600000 ms = 6 h × 3,600,000 ms. An empty or missing file has length 0 and is never
		// reused.
		if (cachedApk.length() > 0 && System.currentTimeMillis() - cachedApk.lastModified() < 21600000) {
			fresh = true;
		} else {
			fresh = false;
		}
		File freshApk = fresh ? cachedApk : null;
		if (freshApk == null) {
			return null;
		}
		Integer versionCode = apkUpdater.apkVersionCode(freshApk);
		boolean reusable = false;
		// 107 is the installed build's version code.
		if (versionCode != null && versionCode.intValue() > 107) {
			int releaseVersionCode = this.releaseVersionCode;
			// A non-positive releaseVersionCode or minSupported turns that bound off. Otherwise the cached version
			// code must be at least that value, e.g. releaseVersionCode 110 accepts 110 and rejects 109.
			boolean meetsRelease = releaseVersionCode <= 0 || versionCode.intValue() >= releaseVersionCode;
			if (meetsRelease) {
				int minSupported = this.minSupported;
				// The signature is checked only after every version bound has passed.
				if ((minSupported <= 0 || versionCode.intValue() >= minSupported) && apkUpdater.hasTrustedSignature(freshApk)) {
					reusable = true;
				}
			}
		}
		if (reusable) {
			return cachedApk;
		}
		// A cached file that is older, below a bound or wrongly signed is deleted, so the next
		// check does not read it again.
		cachedApk.delete();
		return null;
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		CoroutineScope scope = (CoroutineScope) receiver;
		return ((ReuseCachedApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}
}
