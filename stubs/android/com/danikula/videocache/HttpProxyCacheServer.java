// Stand-in for AndroidVideoCache's HttpProxyCacheServer: a local HTTP proxy that caches what it streams.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike the library, which limits the cache size and evicts least recently used files, this class
 * never deletes a finished cache file, so video-cache grows until the app's cache is cleared. It
 * also has no shutdown or isCached call.
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";

    private final File cacheDir;
    private final ServerSocket serverSocket;
    private final int port;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "video-cache-worker");
        t.setDaemon(true);
        return t;
    });
    // URLs whose cache file is being written; a second request for one of them is only proxied.
    private final Set<String> downloading = ConcurrentHashMap.newKeySet();

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the cache proxy socket", e);
        }
        port = serverSocket.getLocalPort();
        Thread acceptor = new Thread(this::acceptLoop, "video-cache-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A local file URL when the whole body is cached, else a URL on this proxy. */
    public String getProxyUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File cached = cacheFile(url);
        if (cached.isFile()) {
            return Uri.fromFile(cached).toString();
        }
        try {
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDir, md5(url));
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> handle(socket));
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            // Headers (incl. Range) are read and ignored: the whole body is always served.
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // skip
            }
            // The library answers a Range request with 206 Partial Content from the requested
            // offset, so a player can seek. Here every request gets 200 and the body from byte 0.
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            File cached = cacheFile(url);
            if (cached.isFile()) {
                serveFile(cached, head, out);
            } else {
                serveOrigin(url, head, out);
            }
        } catch (IOException e) {
            Log.w(TAG, "proxy request failed", e);
        }
    }

    private void serveFile(File file, boolean head, OutputStream out) throws IOException {
        writeHeaders(out, "application/octet-stream", file.length());
        if (!head) {
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
        }
        out.flush();
    }

    private void serveOrigin(String url, boolean head, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                writeStatus(out, code >= 400 ? code + " Origin Error" : "502 Bad Gateway");
                return;
            }
            long length = parseLength(conn.getHeaderField("Content-Length"));
            writeHeaders(out, conn.getContentType(), length);
            out.flush();
            if (head) {
                return;
            }
            // The library lets all clients of one URL share a single download. Here only the first
            // request writes the cache, and each later request opens its own connection to the
            // origin.
            boolean caching = downloading.add(url);
            File temp = caching ? File.createTempFile(md5(url), ".download", cacheDir) : null;
            try (InputStream body = conn.getInputStream();
                 OutputStream file = temp == null ? null : new FileOutputStream(temp)) {
                byte[] buf = new byte[16 * 1024];
                long total = 0;
                boolean clientOpen = true;
                int n;
                while ((n = body.read(buf)) != -1) {
                    total += n;
                    if (file != null) {
                        file.write(buf, 0, n);
                    }
                    if (clientOpen) {
                        try {
                            out.write(buf, 0, n);
                        } catch (IOException e) {
                            // The player went away; keep filling the cache if this request owns it.
                            clientOpen = false;
                            if (file == null) {
                                return;
                            }
                        }
                    }
                }
                if (clientOpen) {
                    try {
                        out.flush();
                    } catch (IOException ignored) {
                    }
                }
                if (file != null) {
                    file.close();
                    if (length < 0 || total == length) {
                        temp.renameTo(cacheFile(url));
                    }
                }
            } finally {
                // The library keeps an unfinished .download file and resumes it later. Here the
                // temp file is deleted in every case (after a successful rename it is already
                // gone), so a cut-off stream is fetched again from the start.
                if (temp != null) {
                    temp.delete();
                }
                if (caching) {
                    downloading.remove(url);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void writeHeaders(OutputStream out, String contentType, long length) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 200 OK\r\n");
        sb.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append("\r\n");
        if (length >= 0) {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static long parseLength(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
