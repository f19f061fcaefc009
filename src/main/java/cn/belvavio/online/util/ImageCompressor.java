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
    public static void compressImage(Context context, String imageUrl, final ResultCallback resultCallback) {

        a.a.a.c compressor = null;
        compressor.a(context)
                .a(new File(imageUrl))
                .a(100)
                .a(new a.a.a.d() {
                    @Override
                    public void a() {
                    }

                    @Override
                    public void a(File file) {
                        deliverPath(file.getAbsolutePath(), resultCallback);
                    }

                    @Override
                    public void a(Throwable e) {
                    }
                })
                .a();
    }

    private static void deliverPath(final String path, final ResultCallback resultCallback) {
        if (resultCallback == null) {
            return;
        }

        synchronized (ImageCompressor.class) {
            if (!TextUtils.isEmpty(path)) {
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
