/*
 * Wraps a single probe call in a two-argument suspend lambda so it can be launched from a
 * coroutine builder. For each continuation, create makes a fresh copy carrying readTimeoutMs, and
 * invoke runs invokeSuspend on it straight away.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Connectivity probe through TunnelConfigs.runTunnelProbe. readTimeoutMs is passed straight through,
 * and the probe's result is returned unchanged.
 */
public final class GoogleConnectivityCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int readTimeoutMs;

    public GoogleConnectivityCheck(int readTimeoutMs, Continuation continuation) {
        super(2, continuation);
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new GoogleConnectivityCheck(this.readTimeoutMs, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((GoogleConnectivityCheck) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown here, before any probe starts.
        ResultKt.throwOnFailure(result);
        // Accepted HTTP status codes 200..204
        kotlin.ranges.IntRange acceptedCodes = new kotlin.ranges.IntRange(200, 204);
        return TunnelConfigs.Companion.runTunnelProbe("www.google.com", "/generate_204", "GET", this.readTimeoutMs, 1024, acceptedCodes);
    }
}
