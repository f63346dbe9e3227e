/*
 * Dialog button listener that closes the dialog it is attached to. The kind value picks a branch,
 * but both the 0 branch and every other value dismiss the dialog, whatever button index is passed.
 */
package app.vpn;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                break;
            default:
                dialogInterface.dismiss();
                break;
        }
    }
}
