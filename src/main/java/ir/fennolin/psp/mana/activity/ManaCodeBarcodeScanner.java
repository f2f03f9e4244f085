/*
 * Hosts a camera scanner that reads only CODE_128 barcodes and returns the first non-empty decoded
 * text to the calling activity in the "manaCode" extra with RESULT_OK. onCreate places the scanner
 * view inside the layout's content frame and wires the flash toggle button. onResume and onPause
 * start and stop the camera. handleResult either keeps scanning after an empty read or finishes
 * with the result.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import ir.fennolin.psp.mana.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ManaCodeBarcodeScanner extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Created in onCreate and then used by the lifecycle methods and the flash listener, so all of
     * them rely on onCreate having run first.
     */
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.barcode_scanner);

        scannerView = new ZXingScannerView(this);
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        contentFrame.addView(scannerView);

        // A single-entry format list means no other barcode type is decoded.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.CODE_128);
        scannerView.setFormats(formats);
        scannerView.setShouldScaleToFill(true);
        scannerView.setFlash(false);
        // The handler is registered again in onResume, so it is in place each time the camera
        // starts.
        scannerView.setResultHandler(this);
        final ImageButton flashButton = findViewById(R.id.btnflash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows the state just set: turning flash off shows ic_flash_off, and
                // turning it on shows ic_flash_on.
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
        scannerView.setResultHandler(this);
        // The camera runs only between onResume and onPause.
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        String results = rawResult.getText();
        // An empty decoded text calls resumeCameraPreview so scanning continues, and the activity
        // stays open.
        if(TextUtils.isEmpty(results)){
            scannerView.resumeCameraPreview(this);
        }else {
            Intent intent = new Intent();
            // Callers read the scanned text under the "manaCode" key.
            intent.putExtra("manaCode",results);
            setResult(RESULT_OK,intent);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }
}
