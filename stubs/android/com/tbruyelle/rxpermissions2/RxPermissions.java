// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), not served by the registry: request(...) only.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;
    private boolean logging;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Emits once on subscription: true at once if every permission is already granted, otherwise
     * after the system dialog, true only if all were granted.
     */
    public Observable<Boolean> request(final String... permissions) {
        // An empty permission list emits true here, because allGranted finds nothing to refuse.
        // The library throws IllegalArgumentException when no permission is given.
        return Observable.defer(() -> {
            if (allGranted(permissions)) {
                log("already granted");
                return Observable.just(true);
            }
            // Fragment transactions belong on the main thread
            return Observable.defer(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return Observable.just(false);
                }
                return getFragment().request(permissions);
            }).subscribeOn(AndroidSchedulers.mainThread());
        });
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean allGranted(String[] permissions) {
        for (String p : permissions) {
            if (!isGranted(p)) {
                return false;
            }
        }
        return true;
    }

    private PermissionsFragment getFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            if (fm.isStateSaved()) {
                fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
            } else {
                fm.beginTransaction().add(fragment, TAG).commitNow();
            }
        }
        fragment.logging = logging;
        return fragment;
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }

    /** UI-less fragment that asks for permissions and reports the outcome per request code. */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<PublishSubject<Boolean>> pending = new SparseArray<>();
        private int nextCode = 42;
        boolean logging;

        Observable<Boolean> request(String[] permissions) {
            final PublishSubject<Boolean> subject = PublishSubject.create();
            final int code = nextCode++ & 0xff;
            pending.put(code, subject);
            if (logging) {
                Log.d(TAG, "requesting " + TextUtils.join(", ", permissions));
            }
            // Subscribe before asking, so a synchronous result is not lost
            return subject.take(1).doOnSubscribe(d -> requestPermissions(permissions, code));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            PublishSubject<Boolean> subject = pending.get(requestCode);
            if (subject == null) {
                return;
            }
            pending.remove(requestCode);
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (logging) {
                    Log.d(TAG, "onRequestPermissionsResult " + permissions[i] + " " + grantResults[i]);
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
