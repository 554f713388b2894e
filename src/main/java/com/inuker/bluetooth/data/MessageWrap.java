package com.inuker.bluetooth.data;

/** An EventBus message: a code (a MAC or a state name) and a state. */
public class MessageWrap {
    private final String msgCode;
    private final boolean blState;

    public MessageWrap(String msgCode, boolean blState) {
        this.msgCode = msgCode;
        this.blState = blState;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public boolean getBlState() {
        return blState;
    }
}
