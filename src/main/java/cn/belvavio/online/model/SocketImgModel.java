/*
 * Pairs a message id with an image URL. The two-argument constructor fills both fields, while the
 * empty one leaves both null for setters to fill; no field has @Expose.
 */
package cn.belvavio.online.model;

/**
 * msg id 实体
 */

public class SocketImgModel {

    private String msg_id;
    private String img_url;

    public SocketImgModel(String msgId, String imgUrl) {
        msg_id = msgId;
        img_url = imgUrl;
    }

    public SocketImgModel() {
    }

    public String getImg_url() {
        return img_url;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }
}
