/*
 * Holds one reusable short-duration Toast, created on the first getInstance call, and shows each
 * non-empty message by swapping the toast's text.
 */
package cn.belvavio.online.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * hint:
 * 吐司帮助类
 */
public class ToastHelper {
    public static Toast toast;
    private static ToastHelper instance;

    private ToastHelper(Context context) {
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        // The view comes from makeText because Toast.setText works only on a toast whose view
        // makeText created.
        toast.setView(Toast.makeText(context, "", Toast.LENGTH_SHORT).getView());
    }

    /**
     * Only the first context is used. Later calls return the same helper whatever context they
     * pass.
     */
    public static ToastHelper getInstance(Context context) {
        synchronized (ToastHelper.class) {
            if (instance == null) {
                instance = new ToastHelper(context);
            }
        }
        return instance;
    }

    public void showMessage(String message) {
        if (toast != null) {
            if (!TextUtils.isEmpty(message)) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
