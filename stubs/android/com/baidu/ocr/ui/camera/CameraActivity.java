// Stand-in for Baidu OCR's CameraActivity: takes a photo with the system camera app into outputFilePath.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the Baidu OCR camera screen, which draws its own camera preview with a card outline, this
 * activity shows no interface of its own: the photo is whatever the camera app returns, copied
 * unchanged to outputFilePath.
 */
public class CameraActivity extends Activity {
    public static final String KEY_OUTPUT_FILE_PATH = "outputFilePath";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_ID_CARD_FRONT = "IDCardFront";
    public static final String CONTENT_TYPE_ID_CARD_BACK = "IDCardBack";

    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_TEMP = "tempPhoto";

    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(STATE_TEMP) != null) {
            // The capture is already running; wait for its result.
            tempFile = new File(savedInstanceState.getString(STATE_TEMP));
            return;
        }
        if (getIntent().getStringExtra(KEY_OUTPUT_FILE_PATH) == null) {
            cancel();
            return;
        }
        try {
            File dir = new File(getCacheDir(), "ocr-camera");
            dir.mkdirs();
            tempFile = File.createTempFile("capture", ".jpg", dir);
            // A file:// Uri is refused on API 24+, so the app's FileProvider shares the temp file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", tempFile);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException | SecurityException e) {
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null) {
            outState.putString(STATE_TEMP, tempFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        String output = getIntent().getStringExtra(KEY_OUTPUT_FILE_PATH);
        if (resultCode == RESULT_OK && tempFile != null && tempFile.length() > 0 && output != null) {
            try {
                copy(tempFile, new File(output));
                Intent result = new Intent();
                result.putExtra(KEY_CONTENT_TYPE, getIntent().getStringExtra(KEY_CONTENT_TYPE));
                setResult(RESULT_OK, result);
                tempFile.delete();
                finish();
                return;
            } catch (IOException ignored) {
                // falls through to cancel
            }
        }
        cancel();
    }

    private void cancel() {
        if (tempFile != null) {
            tempFile.delete();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
