// Stand-in for the okhttptask library (com.bravirio.okhttptask): delivers the response body as text.
package com.bravirio.okhttptask.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallBack extends BaseCallBack<String> {

    @Override
    public void onResponse(Call call, Response response, Integer what) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        if (response.isSuccessful()) {
            postSuccess(body, what);
        } else {
            postError(call, response.code() + " " + response.message(), what);
        }
    }
}
