package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kotlin.jvm.functions.Function0;

/**
 * The shape of target depends on kind. Kind 0 needs a DecoratedBarcodeView, and any other kind
 * needs a Function0.
 */
public final class ScannerDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ScannerDialogListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((DecoratedBarcodeView) this.target).pause();
                dialogInterface.dismiss();
                break;
            default:
                ((Function0<?>) this.target).invoke();
                break;
        }
    }
}
