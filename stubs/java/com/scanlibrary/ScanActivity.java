// Stand-in for the document scanner library's ScanActivity (no registry here serves it), playing
// the scanner device: it "scans" a blank page into a JPEG under the app's external Pictures
// folder and returns the picture's content Uri (the app's FileProvider) as extra "scannedResult".
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Returns a blank page at once, where the library's activity waits for the user to capture one.
 */
public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            File file = File.createTempFile("scan_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent data = new Intent();
            data.putExtra("scannedResult", uri);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            Log.e("ScanActivity", "scan: " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
