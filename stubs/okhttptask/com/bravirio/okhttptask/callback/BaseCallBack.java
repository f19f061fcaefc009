// Stand-in for the okhttptask library (com.bravirio.okhttptask): the callback every queued request reports to.
package com.bravirio.okhttptask.callback;

import com.bravirio.okhttptask.OkHttpTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * before and after run on the main thread around every request; a subclass reads the response in
 * onResponse (on OkHttp's thread) and hands its outcome to the main thread with {@link #post}.
 */
public abstract class BaseCallBack<T> {

    public void before(Integer what) {
    }

    public void after(Integer what) {
    }

    public void error(Call call, String msg, Integer what) {
    }

    public void success(T t, Integer what) {
    }

    public abstract void onResponse(Call call, Response response, Integer what) throws IOException;

    protected void post(Runnable runnable) {
        OkHttpTask.Companion.instance().getMHandler().post(runnable);
    }

    protected void postError(final Call call, final String msg, final Integer what) {
        post(new Runnable() {
            @Override
            public void run() {
                error(call, msg, what);
            }
        });
    }

    protected void postSuccess(final T t, final Integer what) {
        post(new Runnable() {
            @Override
            public void run() {
                success(t, what);
            }
        });
    }
}
