/*
 * Compresses one image file with the Luban library and hands a file path to the callback on the
 * main thread. On success the path is the compressed file's, and if compression fails it is the
 * original path. Nothing is delivered when the callback is null or the path is empty.
 */
package cn.belvavio.online.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

public class ImageCompressor {
    /**
     * 图片压缩
     */
    public static void compressImage(Context context, final String imageUrl, final ResultCallback resultCallback) {

        top.zibin.luban.Luban.with(context)
                .load(new File(imageUrl))
                .ignoreBy(100)
                .setCompressListener(new top.zibin.luban.OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        deliverPath(file.getAbsolutePath(), resultCallback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Falling back to the input path lets the caller carry on with the
                        // uncompressed image.
                        deliverPath(imageUrl, resultCallback);
                    }
                })
                .launch();
    }

    private static void deliverPath(final String path, final ResultCallback resultCallback) {
        if (resultCallback == null) {
            return;
        }

        synchronized (ImageCompressor.class) {
            if (!TextUtils.isEmpty(path)) {
                // Posting to the main looper runs onResult on the UI thread, whatever thread
                // called deliverPath.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(path);
                    }
                });
            }
        }
    }

    public interface ResultCallback {
        void onResult(String filePath);
    }
}
