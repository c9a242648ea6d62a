// Stand-in for Baidu OCR's OCR client: an outside service that cannot be reached, so every call fails.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

public class OCR {
    private static volatile OCR instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String license;

    private OCR() {
    }

    public static OCR getInstance(Context context) {
        if (instance == null) {
            synchronized (OCR.class) {
                if (instance == null) {
                    instance = new OCR();
                }
            }
        }
        return instance;
    }

    /** Would log in with the API key pair; the service is offline here, so it reports an error. */
    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        fail(listener);
    }

    /** The native quality-control license; null until a token was obtained. */
    public String getLicense() {
        return license;
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        fail(listener);
    }

    /** Drops the license and any callback not yet delivered. */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        license = null;
    }

    private void fail(OnResultListener<?> listener) {
        if (listener != null) {
            mainHandler.post(() -> listener.onError(new OCRError("offline / invalid key")));
        }
    }
}
