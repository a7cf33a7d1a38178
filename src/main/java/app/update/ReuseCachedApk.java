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

	public final int sv;

	public final int minSupported;

	public ReuseCachedApk(ApkUpdater apkUpdater, int i, int i2, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.sv = i;
		this.minSupported = i2;
	}

	@Override
	public final Continuation create(Object obj, Continuation continuation) {
		return new ReuseCachedApk(this.updater, this.sv, this.minSupported, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		ResultKt.throwOnFailure(obj);
		ApkUpdater apkUpdater = this.updater;
		File file = new File(apkUpdater.context.getCacheDir(), "updates");
		File file2 = new File(file, "example-update.apk");
		// Only a non-empty file written within the last six hours is reused.
		boolean z2;
		// 21600000 ms = 6 h × 3,600,000 ms. An empty or missing file has length 0 and is never
		// reused.
		if (file2.length() > 0 && System.currentTimeMillis() - file2.lastModified() < 21600000) {
			z2 = true;
		} else {
			z2 = false;
		}
		File file3 = z2 ? file2 : null;
		if (file3 == null) {
			return null;
		}
		Integer numB = apkUpdater.apkVersionCode(file3);
		boolean z3 = false;
		// 107 is the installed build's version code.
		if (numB != null && numB.intValue() > 107) {
			int i = this.sv;
			// A non-positive sv or minSupported turns that bound off. Otherwise the cached version
			// code must be at least that value, e.g. sv 110 accepts 110 and rejects 109.
			boolean z = i <= 0 || numB.intValue() >= i;
			if (z) {
				int i2 = this.minSupported;
				// The signature is checked only after every version bound has passed.
				if ((i2 <= 0 || numB.intValue() >= i2) && apkUpdater.hasTrustedSignature(file3)) {
					z3 = true;
				}
			}
		}
		if (z3) {
			return file2;
		}
		// A cached file that is older, below a bound or wrongly signed is deleted, so the next
		// check does not read it again.
		file2.delete();
		return null;
	}

	@Override
	public final Object invoke(Object obj, Object continuation) {
		CoroutineScope scope = (CoroutineScope) obj;
		return ((ReuseCachedApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}
}
