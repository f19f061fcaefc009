/*
 * Turns an OkHttp response into one of three hooks: `error`, `empty` or `success`. `onResponse`
 * reads the body once and finds the subclass's type argument by reflection. It then parses either
 * that type or `BaseModel` of it, checks `data`, and posts the result. `empty` has no counterpart
 * in BaseCallBack, so a subclass that doesn't override it gets no callback at all for a null or
 * empty reply.
 */
package cn.belvavio.online.model;

import com.bravirio.okhttptask.callback.BaseCallBack;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import cn.belvavio.online.util.Utils;
import okhttp3.Call;
import okhttp3.Response;

/**
 * 解析接口返回的 BaseModel，在主线程回调。
 * NormalCallBack&lt;BaseModel&lt;X&gt;&gt; 时 success 收到整个 BaseModel&lt;X&gt;；其他 T 时按 BaseModel&lt;T&gt; 解析，success 收到 data。
 * 非 2xx 或无法解析 -> error；data 为空（null 或空集合）-> empty。
 */
public abstract class NormalCallBack<T> extends BaseCallBack<T> {

    @Override
    public void before(Integer what) {
    }

    @Override
    public void after(Integer what) {
    }

    @Override
    public void error(Call call, String msg, Integer what) {
    }

    public void empty(Integer what) {
    }

    @Override
    public void success(T t, Integer what) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(Call call, Response response, final Integer what) throws IOException {
        // The body can be read only once, so it is read up front. The same string then feeds both
        // the error path and the parse.
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            postError(call, errorMessage(body, response), what);
            return;
        }
        Type type = typeArgument();
        // True for `NormalCallBack<BaseModel<List<X>>>` and for a raw `BaseModel`. In either case
        // the declared type is parsed as is, instead of being wrapped a second time.
        final boolean whole = type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == BaseModel.class
                || type == BaseModel.class;
        final BaseModel<?> model;
        try {
            // With `T = Foo` this parses `BaseModel<Foo>`. When `T` cannot be resolved it falls
            // back to `BaseModel<Object>`, so `data` becomes Gson's generic maps and lists.
            model = Utils.gson().fromJson(body, whole ? type : TypeToken.getParameterized(BaseModel.class, type).getType());
        } catch (JsonParseException e) {
            postError(call, e.getMessage(), what);
            return;
        }
        // Gson returns null for an empty body, which is the case when the response had no body at
        // all.
        if (model == null) {
            postError(call, "empty response", what);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                Object data = model.getData();
                // The check uses the envelope's `data` even in whole mode. So `success` is only
                // reached with non-null data that is not an empty Collection. A Map or array
                // counts as non-empty.
                if (data == null || data instanceof Collection && ((Collection<?>) data).isEmpty()) {
                    empty(what);
                } else {
                    success((T) (whole ? model : data), what);
                }
            }
        });
    }

    private Type typeArgument() {
        Type type = getClass().getGenericSuperclass();
        // This climbs through plain subclasses until a parameterized supertype appears. `class B
        // extends A`, where `A extends NormalCallBack<Foo>`, still yields `Foo`.
        while (type instanceof Class && type != NormalCallBack.class) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (!(arg instanceof java.lang.reflect.TypeVariable)) {
                return arg;
            }
        }
        // A raw subclass, or a type variable such as `NormalCallBack<T>`, ends here.
        return Object.class;
    }

    /**
     * The server's own `msg` is preferred. If the body isn't JSON or has no `msg`, the status is
     * used instead, for example "500 Internal Server Error".
     */
    private static String errorMessage(String body, Response response) {
        try {
            BaseModel<?> model = Utils.gson().fromJson(body, BaseModel.class);
            if (model != null && model.getMsg() != null) {
                return model.getMsg();
            }
        } catch (JsonParseException ignored) {
        }
        return response.code() + " " + response.message();
    }
}
