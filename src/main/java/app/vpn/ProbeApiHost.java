/*
 * Asks the given API host for its app version record and writes one info line to VpnLogger. The
 * line carries the version label, or "unavailable" when nothing usable came back. The lambda
 * returns Unit, so the outcome is only logged.
 */
package app.vpn;

import app.net.NetworkClient;
import app.soltanex.callbacks.ResultPredicateFunction;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ProbeApiHost extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String apiHost;

    public ProbeApiHost(Continuation continuation, MainActivity mainActivity, String apiHost) {
        super(2, continuation);
        this.activity = mainActivity;
        this.apiHost = apiHost;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ProbeApiHost(continuation, this.activity, this.apiHost);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProbeApiHost) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // A new client pair is built from the activity and the value 3 on every run, and is used
        // only for this call.
        RelayApiClient client = new RelayApiClient(new NetworkClient(this.activity, 3));
        // This is a GET of /api/apk/version against apiHost, filtered by a ResultPredicateFunction
        // built with 21.
        ProtectedApiResponse response = client.get("/api/apk/version", this.apiHost, new ResultPredicateFunction(21));
        VpnLogger logger = VpnLogger.INSTANCE;
        VersionInfo info;
        String label;
        // A null response, data or label falls back to "unavailable". A non-null label is kept, so
        // a label of beta logs "probeApiHost: beta".
        if (response == null || (info = response.data) == null || (label = info.label) == null) {
            label = "unavailable";
        }
        logger.logInfo("probeApiHost: ".concat(label));
        return Unit.INSTANCE;
    }
}
