// Stand-in for the okhttptask library (com.bravirio.okhttptask): saves the response body to dirPath/fileName.
package com.bravirio.okhttptask.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** success receives the saved file's path; progress reports bytes written and the total (-1 if unknown). */
public abstract class DownloadCallBack extends BaseCallBack<Object> {
    private final String dirPath;
    private final String fileName;

    public DownloadCallBack(String dirPath, String fileName) {
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public void progress(long current, long total, Integer what) {
    }

    @Override
    public void onResponse(Call call, Response response, final Integer what) throws IOException {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            postError(call, response.code() + " " + response.message(), what);
            return;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        final long total = body.contentLength();
        byte[] buffer = new byte[8192];
        long done = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final long current = done;
                post(new Runnable() {
                    @Override
                    public void run() {
                        progress(current, total, what);
                    }
                });
            }
        }
        postSuccess(file.getAbsolutePath(), what);
    }
}
