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
 * On confirm, sets up the friend device with the entered traffic limit in GB, then marks the device
 * as set up.
 */
public final class FriendAccessConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MainActivity activity;
    public final int friendDeviceId;
    public final String name;

    public FriendAccessConfirmListener(EditText editText, MainActivity mainActivity, int i, String str) {
        this.input = editText;
        this.activity = mainActivity;
        this.friendDeviceId = i;
        this.name = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Float parsed = StringsKt.toFloatOrNull(this.input.getText().toString());
        // falls back to 3.0 when the input is not a number
        float limitGb = parsed != null ? parsed.floatValue() : 3.0F;
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FriendAccessCoroutine(this.activity, this.friendDeviceId, this.name, limitGb, null));
        ((Set) this.activity.setUpFriendIds.getValue()).add(this.friendDeviceId);
        this.activity.clearStatusAnimation();
    }
}
