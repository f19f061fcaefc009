/*
 * Holds one page of chat history as Gson deserializes it: a list of message entries plus an offset
 * string returned with them. Every field carries @Expose, so a Gson instance set to honor only
 * exposed fields still fills them. Implementing Serializable lets instances be written with Java
 * serialization, for example into a Bundle.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 自定义历史消息实体
 */

public class HistoryMsgModel implements Serializable {

    @Expose
    private List<ListEntity> list;

    /**
     * Kept exactly as received; no parsing or range checking happens in this model.
     */
    @Expose
    private String offset;

    public List<ListEntity> getList() {
        return list;
    }

    public String getOffset() {
        return offset;
    }

    public void setList(List<ListEntity> list) {
        this.list = list;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    /**
     * One history message. created and voice_length are Strings, so Gson stores numeric JSON
     * values for them as text; ptype, sid and type are ints, so non-numeric values there make
     * parsing fail.
     */
    public static class ListEntity implements Serializable {
        @Expose
        private String created; // 一条消息发布的时间戳
        @Expose
        private String data; // 消息内容
        @Expose
        private String msgid; // 一条消息的id
        @Expose
        private int ptype; // 消息方向
        /**
         * sendid is a String here, while OffLineModel uses int ids, so entries from the two models
         * cannot be copied field for field.
         */
        @Expose
        private String sendid;
        @Expose
        private int sid;
        @Expose
        private int type; // 消息类型
        @Expose
        private String voice_length; // 语音长度

        public String getCreated() {
            return created;
        }

        public String getData() {
            return data;
        }

        public String getMsgid() {
            return msgid;
        }

        public int getPtype() {
            return ptype;
        }

        public String getSendid() {
            return sendid;
        }

        public int getSid() {
            return sid;
        }

        public int getType() {
            return type;
        }

        public String getVoice_length() {
            return voice_length;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setMsgid(String msgid) {
            this.msgid = msgid;
        }

        public void setPtype(int ptype) {
            this.ptype = ptype;
        }

        public void setSendid(String sendid) {
            this.sendid = sendid;
        }

        public void setSid(int sid) {
            this.sid = sid;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setVoice_length(String voice_length) {
            this.voice_length = voice_length;
        }

    }
}
