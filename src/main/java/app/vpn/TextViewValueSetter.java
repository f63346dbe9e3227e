/*
 * Click handler that writes a fixed number into an EditText as decimal text, replacing whatever
 * was typed; for example, 25 becomes the text "25".
 */
package app.vpn;

import android.view.View;
import android.widget.EditText;

public final class TextViewValueSetter implements View.OnClickListener {
    public final EditText view;
    public final int value;

    public TextViewValueSetter(EditText editText, int i) {
        this.view = editText;
        this.value = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        this.view.setText(String.valueOf(this.value));
    }
}
