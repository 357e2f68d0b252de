/*
 * Holds one chat message's fields and derives a parsed TypedMessage from its content and extJson.
 * Plain setters store values as given, while setContent and setExtJson re-parse both fields on
 * each call so typedMessage stays in step with them. Three static factories fill new instances
 * with the current time, read and send states, and an account. createIncoming returns null for an
 * empty message.
 */
package com.almefen.demo.message;

import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.DateUtil;
import com.jalritec.model.im.TypedMessage;
import com.almefen.demo.tools.DownloadStatusHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {

	private String peerId;
	private String peerName;
	private String account;
	private String nickname;
	private long timestamp;
	private String sendTime;
	private String extJson;
	private int readStatus;
	private int sendState;
	private int direction;
    /**
     * Derived only: rebuilt from content and extJson by their setters, and null until one of them
     * runs.
     */
    private TypedMessage typedMessage;
	private String content;
	private String fileName;
	private String fileUrl;
	private String fileMd5;
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String mAccount) {
		this.account = mAccount;
	}
	
	public String getPeerId() {
		return peerId;
	}
	public void setPeerId(String sessionId) {
		this.peerId = sessionId;
	}
	public String getPeerName() {
		return peerName;
	}
	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}
	public String getSendTime() {
		return sendTime;
	}

	/**
	 * Falls back from nickname to sendTime to the current time, treating null and empty alike; the
	 * fallback is never stored, so a message with neither value gets a fresh time on each call.
	 */
	public String getDisplayName() {
		if(!TextUtils.isEmpty(nickname))
			return nickname;
		
		if(!TextUtils.isEmpty(sendTime))
			return sendTime;
			
		return DownloadStatusHelper.getCurrentTime();
	}
	// Only values as long as "yyyy-MM-dd HH:mm:ss" are accepted
	public void setSendTime(String sendTime) {
		// A 19-character value replaces sendTime; null or any other length is ignored and the
		// previous value stays.
		if(sendTime != null && sendTime.length() == "yyyy-MM-dd HH:mm:ss".length()) {
			this.sendTime = sendTime;
		}
	}
	/**
	 * Same length gate as setSendTime, but accepted text passes through
	 * DateUtil.normalizeToShanghai before it is stored.
	 */
	public void setSendTimeFromText(String sendTime) {
		if(sendTime != null && sendTime.length() == "yyyy-MM-dd HH:mm:ss".length()) {
			this.sendTime = DateUtil.normalizeToShanghai(sendTime);
		}
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	public String getFileMd5() {
		return fileMd5;
	}
	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
        // Each parse uses whatever the other field holds at that moment, so the last of the two
        // setters to run decides typedMessage.
        this.typedMessage = TypedMessage.parse(this.content, this.extJson);
	}

	public int getReadStatus() {
		return readStatus;
	}
	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}
	public int getSendState() {
		return sendState;
	}
	public void setSendState(int sendState) {
		this.sendState = sendState;
	}
	
	public String getExtJson() {
		return extJson;
	}

    /**
     * Returns "" when extJson parses but has no attachmentId key, or when it fails to parse; the
     * JSONException is only printed, not rethrown.
     */
    public String getAttachmentId() {
        String attachmentId = "";
        try {
            attachmentId = new JSONObject(extJson).optString("attachmentId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attachmentId;
    }

	public void setExtJson(String extJson) {
		this.extJson = extJson;
        this.typedMessage = TypedMessage.parse(this.content, this.extJson);
	}
	

	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}

    public TypedMessage getTypedMessage() {
        return typedMessage;
    }

    public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public Message2() {}

	public Message2(String peerId, String peerName, int direction, String account,
			int readStatus, int sendState, String sendTime, String nickname,
			String extJson, String content, String fileName, String fileUrl, String fileMd5) {
		super();
		this.peerId = peerId;
		this.peerName = peerName;
		this.direction = direction;
		this.account = account;
		this.readStatus = readStatus;
		this.sendState = sendState;
		// Assigned directly, so the 19-character check in setSendTime does not apply to
		// constructor input.
		this.sendTime = sendTime;
		this.nickname = nickname;
		// The later setContent call parses with extJson already set, so the final typedMessage
		// reflects both values.
		setExtJson(extJson);
		setContent(content);
		this.fileName = fileName;
		this.fileUrl = fileUrl;
		this.fileMd5 = fileMd5;
	}
	

	/**
	 * Stamps nickname and sendTime with the current time, marks the message read (1) and takes the
	 * account from AccountInfoManager; content and extJson are never set, so getTypedMessage
	 * returns null.
	 */
	public static Message2 createOutgoing(int direction, int sendState, String content) {
		Message2 msg = new Message2();
		msg.setNickname(DownloadStatusHelper.getCurrentTime());
		msg.setSendTime(DownloadStatusHelper.getCurrentTime());
		msg.setPeerName(content);
		msg.setReadStatus(1);
		msg.setAccount(AccountInfoManager.sharedManager().userRonglianVoipAccount());
		msg.setSendState(sendState);
		msg.setDirection(direction);
		
		return msg;
	}
	
	/**
	 * Returns null for a null or empty message; otherwise builds an unread (0) message with
	 * sendState 3, leaving sendTime unset.
	 */
	public static Message2 createIncoming(String message, int direction, String peerName, String sessionId) {
		Message2 msg = new Message2();
		if(TextUtils.isEmpty(message))
    	{
    		msg = null;
    	}else
    	{
			msg.setPeerId(message);
			msg.setNickname(DownloadStatusHelper.getCurrentTime());
			msg.setPeerName(peerName);
			msg.setReadStatus(0);

			msg.setAccount(sessionId);
			msg.setSendState(3);
			msg.setDirection(direction);
		}
		
		return msg;
	}
	
	/**
	 * Same fields as createIncoming but without the empty check, so a null or empty message still
	 * yields an instance.
	 */
	public static Message2 createIncomingAlways(String message, int direction, String peerName, String sessionId) {
		Message2 msg = new Message2();
		msg.setPeerId(message);
		msg.setNickname(DownloadStatusHelper.getCurrentTime());
		msg.setPeerName(peerName);
		msg.setReadStatus(0);

		msg.setAccount(sessionId);
		msg.setSendState(3);
		msg.setDirection(direction);
		
		return msg;
	}



}
