/*
 * Runs as a coroutine body that drains the standard output of the xray Process line by line and
 * passes each line to the service's logXrayLine. It returns once the stream ends or reading fails
 * with an Exception, and in both cases the coroutine completes normally.
 */
package app.vpn;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import com.drarirel.app.vpn.XrayVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Forwards every output line of the xray process to the service log. */
public final class XrayLogReader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final XrayVpnService service;
    public final Process process;

    public XrayLogReader(Process process, XrayVpnService service, Continuation completion) {
        super(2, completion);
        this.process = process;
        this.service = service;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies the process and service onto a new instance bound to this completion.
        return new XrayLogReader(this.process, this.service, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create binds a fresh copy to the completion, then invokeSuspend runs the body once on that copy.
        return ((XrayLogReader) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            // Without a charset argument, InputStreamReader decodes the stream with the platform
            // default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            try {
                // readLine returns null at the end of the stream, which ends the loop once the
                // process closes its output.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    this.service.logXrayLine(line);
                }
            } catch (Throwable failure) {
                // The reader is closed with the failure passed in, so a close error is added to
                // that failure instead of replacing it; the failure is then rethrown.
                CloseableKt.closeFinally(reader, failure);
                throw failure;
            }
            // On a normal end the reader is closed, and with it the process stream it wraps.
            CloseableKt.closeFinally(reader, null);
        } catch (Exception e) {
        }
        // Exceptions are dropped by the outer catch, but an Error thrown while reading still
        // propagates out of the body.
        return Unit.INSTANCE;
    }
}
