/*
 * Base for outgoing message models. Each carries sno, which defaults to "-1", a client message ID,
 * which defaults to an empty string, and a message code, which defaults to 0. A subclass turns its
 * payload into JSON through buildJson and sets the message code to match its payload.
 */
package com.huawei.imsdk;

/**
 * Message data model
 * 
 */
public abstract class MessageDatamodel {

    private String sno;

    private String clientMsgId;

    private int msgCode = 0;

    public MessageDatamodel() {
        this.sno = "-1";
        this.clientMsgId = "";
    }

    /**
     * getSno Normal
     * 
     * @return Normal
     */
    public String getSno() {
        return sno;
    }

    /**
     * setSno Normal
     * 
     * @param sno Normal
     */
    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getClientMsgId() {
        return clientMsgId;
    }

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public abstract String buildJson();
}
