// Stand-in for Baidu OCR's CameraNativeHelper: native quality control, which is not available here.
package com.baidu.ocr.ui.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class CameraNativeHelper {
    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CameraNativeHelper() {
    }

    /** Reports 11 (no license token) or 10 (no native library) on the main thread. */
    public static void init(Context context, String token, CameraNativeInitCallback callback) {
        if (callback == null) {
            return;
        }
        final boolean noToken = token == null || token.isEmpty();
        MAIN.post(() -> {
            if (noToken) {
                callback.onError(11, new IllegalStateException("no license token"));
            } else {
                callback.onError(10, new UnsatisfiedLinkError("native quality control library not present"));
            }
        });
    }

    public static void release() {
        MAIN.removeCallbacksAndMessages(null);
    }
}
