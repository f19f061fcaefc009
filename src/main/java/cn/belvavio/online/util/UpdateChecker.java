/*
 * Asks the server whether a newer app version exists and, if one is reported, shows a dialog that
 * can start a download service. A caller gets the shared instance for an activity, sets a
 * DismissListener and calls checkUpdate. The request callback either shows the dialog or calls
 * resetState, which notifies the listener and clears the shared instance, so the next getInstance
 * builds a new checker for a fresh activity.
 */
package cn.belvavio.online.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import cn.belvavio.online.AppManager;
import cn.belvavio.online.R;
import cn.belvavio.online.model.BaseModel;
import cn.belvavio.online.model.NormalCallBack;
import cn.belvavio.online.model.UpdateAppModel;
import cn.belvavio.online.service.UpdateAppService;

import com.bravirio.okhttptask.OkHttpTask;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import okhttp3.Call;

/**
 * hint:
 * 版本更新检查工具类
 */
public class UpdateChecker {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile UpdateChecker instance = null;
    private Activity activity;
    private DismissListener listener;

    private UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity passed on the first call is kept. Later calls get that same object, with its
     * original activity, until resetState clears instance.
     */
    public static UpdateChecker getInstance(Activity activity) {
        if (instance == null)
            synchronized (UpdateChecker.class) {
                if (instance == null)
                    instance = new UpdateChecker(activity);
            }
        return instance;
    }

    private void showUpdateDialog(UpdateAppModel appModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("发现新版本，赶快更新吧！");
        // A force_status of 0 offers a cancel button so the user can carry on. Any other value
        // shows an exit button instead, so the user must either update or leave the app.
        if (appModel.getForce_status().equals("0")) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetState();
                }
            });
        } else {
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppManager.getInstance().exitApp(activity);
                }
            });
        }
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Backslashes in the returned path become forward slashes before
                // CommonUtils.resolveUrl, so upload\apk\app.apk becomes upload/apk/app.apk.
                startDownloadService(CommonUtils.resolveUrl(activity, appModel.getApp_url().replace("\\", "/")));
                resetState();
            }
        });
        // Not cancelable, so back presses and outside touches do not close it and one of the
        // buttons must be chosen.
        builder.setCancelable(false);
        builder.show();
    }

    private void startDownloadService(String downloadUrlInfo) {
        final Intent intent = new Intent(activity, UpdateAppService.class);
        // The service reads the download address from the downloadurl extra.
        intent.putExtra("downloadurl", downloadUrlInfo);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startService(intent);
        } else {
            // Without storage permission, the service starts only after the user grants it in the
            // RxPermissions prompt. If the user refuses, no download starts.
            new RxPermissions(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean granted) {
                    if (granted) {
                        activity.startService(intent);
                    }
                }
            });
        }
    }

    private void resetState() {
        // Without a listener nothing happens and instance stays set, so later getInstance calls
        // keep returning this object.
        if (listener != null) {
            listener.onDismiss();
            instance = null;
        }
    }

    public UpdateChecker checkUpdate() {
        OkHttpTask.get()
                .url("http://api.school.example/stutask/appversion/info")
                .param("app_version", CommonUtils.getVersionName(activity))
                .param("sys_name", "Android")
                .build()
                .queue(new NormalCallBack<BaseModel<UpdateAppModel>>() {
                    @Override
                    public void success(final BaseModel<UpdateAppModel> data, Integer callbackTag) {
                        if (data == null || data.getData() == null) {
                            resetState();
                            return;
                        }

                        // Only a v_status of 1 means an update is offered. Any other value, an
                        // empty response or an error ends in resetState.
                        if (data.getData().getV_status().equals("1")) {
                            showUpdateDialog(data.getData());
                        } else {
                            UpdateChecker.this.resetState();
                        }
                    }

                    @Override
                    public void empty(Integer callbackTag) {
                        resetState();
                    }

                    @Override
                    public void error(Call call, String error, Integer callbackTag) {
                        resetState();
                    }
                });
        // Returns the static instance field rather than this.
        return instance;
    }

    /**
     * Set this before checkUpdate so that every completion path reaches the listener and releases
     * the shared instance.
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
