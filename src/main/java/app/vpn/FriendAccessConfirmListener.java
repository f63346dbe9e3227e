package app.vpn;

import android.content.DialogInterface;
import android.widget.EditText;

import com.soltanex.MainActivity;

import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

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
        Float parsed = StringsKt.toFloatOrNull(this.input.getText().toString());
        // falls back to 3.0 when the input is not a number
        float value = parsed != null ? parsed.floatValue() : 3.0F;
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveValueCoroutine(this.activity, this.index, this.name, value, null));
        ((Set) this.activity.confirmedIndices.getValue()).add(this.index);
        this.activity.refreshUi();
    }
}
