/*
 * Pauses the barcode scanner whenever its dialog is dismissed, however that happens. It pairs with
 * the resume done when the dialog is shown.
 */
package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ScannerDismissListener implements DialogInterface.OnDismissListener {
    public final DecoratedBarcodeView scanner;

    public ScannerDismissListener(DecoratedBarcodeView decoratedBarcodeView) {
        this.scanner = decoratedBarcodeView;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.scanner.pause();
    }
}
