/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): one IM message, with its sender
 * ("form"), addressee, conversation (session), user data and body.
 */
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ECMessage implements Parcelable {
    public enum Type {
        NONE, TXT, VOICE, VIDEO, IMAGE, LOCATION, FILE, CALL
    }

    private Type type;
    private String msgId;
    private String form;
    private String to;
    private String sessionId;
    private String nickName;
    private String userData;
    private long msgTime;
    private ECMessageBody body;

    private ECMessage(Type type) {
        this.type = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** The sender's account. */
    public String getForm() {
        return form;
    }

    void setForm(String form) {
        this.form = form;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The conversation the message belongs to, seen from the side holding it. */
    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNickName() {
        return nickName;
    }

    void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public long getMsgTime() {
        return msgTime;
    }

    void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    /** The same message as the addressee gets it: a copy whose conversation is the sender. */
    ECMessage copyFor(String sessionId) {
        ECMessage copy = new ECMessage(type);
        copy.msgId = msgId;
        copy.form = form;
        copy.to = to;
        copy.sessionId = sessionId;
        copy.nickName = nickName;
        copy.userData = userData;
        copy.msgTime = msgTime;
        copy.body = body == null ? null : body.copy();
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(msgId);
        dest.writeString(form);
        dest.writeString(to);
        dest.writeString(sessionId);
        dest.writeString(nickName);
        dest.writeString(userData);
        dest.writeLong(msgTime);
        ECMessageBody.write(body, dest);
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel in) {
            ECMessage message = new ECMessage(Type.valueOf(in.readString()));
            message.msgId = in.readString();
            message.form = in.readString();
            message.to = in.readString();
            message.sessionId = in.readString();
            message.nickName = in.readString();
            message.userData = in.readString();
            message.msgTime = in.readLong();
            message.body = ECMessageBody.read(in);
            return message;
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
