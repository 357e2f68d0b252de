/*
 * Holds one conversation entry: id, name, last message, owner, avatar, draft and unread count, all
 * set and read through plain accessors. Its only derived value classifies the session from the
 * first character of its id.
 */
package com.almefen.demo.message;

import android.text.TextUtils;

public class SessionInfo {
	private String sessionId;

	private int unreadCount;
	
	private String sessionName;

	private String lastMessage;

	private String ownerId;

	private String avatarUrl;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
	// Group session ids start with "g"
	public boolean isGroupSession() {
		// Null-safe and case-sensitive: null or "" gives false, "g42" gives true and "G42" gives
		// false.
		return !TextUtils.isEmpty(sessionId) && sessionId.startsWith("g");
	}
	public void setDraft(String draft) {
		this.draft = draft;
	}
	/**
	 * Declared after its accessors; it stays null until setDraft runs.
	 */
	private String draft;
	public String getDraft() {
		return draft;
	}

}
