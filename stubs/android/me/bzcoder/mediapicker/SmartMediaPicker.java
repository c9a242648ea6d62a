// Stand-in for SmartMediaPicker (me.bzcoder.mediapicker): system picker and camera, results to the fragment.
package me.bzcoder.mediapicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.bzcoder.mediapicker.config.MediaPickerEnum;

/**
 * PHOTO_PICKER starts the system picker from the fragment with request code 23; read the result
 * with Matisse.obtainPathResult. CAMERA answers request code 101: RESULT_OK with the photo's path
 * in the "CAMERA_PATH" string list, or result code 103 when the camera permission is missing.
 */
public class SmartMediaPicker {
    public static final int REQUEST_PICK = 23;
    public static final int REQUEST_CAMERA = 101;
    public static final int RESULT_NO_CAMERA_PERMISSION = 103;
    public static final String CAMERA_PATH = "CAMERA_PATH";

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp4", "video/mp4");
        TYPES.put("m4v", "video/mp4");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("mov", "video/quicktime");
        TYPES.put("mkv", "video/x-matroska");
        TYPES.put("webm", "video/webm");
        TYPES.put("avi", "video/x-msvideo");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("heic", "image/heic");
    }

    private final Fragment fragment;
    private final int maxImage;
    private final int maxVideo;
    private final MediaPickerEnum type;

    private SmartMediaPicker(Builder b) {
        fragment = b.fragment;
        maxImage = b.maxImage;
        maxVideo = b.maxVideo;
        type = b.type;
    }

    public static Builder builder(Fragment fragment) {
        return new Builder(fragment);
    }

    public void show() {
        Matisse.setContext(fragment.requireContext());
        if (type == MediaPickerEnum.CAMERA) showCamera();
        else showPicker();
    }

    private void showPicker() {
        if (maxImage <= 0 && maxVideo <= 0) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (maxImage > 0 && maxVideo > 0) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType(maxVideo > 0 ? "video/*" : "image/*");
        }
        // The system picker only knows single or multiple choice, so unlike the library's Matisse
        // grid, which stops at the maximum count, a user can pick more items than maxImage or
        // maxVideo here.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Math.max(maxImage, maxVideo) > 1);
        try {
            fragment.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException ignored) {
            // No picker on the device: nothing to choose from.
        }
    }

    /**
     * This stub only takes a still photo through the system camera; the library's own camera
     * screen can also record video.
     */
    private void showCamera() {
        Context context = fragment.requireContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.onActivityResult(REQUEST_CAMERA, RESULT_NO_CAMERA_PERMISSION, null);
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) dir = context.getCacheDir();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        CameraRelay relay = new CameraRelay();
        Bundle args = new Bundle();
        args.putString("path", file.getAbsolutePath());
        relay.setArguments(args);
        fragment.getChildFragmentManager().beginTransaction().add(relay, null).commitNow();
        relay.capture();
    }

    /** MIME type from the path's extension, e.g. "video/mp4" or "image/jpeg"; null if unknown. */
    public static String getFileType(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return null;
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) type = URLConnection.guessContentTypeFromName(path);
        if (type == null) type = TYPES.get(ext);
        return type;
    }

    /** A frame of the video, or a 1x1 bitmap if none can be read. */
    public static Bitmap getVideoPhoto(String path) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (Exception ignored) {
            // Unreadable video: fall back below.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to free.
            }
        }
        return frame != null ? frame : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    public static class Builder {
        private final Fragment fragment;
        private int maxImage = 9;
        private int maxVideo = 1;
        private MediaPickerEnum type = MediaPickerEnum.PHOTO_PICKER;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder withMaxImageSelectable(int count) {
            maxImage = count;
            return this;
        }

        public Builder withMaxVideoSelectable(int count) {
            maxVideo = count;
            return this;
        }

        public Builder withMediaPickerType(MediaPickerEnum type) {
            this.type = type;
            return this;
        }

        // The system picker and camera cannot enforce the limits below; they are accepted and unused.

        public Builder withCountable(boolean countable) {
            return this;
        }

        public Builder withMaxVideoLength(int millis) {
            return this;
        }

        public Builder withMaxVideoSize(int megabytes) {
            return this;
        }

        public Builder withMaxHeight(int px) {
            return this;
        }

        public Builder withMaxWidth(int px) {
            return this;
        }

        public Builder withMaxImageSize(int megabytes) {
            return this;
        }

        public Builder withIsMirror(boolean mirror) {
            return this;
        }

        public Builder withImageEngine(ImageEngine engine) {
            return this;
        }

        public SmartMediaPicker build() {
            return new SmartMediaPicker(this);
        }
    }

    /**
     * Headless child fragment: starts the camera, then hands the parent fragment request code 101
     * with the photo's path under CAMERA_PATH, since the camera itself returns no path.
     */
    public static class CameraRelay extends Fragment {
        private static final int REQUEST = 1;

        void capture() {
            Context context = requireContext();
            File file = new File(requireArguments().getString("path"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                // No provider covers the file (a file:// Uri may not leave the app): the camera
                // then returns a thumbnail, which saved() writes to the file.
            }
            try {
                startActivityForResult(intent, REQUEST);
            } catch (ActivityNotFoundException e) {
                deliver(Activity.RESULT_CANCELED, null);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST) deliver(resultCode, data);
        }

        private void deliver(int resultCode, Intent data) {
            Fragment target = getParentFragment();
            Intent result = null;
            if (resultCode == Activity.RESULT_OK) {
                String path = requireArguments().getString("path");
                ArrayList<String> paths = new ArrayList<>();
                if (saved(new File(path), data)) paths.add(path);
                result = new Intent().putStringArrayListExtra(CAMERA_PATH, paths);
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (target != null) target.onActivityResult(REQUEST_CAMERA, resultCode, result);
        }

        /** True when the camera wrote the file, or returned a thumbnail that is now saved there. */
        @SuppressWarnings("deprecation")
        private static boolean saved(File file, Intent data) {
            if (file.length() > 0) return true;
            Object thumb = data == null ? null : data.getParcelableExtra("data");
            if (!(thumb instanceof Bitmap)) return false;
            try (OutputStream out = new FileOutputStream(file)) {
                return ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
