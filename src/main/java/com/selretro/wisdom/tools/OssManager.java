/*
 * Uploads local images and videos to an Alibaba Cloud OSS bucket and reports progress and the
 * resulting URL through a listener, tagged with the caller's position. A lazily created singleton
 * holds one OSS client, which is built on the first upload with a custom signer credential
 * provider. Each upload method builds or reuses the client on an io thread, starts an asynchronous
 * put under dir with a random 32-character name, and returns at once. Images are compressed with
 * Tiny before upload, while videos are sent as they are. Static helpers also grab a scaled video
 * thumbnail and write a bitmap to external storage as PNG.
 */
package com.selretro.wisdom.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zxy.tiny.Tiny;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class OssManager {
    /**
     * The backend host setting (see Config.host); when set, objects go to its store, path style.
     */
    private static final String host = System.getProperty("wisdom.host");
    /**
     * Without the property, the client targets the Beijing region endpoint. The value is read only
     * when getOSS first builds the client, so changing it later has no effect on uploads.
     */
    public static String endpoint = host != null ? host : "http://oss-cn-beijing.aliyuncs.com";
    public static String bucketName = "example-bucket";
    public static String prefix = host != null ? host + "/" + bucketName + "/" : "https://" + bucketName + ".oss-cn-beijing.aliyuncs.com/";
    /**
     * The listener is called on the main thread, as its callers update the UI.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Key folder prepended by both upload methods, so every object lands under it.
     */
    public static String dir = "android/";

    private static OssManager mInstance;

    /**
     * Lazily creates the shared instance, and later calls return the same object once it is set.
     */
    public static OssManager getInstance() {
        if (mInstance == null) {
            synchronized (OssManager.class) {
                mInstance = new OssManager();
            }
        }
        return mInstance;
    }

    /**
     * position is echoed back unchanged so a caller can match callbacks to the item that started
     * the upload. path is the caller's original local path, and url is prefix plus the object key.
     */
    public interface OnUploadListener {
        void onProgress(int position, long currentSize, long total);

        void onSuccess(int position, String path, String url);

        void onFailure(int position);
    }

    private OSS mOSS;

    /**
     * synchronized together with the null check, so concurrent first uploads on io threads build a
     * single client. The context is used only on that first call.
     */
    private synchronized OSS getOSS(Context context) {
        if (mOSS == null) {
            /** 初始化OSSClient */
            OSSCredentialProvider credentialProvider = OSSConfig.newCustomSignerCredentialProvider();
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); //连接超时15秒
            conf.setSocketTimeout(15 * 1000);  //socket超时15秒
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(2); // 失败后的最大重试次数
            mOSS = new OSSClient(context, endpoint, credentialProvider, conf);
        }
        return mOSS;
    }

    /**
     * 压缩并上传图片，监听上传进度
     */
    public void uploadImage(Context context, final int position, final String path, final OnUploadListener listener) {
        // getOSS, compression and request setup run on an io thread. observeOn moves the emitted
        // path, which subscribe() ignores, and an error there, reported as onFailure, to the main
        // thread. The OSS callbacks post the listener calls to the main thread, and subscribe()
        // returns before the upload finishes.
        Observable.just(context)
                  .map(new Function<Context, OSS>() {
                      @Override
                      public OSS apply(Context context) throws Exception {
                          return getOSS(context);
                      }
                  })
                  .map(oss -> {
                      // Compression runs synchronously on the io thread. The compressed copy
                      // outfile is what gets uploaded, while onSuccess still reports the original
                      // path.
                      String outfile = Tiny.getInstance().source(path).asFile().withOptions(new Tiny.FileCompressOptions()).compressSync().outfile;

                      //创建上传的请求对象
                      String fileName = dir + getUUIDByRules32Image(".png");

                      PutObjectRequest put = new PutObjectRequest(bucketName, fileName, outfile);
                      //实时获取目前上传进度的回调
                      put.setProgressCallback((request, currentSize, totalSize) -> {
                          if (listener == null) {
                              return;
                          }
                          // Each progress tick is posted separately, so a large upload can queue
                          // many messages on the main thread.
                          mainHandler.post(() -> listener.onProgress(position, currentSize, totalSize));
                      });
                      oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                          @Override
                          public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                              if (listener == null) {
                                  return;
                              }
                              String objectKey = request.getObjectKey();
                              // The URL is built from the key actually sent, dir plus the random
                              // name, so it matches the stored object.
                              mainHandler.post(() -> listener.onSuccess(position, path, prefix + objectKey));
                          }

                          @Override
                          public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                              // Either exception may be null, depending on whether the failure was
                              // client-side or returned by the server. Both are only logged before
                              // the listener is told.
                              if (serviceException != null) {
                                  serviceException.printStackTrace();
                              }
                              if (clientExcepion != null) {
                                  clientExcepion.printStackTrace();
                              }
                              // 请求异常
                              if (listener == null) {
                                  return;
                              }
                              mainHandler.post(() -> listener.onFailure(position));
                          }
                      });
                      // Returning outfile only completes the map. The upload continues after this
                      // point, and its outcome arrives through the callbacks above.
                      return outfile;
                  })
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(ignored -> { }, error -> {
                      if (listener != null) {
                          listener.onFailure(position);
                      }
                  });
    }

    /**
     * 上传视频，监听上传进度
     */
    public void uploadVideo(Context context, final int position, final String path, final OnUploadListener listener) {
        // Same pipeline as uploadImage, except that no compression step runs and the file at path
        // is uploaded directly.
        Observable.just(context)
                  .map(new Function<Context, OSS>() {
                      @Override
                      public OSS apply(Context context) throws Exception {
                          return getOSS(context);
                      }
                  })
                  .map(oss -> {
                      //创建上传的请求对象
                      String fileName = getUUIDByRules32Image(".mp4");

                      PutObjectRequest put = new PutObjectRequest(bucketName, dir + fileName, path);
                      //实时获取目前上传进度的回调
                      put.setProgressCallback((request, currentSize, totalSize) -> {
                          if (listener == null) {
                              return;
                          }
                          mainHandler.post(() -> listener.onProgress(position, currentSize, totalSize));
                      });
                      oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                          @Override
                          public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                              if (listener == null) {
                                  return;
                              }
                              String objectKey = request.getObjectKey();
                              mainHandler.post(() -> listener.onSuccess(position, path, prefix + objectKey));
                          }

                          @Override
                          public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                              if (serviceException != null) {
                                  serviceException.printStackTrace();
                              }
                              if (clientExcepion != null) {
                                  clientExcepion.printStackTrace();
                              }
                              // 请求异常
                              if (listener == null) {
                                  return;
                              }
                              mainHandler.post(() -> listener.onFailure(position));
                          }
                      });
                      // path is returned only to complete the map; the upload result comes through
                      // the callbacks.
                      return path;
                  })
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(ignored -> { }, error -> {
                      if (listener != null) {
                          listener.onFailure(position);
                      }
                  });

    }

    /**
     * 随机生成32位文件名
     */
    public static String getUUIDByRules32Image(String ext) {
        // Picks 32 characters uniformly from the 62 letters and digits, then appends ext
        // unchanged, so ext must carry its own dot. For example, ".png" gives a 36-character name.
        // A new Random is created on every call.
        StringBuffer buffer = null;
        try {

            buffer = new StringBuffer();
            String key = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            int len = key.length();
            Random rand = new Random();
            for (int i = 0; i < 32; i++) {
                int idx = rand.nextInt(len);
                buffer.append(key.substring(idx, idx + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buffer == null) {
            return "getUUIDByRules32Image.png";
        }
        return buffer.toString() + ext;
    }

    /**
     * 截取视频第一帧
     */
    public static Bitmap getVideoThumbnail(String path, int width, int height,
                                           int kind) {
        // kind is passed through to createVideoThumbnail, which returns null when no frame can be
        // read. A frame that is read is center-cropped and scaled to width by height, and
        // OPTIONS_RECYCLE_INPUT frees the full-size frame.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        if (bitmap != null) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * 将图片保存到本地
     *
     * @param bitmap
     * @param path   文件路径
     * @return 保存后的绝对路径，失败时为空字符串
     */
    public static String bitmap2File(Bitmap bitmap, String path) {
        // path is relative to the external storage root, so "a/b.png" becomes <root>/a/b.png.
        // Parent folders are not created, so a missing folder makes FileOutputStream throw and the
        // method returns "".
        File file = new File(Environment.getExternalStorageDirectory(), path);
        try (BufferedOutputStream b = new BufferedOutputStream(
                    new FileOutputStream(file))) {
            // PNG is lossless, so the quality value 100 is ignored. A null bitmap throws a
            // NullPointerException here, and the IOException catch does not handle it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
            b.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

}
