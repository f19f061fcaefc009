/*
 * Generic reply envelope that Gson fills. NormalCallBack either unwraps `data` or, when asked for
 * `BaseModel<X>` itself, hands the whole envelope to `success`; `msg` also serves as its error
 * text.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

/**
 * 接口返回的统一结构：{"code": 0, "msg": "ok", "data": ...}
 */
public class BaseModel<T> {
    @Expose
    private int code;
    @Expose
    private String msg;
    @Expose
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
