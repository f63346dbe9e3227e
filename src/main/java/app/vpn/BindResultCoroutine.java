package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

/**
 * Turns a bind response code into a toast. null means no response was received, and other codes
 * are matched exactly.
 */
public final class BindResultCoroutine extends Z4.i_2 implements g5.e_2 {
    public final Integer code;
    public final MainActivity activity;

    public BindResultCoroutine(Integer num, MainActivity mainActivity, X4.d_2 continuation) {
        super(2, continuation);
        this.code = num;
        this.activity = mainActivity;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new BindResultCoroutine(this.code, this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((BindResultCoroutine) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
        a.a_2.V(obj);
        // Codes 200, 403, 404, 410 and 409 each get their own message. Any other code is shown as
        // a number, e.g. "Ошибка привязки: 500".
        if (this.code == null || this.code.intValue() != 200) {
            if (this.code == null || this.code.intValue() != 403) {
                if (this.code == null || this.code.intValue() != 404) {
                    if (this.code == null || this.code.intValue() != 410) {
                        if (this.code == null || this.code.intValue() != 409) {
                            if (this.code == null) {
                                Toast.makeText(this.activity, "Ошибка сети", 0).show();
                            } else {
                                Toast.makeText(this.activity, "Ошибка привязки: " + this.code, 0).show();
                            }
                        } else {
                            Toast.makeText(this.activity, "Устройство уже привязано", 0).show();
                        }
                    } else {
                        Toast.makeText(this.activity, "Код истёк. Получите новый на устройстве", 0).show();
                    }
                } else {
                    Toast.makeText(this.activity, "Код не найден. Проверьте код на устройстве", 0).show();
                }
            } else {
                // Success and the 403 case use a long toast, and all other cases use a short one.
                Toast.makeText(this.activity, "Сначала привяжите свой телефон через Telegram", 1).show();
            }
        } else {
            Toast.makeText(this.activity, "Устройство успешно привязано!", 1).show();
        }
        return T4.p_2.a;
    }
}
