/*
 * Turns the HTTP status of a device-binding request into a toast on the activity. The code arrives
 * at construction, and create carries it into each fresh instance. invokeSuspend picks one message
 * by nested checks for 200, 403, 404, 410 and 409, in that order, and returns without suspending.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.widget.Toast;

import com.soltanex.MainActivity;

public final class BindResultCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Null means no status came back at all and is shown as a network error.
     */
    public final Integer code;
    public final MainActivity activity;

    public BindResultCoroutine(Integer num, MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.code = num;
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new BindResultCoroutine(this.code, this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((BindResultCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Each test repeats the null check, so a null code falls through every branch to the
        // innermost one.
        if (this.code == null || this.code.intValue() != 200) {
            if (this.code == null || this.code.intValue() != 403) {
                // 404 and 410 both send the user back to the code on the device; 410 also tells
                // them to get a new one.
                if (this.code == null || this.code.intValue() != 404) {
                    if (this.code == null || this.code.intValue() != 410) {
                        if (this.code == null || this.code.intValue() != 409) {
                            if (this.code == null) {
                                Toast.makeText(this.activity, "Ошибка сети", Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other status, for example 500, is shown with its number
                                // appended.
                                Toast.makeText(this.activity, "Ошибка привязки: " + this.code, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this.activity, "Устройство уже привязано", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this.activity, "Код истёк. Получите новый на устройстве", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this.activity, "Код не найден. Проверьте код на устройстве", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Only 403 and 200 use a long toast; every other message is short.
                Toast.makeText(this.activity, "Сначала привяжите свой телефон через Telegram", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.activity, "Устройство успешно привязано!", Toast.LENGTH_LONG).show();
        }
        return Unit.INSTANCE;
    }
}
