/*
 * Runs one of two deferred UI actions picked by kind. What target and flag mean depends on kind,
 * so callers must pair them correctly.
 */
package app.vpn;

import android.app.AlertDialog;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.soltanex.MainActivity;

public final class AlertRunnable implements Runnable {
    public final boolean flag;
    public final int kind;
    public final Object target;

    public AlertRunnable(int i, Object obj, boolean z) {
        this.kind = i;
        this.target = obj;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 needs a MainActivity target. Here flag marks a provider block and selects
                // both the title and the first paragraph of the message.
                MainActivity activity = (MainActivity) this.target;
                boolean sslBlocked = this.flag;
                String title = sslBlocked ? "Провайдер блокирует VPN" : "Не удалось подключиться";
                String message = (sslBlocked
                        ? "Ваш провайдер блокирует VPN.\n\n"
                        : "Все основные серверы и подводная лодка недоступны.\n\n")
                        .concat("Помогите улучшить приложение — отправьте логи. Если отправка не пройдёт сейчас, попробуем при следующем запуске.");
                // The log-sending button keeps sslBlocked, so the sent logs record which of the
                // two cases the user saw.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton("Бункер", new AlertChoiceListener(activity, 0))
                        .setNeutralButton("Повторить тест", new AlertChoiceListener(activity, 1))
                        .setNegativeButton("Отправить логи", new CascadeExhaustedListener(sslBlocked, activity))
                        .setCancelable(true).show();
                break;
            }
            // Any other kind needs a CameraInstance target and turns its torch on or off from
            // flag.
            default:
                ((CameraInstance) this.target).setTorch(this.flag);
                break;
        }
    }
}
