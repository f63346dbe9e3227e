package app.vpn;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltanex.MainActivity;

import java.util.Set;

/**
 * On confirm, saves the entered number for this index and name, then marks the index as confirmed.
 */
public final class ConfirmIntervalListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;
    public final int index;
    public final String name;

    public ConfirmIntervalListener(EditText editText, MainActivity mainActivity, int i, String str) {
        this.input = editText;
        this.activity = mainActivity;
        this.index = i;
        this.name = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Float parsed = o5.n_2.l0(this.input.getText().toString());
        // falls back to 3.0 when the input is not a number
        float value = parsed != null ? parsed.floatValue() : 3.0F;
        q5.D_2.u(q5.D_2.a(q5.L_2.b), null, new SaveValueCoroutine(this.activity, this.index, this.name, value, null), 3);
        ((Set) this.activity.confirmedIndices.getValue()).add(this.index);
        this.activity.refreshUi();
    }
}
