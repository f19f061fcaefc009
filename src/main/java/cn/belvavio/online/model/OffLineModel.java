/*
 * Describes offline messages from one Gson-parsed response as a list of groupings. Each grouping
 * carries sender, receiver and direction fields plus its own list of message records. Every field
 * is marked @Expose, so a Gson instance that filters on exposure still fills them. All three
 * classes are Serializable, so they can be written with Java serialization.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * 离线消息
 */

public class OffLineModel implements Serializable {

    @Expose
    private List<ListEntity> list;

    public List<ListEntity> getList() {
        return list;
    }

    public void setList(List<ListEntity> list) {
        this.list = list;
    }

    /**
     * All ids here are ints, unlike the String sendid in HistoryMsgModel.ListEntity, so Gson fails
     * on JSON ids that are not numeric. ptype and sendtype both carry a direction comment but are
     * separate fields that are set independently.
     */
    public static class ListEntity implements Serializable {
        @Expose
        private int ptype; //消息方向
        @Expose
        private int sendid; //消息发送方id
        @Expose
        private int sendtype; //消息方向
        @Expose
        private int sid; // 消息接收方id
        @Expose
        private int tid;
        /**
         * Gson leaves this null when the JSON omits the key, so callers iterating it must check
         * for null first.
         */
        @Expose
        private List<RecordEntity> record;

        public int getPtype() {
            return ptype;
        }

        public List<RecordEntity> getRecord() {
            return record;
        }

        public int getSendid() {
            return sendid;
        }

        public int getSendtype() {
            return sendtype;
        }

        public int getSid() {
            return sid;
        }

        public int getTid() {
            return tid;
        }

        public void setPtype(int ptype) {
            this.ptype = ptype;
        }

        public void setRecord(List<RecordEntity> record) {
            this.record = record;
        }

        public void setSendid(int sendid) {
            this.sendid = sendid;
        }

        public void setSendtype(int sendtype) {
            this.sendtype = sendtype;
        }

        public void setSid(int sid) {
            this.sid = sid;
        }

        public void setTid(int tid) {
            this.tid = tid;
        }

        /**
         * A single stored message. Unlike HistoryMsgModel.ListEntity, voice_length is an int here,
         * while created stays a String as received.
         */
        public static class RecordEntity implements Serializable {
            @Expose
            private String created;
            @Expose
            private String data; // 消息内容
            @Expose
            private String msgid; //消息id
            @Expose
            private int type; //消息类型
            @Expose
            private int voice_length; //语音长度

            public String getCreated() {
                return created;
            }

            public String getData() {
                return data;
            }

            public String getMsgid() {
                return msgid;
            }

            public int getType() {
                return type;
            }

            public int getVoice_length() {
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

            public void setType(int type) {
                this.type = type;
            }

            public void setVoice_length(int voice_length) {
                this.voice_length = voice_length;
            }
        }
    }
}
