// Stand-in for Matisse (com.zhihu.matisse): turns a picker result into local file paths.
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private static Context appContext;

    private Matisse() {
    }

    /** The picker hands over a context here, used to copy content Uris into the cache dir. */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Paths from a picker result: the path extra if present, else the Intent's data and clip data
     * Uris (file:// and bare paths as they are, content:// copied into the app's cache dir).
     * Never null; empty for a null or cancelled result.
     */
    public static ArrayList<String> obtainPathResult(Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (data == null) return paths;
        ArrayList<String> given = data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
        if (given != null) {
            paths.addAll(given);
            return paths;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        if (data.getData() != null && !uris.contains(data.getData())) uris.add(data.getData());
        for (int i = 0; i < uris.size(); i++) {
            String path = toPath(uris.get(i), i);
            if (path != null) paths.add(path);
        }
        return paths;
    }

    private static String toPath(Uri uri, int index) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;
        Context context = context();
        if (context == null) return null;
        ContentResolver resolver = context.getContentResolver();
        File dir = new File(context.getCacheDir(), "picked");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File out = new File(dir, "pick_" + System.currentTimeMillis() + "_" + index + extension(resolver, uri));
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            out.delete();
            return null;
        }
    }

    /** ".ext" from the display name, the MIME type or the Uri's last segment; ".jpg" if none. */
    private static String extension(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {
            // Providers may refuse the query; fall through.
        }
        String ext = dotExtension(name);
        if (ext == null) {
            String fromType = null;
            try {
                String type = resolver.getType(uri);
                if (type != null) fromType = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            } catch (Exception ignored) {
                // Unknown provider: fall through.
            }
            if (!TextUtils.isEmpty(fromType)) ext = "." + fromType;
        }
        if (ext == null) ext = dotExtension(uri.getLastPathSegment());
        return ext == null ? ".jpg" : ext;
    }

    private static String dotExtension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0) return null;
        return name.substring(dot).toLowerCase(Locale.ROOT);
    }

    private static Context context() {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception ignored) {
                // No context: content Uris cannot be read.
            }
        }
        return appContext;
    }
}
