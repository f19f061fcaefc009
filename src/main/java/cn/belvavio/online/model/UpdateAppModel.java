/*
 * Holds an app update check result parsed by Gson as app_url, force_status, v_status and
 * version_no, all raw Strings marked @Expose. Callers must compare or parse these values
 * themselves, because no numeric or boolean conversion happens here.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UpdateAppModel implements Serializable{

    @Expose
    private String app_url;
    @Expose
    private String force_status;
    @Expose
    private String v_status;
    @Expose
    private String version_no;

    public String getApp_url() {
        return app_url;
    }

    public String getForce_status() {
        return force_status;
    }

    public String getV_status() {
        return v_status;
    }

    public String getVersion_no() {
        return version_no;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public void setForce_status(String force_status) {
        this.force_status = force_status;
    }

    public void setV_status(String v_status) {
        this.v_status = v_status;
    }

    public void setVersion_no(String version_no) {
        this.version_no = version_no;
    }
}
