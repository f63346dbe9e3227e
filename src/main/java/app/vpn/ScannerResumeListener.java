/*
 * Resumes the barcode scanner once its dialog is shown, so scanning runs only while the dialog is
 * up; the dismiss listener pauses it again.
 */
package app.vpn;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ScannerResumeListener implements DialogInterface.OnShowListener {
    public final DecoratedBarcodeView scanner;

    public ScannerResumeListener(DecoratedBarcodeView decoratedBarcodeView) {
        this.scanner = decoratedBarcodeView;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        this.scanner.resume();
    }
}
