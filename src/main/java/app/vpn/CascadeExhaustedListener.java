/*
 * Handles the send-logs button of the dialog shown when no server could be reached. It sends logs
 * tagged with the block flag and the last verify failure, tells the user, then resets the
 * connection.
 */
package app.vpn;

import android.content.DialogInterface;
import android.widget.Toast;

import com.soltanex.MainActivity;

public final class CascadeExhaustedListener implements DialogInterface.OnClickListener {
    public final boolean sslBlocked;
    public final MainActivity activity;

    public CascadeExhaustedListener(boolean z, MainActivity mainActivity) {
        this.sslBlocked = z;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The failure reason is read at click time, not when the dialog was built.
        this.activity.sendLogs("Cascade exhausted (sslBlocked=" + this.sslBlocked + "). lastVerifyFailureReason=" + this.activity.lastVerifyFailureReason, true);
        Toast.makeText(this.activity, "Логи отправлены (или сохранены до следующего запуска)", Toast.LENGTH_LONG).show();
        MainActivity.resetConnection(this.activity, false, false, 3);
    }
}
