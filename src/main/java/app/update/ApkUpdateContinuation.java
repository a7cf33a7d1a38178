/*
 * Holds the suspended state of ApkUpdater.checkForUpdate and resumes it. invokeSuspend stores the
 * resumed value, sets a flag bit and calls checkForUpdate again with this object as its
 * continuation.
 */
package app.update;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation of the suspending {@link ApkUpdater#checkForUpdate} call.
 */
public final class ApkUpdateContinuation extends ContinuationImpl {
	public ApkUpdater spilledUpdater;

	public Object spilledValue;

	public int spilledInt;

	public Object result;

	public int resultFlags;

	public final ApkUpdater updater;

	public ApkUpdateContinuation(ApkUpdater apkUpdater, ContinuationImpl continuation) {
		super(continuation);
		this.updater = apkUpdater;
	}

	@Override
	public final Object invokeSuspend(Object value) {
		this.result = value;
		// OR-ing Integer.MIN_VALUE sets only the sign bit and leaves any lower flag bits as they
		// were.
		this.resultFlags |= Integer.MIN_VALUE;
		return this.updater.checkForUpdate(null, 0, 0, this);
	}
}
