/*
 * Scans a CODE_128 barcode with the camera and hands back a bill ID and a payment ID through the
 * activity result. Each scan's text is split in half, both halves are checked with BillIdentifier,
 * and valid pairs are returned as extras with their leading zeros removed. The camera runs only
 * between onResume and onPause. Empty or invalid scans restart the preview so the user can try
 * again, and the back button returns RESULT_CANCELED.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScanActivity extends Activity implements
        ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    /**
     * One BillIdentifier is reused for every scan, with its IDs overwritten on each call to
     * isValidBarcode.
     */
    private BillIdentifier validator;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.barcode_scanner);

        scannerView = new ZXingScannerView(this);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        contentFrame.addView(scannerView);

        validator = new BillIdentifier();

        // Limiting decoding to CODE_128 keeps other barcode types from producing results.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.CODE_128);
        scannerView.setFormats(formats);
        scannerView.setShouldScaleToFill(true);
        scannerView.setFlash(false);
        scannerView.setResultHandler(this);

        final ImageButton flashButton = (ImageButton) findViewById(R.id.btnflash);

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button image follows the flash state: ic_flash_on while the light is on and
                // ic_flash_off while it is off.
                if (scannerView.getFlash()) {
                    scannerView.setFlash(false);
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
                } else {
                    scannerView.setFlash(true);
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        if (TextUtils.isEmpty(barcode)) {
            // The scanner view pauses its preview after it delivers a result, so it must be
            // resumed here or scanning stops.
            scannerView.resumeCameraPreview(this);
        } else {
            int length = barcode.length();
            // The text is cut at half its length. For 26 characters, the bill ID gets characters 0
            // to 12 and the payment ID gets 13 to 25. For 27, the payment ID gets the extra
            // character.
            String billId = barcode.substring(0, length / 2);
            String paymentId = barcode.substring(length / 2, length);
            if (isValidBarcode(billId, paymentId)) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("billId",
                        billId.replaceFirst("^0*", ""));
                returnIntent.putExtra("paymentId",
                        paymentId.replaceFirst("^0*", ""));
                // The result is set and finish is called before the beep plays. The MediaPlayer
                // releases itself in its completion listener, so the activity holds no reference
                // to it.
                setResult(RESULT_OK, returnIntent);
                finish();

                MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
                mp.setVolume(0.5f, 0.5f);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            } else {
                DialogHelper.showToast(getString(R.string.error_barcode), this);
                scannerView.resumeCameraPreview(this);
            }
        }
    }

    private boolean isValidBarcode(String billId, String paymentId) {
        validator.setBillId(billId);
        validator.setPaymentId(paymentId);

        // Both halves must pass validation. If either fails, the user sees the barcode error and
        // scanning continues.
        return validator.isBillIdValid() && validator.isPaymentIdValid();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller receives RESULT_CANCELED with no extras when the user leaves without a valid
        // scan.
        setResult(RESULT_CANCELED);
        finish();
    }
}
