package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.util.Log;

import java.io.File;

/**
 * Checks a downloaded APK's version code and signature; returns the failure
 * reason (and deletes the file) or null when it may be installed.
 */
public final class VerifyDownloadedApk extends SuspendLambda implements Function2<Object, Object, Object> {
	public final ApkUpdater updater;

	public final File tmp;

	public final int sv;

	public VerifyDownloadedApk(ApkUpdater apkUpdater, File file, int i, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.tmp = file;
		this.sv = i;
	}

	@Override
	public final Continuation create(Object obj, Continuation continuation) {
		return new VerifyDownloadedApk(this.updater, this.tmp, this.sv, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		ResultKt.throwOnFailure(obj);
		ApkUpdater apkUpdater = this.updater;
		File file = this.tmp;
		Integer numB = apkUpdater.apkVersionCode(file);
		int i = this.sv;
		// An APK without a readable version code is left to the signature check.
		boolean z = true;
		// This rejects version codes of 107 or below, and codes below sv when sv is positive. For
		// example, sv 110 rejects 109 and accepts 110.
		if (numB != null && (numB.intValue() <= 107 || i > 0 && numB.intValue() < i)) {
			z = false;
		}
		// The default reason holds only for the version-gate failure. It becomes null only when
		// the signature is trusted.
		String str = "stale server file";
		if (!z) {
			StringBuilder sb = new StringBuilder("downloaded APK does not escape gate (apk=");
			sb.append(numB);
			sb.append(" installed=107 min=");
			sb.append(i);
			sb.append(") — stale file on server?");
			Log.w("ApkUpdater", sb.toString());
		} else if (apkUpdater.hasTrustedSignature(file)) {
			str = null;
		} else {
			Log.w("ApkUpdater", "downloaded APK signature mismatch — refusing to install");
			str = "signature mismatch";
		}
		// Every rejected file is deleted, so a rejected APK is not left behind to be installed or
		// reused.
		if (str != null) {
			file.delete();
		}
		return str;
	}

	@Override
	public final Object invoke(Object obj, Object continuation) {
		CoroutineScope scope = (CoroutineScope) obj;
		return ((VerifyDownloadedApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}
}
