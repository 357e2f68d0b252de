/*
 * Stores chat messages, contact details and the conversation list in a local SQLite database,
 * reached through getDatabase() from the AbstractSQLManager base, and serves them to callers
 * through one shared instance. Message rows in im_message are keyed by MSGID and mapped to and
 * from Message2. getMessage and getMessagesAfter keep only message types 1, 3, 4, 5 and 6.
 * insertMessage also pulls contact fields from each message's JSON extras into im_contactinfo,
 * through saveContactFromJson, saveContact and then insertContact or updateContact.
 * getConversationList groups messages per session, adds group names and unread counts, uses stored
 * contact nicknames in group previews, and puts the newest group notice first. Write methods
 * rethrow database errors as java.sql.SQLException, while read methods log them and return null or
 * a default.
 */
package com.almefen.demo.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.Base642;
import com.jalritec.model.im.TypedMessage;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.almefen.demo.message.Message2;
import com.almefen.demo.message.MessageMeta;
import com.almefen.demo.message.SessionInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM SQLite 数据库管理类
 */
public class IMDatabaseManager extends AbstractSQLManager {
    /**
     * The one shared instance: getInstance creates it on first use, and releaseInstance sets it
     * back to null so the next call builds a fresh one.
     */
    private static IMDatabaseManager instance = null;

    /**
     * Creates the shared manager on first use and logs the current reference on every call, so a
     * logged null marks a call that builds a new instance.
     */
    public static IMDatabaseManager getInstance() {
        Log.d("CCP_Helper", "instance :" + instance);
        if (instance == null) {
            instance = new IMDatabaseManager();
        }
        return instance;
    }

    /**
     * 根据messageId查询消息
     */
    public Message2 getMessage(String messageId) {
        // Looks up rows whose MSGID equals messageId, ordered by CURDATE, and returns the first
        // row that passes the type filter. It returns null when nothing matches or the query
        // throws.
        ArrayList<Message2> list = null;
        Cursor cursor = null;
        if (TextUtils.isEmpty(messageId)) {
            // The check runs before the try block, so this RuntimeException reaches the caller
            // instead of being logged and swallowed like query errors.
            throw new RuntimeException("Error , messageId is " + messageId);
        }
        try {
            String selection = "MSGID = ?";
            cursor = getDatabase().query("im_message", null, selection, new String[]{messageId}, null, null, "CURDATE");

            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column values feed the Message2 constructor by position: SESSIONID goes in
                    // the peer slot, CURDATE in the slot named nickName, FILEURL in fileName,
                    // FILEPATH in fileUrl and FILEEXT in fileMD5. insertMessage writes them back
                    // through the matching getters, so both sides must change together.
                    String MsgId = cursor.getString(cursor.getColumnIndex("MSGID"));
                    String PeerId = cursor.getString(cursor.getColumnIndex("SESSIONID"));
                    int type = cursor.getInt(cursor.getColumnIndex("MSG_TYPE"));
                    String account = cursor.getString(cursor.getColumnIndex("SENDER"));
                    int read = cursor.getInt(cursor.getColumnIndex("ISREAD"));
                    int state = cursor.getInt(cursor.getColumnIndex("IM_STATE"));
                    String sendTime = cursor.getString(cursor.getColumnIndex("CREATEDATE"));
                    String nickName = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    String userData = cursor.getString(cursor.getColumnIndex("USERDATA"));
                    String content = cursor.getString(cursor.getColumnIndex("MSGCONTENT"));
                    String fileName = cursor.getString(cursor.getColumnIndex("FILEURL"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("FILEPATH"));
                    String fileMD5 = cursor.getString(cursor.getColumnIndex("FILEEXT"));

                    // Only message types 1, 3, 4, 5 and 6 are kept, so a matching id whose row has
                    // any other type, such as 2, makes this method return null.
                    if (type != 1
                            && type != 4
                            && type != 3
                            && type != 5
                            && type != 6) {
                        continue;
                    }
                    Message2 imMessage = new Message2(MsgId, PeerId, type, account, read, state, sendTime, nickName,
                        userData, content, fileName, fileUrl, fileMD5);
                    list.add(imMessage);
                }
            } else {
                list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If several kept rows share the id, the one with the smallest CURDATE is returned.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 根据时间来查询 sessionId 中指定时间之后的会话消息
     */
    public ArrayList<Message2> getMessagesAfter(String sessionId, String curDate) {
        // Returns the session's messages whose CURDATE is strictly greater than curDate, oldest
        // first, keeping the same five types as getMessage. It returns null when no row matches or
        // the query fails, and an empty list when every matching row has a filtered-out type.
        ArrayList<Message2> list = null;
        Cursor cursor = null;
        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        try {
            String selection = null;
            String[] selectionArgs = null;
            selection = "SESSIONID = ? AND CURDATE > ?";
            selectionArgs = new String[]{sessionId, String.valueOf(curDate)};
            cursor = getDatabase().query("im_message", null, selection, selectionArgs, null, null, "CURDATE");

            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<Message2>();
                while (cursor.moveToNext()) {
                    String MsgId = cursor.getString(cursor.getColumnIndex("MSGID"));
                    int type = cursor.getInt(cursor.getColumnIndex("MSG_TYPE"));
                    String account = cursor.getString(cursor.getColumnIndex("SENDER"));
                    int read = cursor.getInt(cursor.getColumnIndex("ISREAD"));
                    int state = cursor.getInt(cursor.getColumnIndex("IM_STATE"));
                    String sendTime = cursor.getString(cursor.getColumnIndex("CREATEDATE"));
                    // Uses the same column-to-argument mapping as getMessage.
                    String nickName = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    String userData = cursor.getString(cursor.getColumnIndex("USERDATA"));
                    String content = cursor.getString(cursor.getColumnIndex("MSGCONTENT"));
                    String fileName = cursor.getString(cursor.getColumnIndex("FILEURL"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("FILEPATH"));
                    String fileMD5 = cursor.getString(cursor.getColumnIndex("FILEEXT"));

                    if (type != 1
                            && type != 4
                            && type != 3
                            && type != 5
                            && type != 6) {
                        // The sessionId argument, not the row's SESSIONID column, fills the peer
                        // slot; the selection makes the two equal.
                        continue;
                    }                    Message2 imMessage = new Message2(MsgId, sessionId, type, account, read, state, sendTime, nickName,
                        userData, content, fileName, fileUrl, fileMD5);
                    list.add(imMessage);
                }
            } else {
                list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 查询 peerNumber 会话中所有的未读消息
     */
    public ArrayList<Message2> getUnreadMessages(String peerNumber) {
        // Returns every message in the session whose ISREAD is 0, oldest CURDATE first, or null
        // when there are none or the query fails.
        ArrayList<Message2> list = null;
        Cursor cursor = null;
        if (TextUtils.isEmpty(peerNumber)) {
            throw new RuntimeException("Error , messageId is " + peerNumber);
        }
        try {
            String selection = null;
            String[] selectionArgs = null;
            selection = "SESSIONID = ? and ISREAD =0";
            selectionArgs = new String[]{peerNumber};
            cursor = getDatabase().query("im_message", null, selection, selectionArgs, null, null, "CURDATE");

            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<Message2>();
                while (cursor.moveToNext()) {
                    String MsgId = cursor.getString(cursor.getColumnIndex("MSGID"));
                    String PeerId = cursor.getString(cursor.getColumnIndex("SESSIONID"));
                    int type = cursor.getInt(cursor.getColumnIndex("MSG_TYPE"));
                    String account = cursor.getString(cursor.getColumnIndex("SENDER"));
                    int read = cursor.getInt(cursor.getColumnIndex("ISREAD"));
                    int state = cursor.getInt(cursor.getColumnIndex("IM_STATE"));
                    String sendTime = cursor.getString(cursor.getColumnIndex("CREATEDATE"));
                    String nickName = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    String userData = cursor.getString(cursor.getColumnIndex("USERDATA"));
                    String content = cursor.getString(cursor.getColumnIndex("MSGCONTENT"));
                    String fileName = cursor.getString(cursor.getColumnIndex("FILEURL"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("FILEPATH"));
                    String fileMD5 = cursor.getString(cursor.getColumnIndex("FILEEXT"));

                    // No type filter applies here, so unread rows of types that getMessage would
                    // skip are included as well.
                    Message2 imMessage = new Message2(MsgId, PeerId, type, account, read, state, sendTime, nickName,
                        userData, content, fileName, fileUrl, fileMD5);
                    list.add(imMessage);
                }
            } else {
                list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 在聊天界面获取 peerNumber 会话的消息，切记顺序
     */
    public ArrayList<Message2> getMessagesPage(String peerNumber, int offset, int count, String refDate) {
        // Pages backwards through a session from refDate. Rows with CURDATE at or before refDate
        // are sorted newest first, offset rows are skipped and at most count are taken, and the
        // page is then reversed so it comes back oldest first. For example, with 50 qualifying
        // rows, offset 0 and count 20 give the newest 20 in ascending order, and offset 20 gives
        // the 20 before those.
        ArrayList<Message2> list = null;
        Cursor cursor = null;
        if (TextUtils.isEmpty(peerNumber)) {
            throw new RuntimeException("Error , sessionId is " + peerNumber);
        }
        try {
            String selection = "SESSIONID = ?";
            selection = selection + " AND CURDATE <= ?";
            String[] selectionArgs = new String[]{peerNumber, String.valueOf(refDate)};
            // SQLite reads the "offset,count" LIMIT form as: skip offset rows, then return at most
            // count.
            String limit = offset + "," + count;
            // MSGID and then CREATEDATE order rows that share a CURDATE, so those rows keep a
            // stable order between page requests.
            cursor = getDatabase().query("im_message", null, selection, selectionArgs, null, null, "CURDATE DESC, MSGID DESC, CREATEDATE DESC", limit);

            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<Message2>();
                while (cursor.moveToNext()) {
                    String MsgId = cursor.getString(cursor.getColumnIndex("MSGID"));
                    int type = cursor.getInt(cursor.getColumnIndex("MSG_TYPE"));
                    String account = cursor.getString(cursor.getColumnIndex("SENDER"));
                    int read = cursor.getInt(cursor.getColumnIndex("ISREAD"));
                    int state = cursor.getInt(cursor.getColumnIndex("IM_STATE"));
                    String sendTime = cursor.getString(cursor.getColumnIndex("CREATEDATE"));
                    String nickName = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    String userData = cursor.getString(cursor.getColumnIndex("USERDATA"));
                    String content = cursor.getString(cursor.getColumnIndex("MSGCONTENT"));
                    String fileName = cursor.getString(cursor.getColumnIndex("FILEURL"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("FILEPATH"));
                    String fileMD5 = cursor.getString(cursor.getColumnIndex("FILEEXT"));

                    Message2 imMessage = new Message2(MsgId, peerNumber, type, account, read, state, sendTime, nickName,
                        userData, content, fileName, fileUrl, fileMD5);
                    list.add(imMessage);
                }
            } else {
                list = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The reversal runs after the cursor is closed and only when rows were found; null still
        // means an empty page or a failed query.
        if (list != null) {
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * 插入IM消息（已存在则跳过），并从USERDATA的JSON中保存发送者和会话对应的联系人信息
     */
    public void insertMessage(Message2 message) throws SQLException {
        // Inserts the message only when no row with its id (getPeerId) exists; an existing id
        // makes the whole call do nothing, contact saving included. A null message throws
        // java.sql.SQLException, and an exception during the insert is rethrown as one.
        if (message == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty : " + message);
        }
        String messageId = findMessageId(message.getPeerId());
        if (TextUtils.isEmpty(messageId)) {
            ContentValues cValues = null;
            try {
                cValues = new ContentValues();
                // The getter-to-column mapping mirrors the reads above: getPeerId is MSGID,
                // getPeerName is SESSIONID, getDirection is MSG_TYPE and getNickname is CURDATE.
                // DURATION comes from getTimestamp and is written only here and in
                // updateMessageDuration.
                cValues.put("MSGID", message.getPeerId());
                cValues.put("SESSIONID", message.getPeerName());
                cValues.put("MSG_TYPE", message.getDirection());
                cValues.put("SENDER", message.getAccount());
                cValues.put("ISREAD", message.getReadStatus());
                cValues.put("IM_STATE", message.getSendState());
                cValues.put("CREATEDATE", message.getSendTime());
                cValues.put("CURDATE", message.getNickname());
                cValues.put("USERDATA", message.getExtJson());
                cValues.put("MSGCONTENT", message.getContent());
                cValues.put("FILEURL", message.getFileName());
                cValues.put("FILEPATH", message.getFileUrl());
                cValues.put("FILEEXT", message.getFileMd5());
                cValues.put("DURATION", message.getTimestamp());
                getDatabase().insert("im_message", null, cValues);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            } finally {
                // This block runs in finally, so contact details are saved from the JSON even when
                // the insert throws, before the SQLException propagates.
                if (!TextUtils.isEmpty(message.getExtJson())) {
                    try {
                        JSONObject object = new JSONObject(message.getExtJson());
                        // USERDATA is read as a JSON object keyed by account id, and the entries
                        // under the sender and under the session id are each saved as a contact. A
                        // missing key yields null, which saveContactFromJson ignores. Example:
                        // {"u1":{"nickname":"A","userId":5,"portrait":2}} saves contact u1 when
                        // the sender is u1.
                        saveContactFromJson(object.optJSONObject(message.getAccount()), message.getAccount());
                        saveContactFromJson(object.optJSONObject(message.getPeerName()), message.getPeerName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (cValues != null) {
                    cValues.clear();
                }
            }
        }
    }

    /**
     * Returns the stored MSGID equal to id, or null when id is empty, no row matches or the query
     * throws; insertMessage uses it as an existence check.
     */
    public String findMessageId(String id) {
        String message = null;
        if (TextUtils.isEmpty(id)) {
            return message;
        }
        Cursor cursor = null;
        try {
            String selection = "MSGID = ?";
            cursor = getDatabase().query("im_message", new String[]{"MSGID"}, selection, new String[]{id}, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                message = cursor.getString(cursor.getColumnIndex("MSGID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * 根据messageId删除指定的IM数据
     */

    public void deleteMessage(String messageId) throws SQLException {
        // Removes every row with the given MSGID. Matching no row is not an error, and any
        // database exception is rethrown as java.sql.SQLException. String.valueOf binds a null id
        // as the text "null".
        try {
            String selection = "MSGID = ?";
            getDatabase().delete("im_message", selection, new String[]{String.valueOf(messageId)});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * 更新消息的 CURDATE 值
     */

    public void updateMessageDate(String messageId, String curDate) throws SQLException {
        // Rewrites CURDATE, the column that every query here sorts or filters by and that
        // getConversationList takes the max of. Changing it moves the message within its session
        // and can change which message previews the session.
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The insterted message ID is empty ：" + messageId);
        }
        ContentValues cValues = null;
        try {
            String selection = null;
            selection = "MSGID = ?";
            cValues = new ContentValues();

            cValues.put("CURDATE", curDate);
            getDatabase().update("im_message", cValues, selection, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cValues != null) {
                cValues.clear();
            }
        }
    }

    /**
     * Sets DURATION for rows with this MSGID. An empty id throws before the update, and an id that
     * matches no row changes nothing and raises no error.
     */
    public void updateMessageDuration(String messageId, long duration) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The insterted message ID is empty ：" + messageId);
        }
        ContentValues cValues = new ContentValues();
        try {
            cValues.put("DURATION", duration);
            getDatabase().update("im_message", cValues, "MSGID = ?", new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * 将指定会话中的未读消息设置为指定的已读状态
     */

    public void markSessionRead(String peerNumber, int isReader) throws SQLException {
        // Only rows still at ISREAD 0 are touched. Calling with isReader 0 therefore leaves the
        // session unchanged, and rows already set to another value keep that value.
        if (TextUtils.isEmpty(peerNumber)) {
            throw new SQLException("The IM sessionId is empty ：" + peerNumber);
        }
        ContentValues cValues = null;
        try {
            String selection = null;
            selection = "SESSIONID = ? and ISREAD =0";
            cValues = new ContentValues();

            cValues.put("ISREAD", isReader);
            getDatabase().update("im_message", cValues, selection, new String[]{peerNumber});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cValues != null) {
                cValues.clear();;
            }
        }
    }

    /**
     * 将指定消息的ID替换为新的ID
     */

    public void updateMessageContent(String oldId, String newId) throws SQLException {
        // Renames a message by copying it under newId and then deleting the old row. The copy is
        // read through getMessage, so only types 1, 3, 4, 5 and 6 can be renamed; any other type,
        // or an unknown id, throws java.sql.SQLException.
        if (TextUtils.isEmpty(oldId)) {
            throw new SQLException("The IM sessionId is empty ：" + oldId);
        }
        Message2 message = getMessage(oldId);
        if (message == null) {
            throw new SQLException("The IM message is not found ：" + oldId);
        }
        message.setPeerId(newId);
        // The insert comes before the delete, so a failed insert throws before the original row is
        // removed. If newId already exists, insertMessage adds nothing and the old row is still
        // deleted.
        insertMessage(message);
        deleteMessage(oldId);

    }

    /**
     * 将指定的未读消息设置为指定的已读状态
     */

    public void markMessagesRead(ArrayList<Message2> messages, int isReader) throws SQLException {
        // Updates each listed message by its getPeerId, which holds the MSGID, and only while its
        // ISREAD is still 0. A null list does nothing. The first failing update throws, leaving
        // earlier updates in place and later ones unapplied.
        if (messages != null) {
            ContentValues cValues = null;
            for (Message2 record : messages) {
                try {
                    String selection = "MSGID = ? and ISREAD =0";
                    cValues = new ContentValues();
                    cValues.put("ISREAD", isReader);
                    getDatabase().update("im_message", cValues, selection, new String[]{String.valueOf(record.getPeerId())});
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                } finally {
                    if (cValues != null) {
                        cValues.clear();
                    }
                }
            }
        }
    }

    /**
     * 更新IM消息记录的发送状态
     */

    public void updateMessageState(String id, int state) throws SQLException {
        // Writes the send state to IM_STATE for rows with this MSGID. An empty id throws first,
        // and database errors are rethrown as java.sql.SQLException.
        if (TextUtils.isEmpty(id)) {
            throw new SQLException("The IM message messageId is empty ：" + id);
        }
        ContentValues cValues = null;
        try {
            String selection = "MSGID = ?";
            cValues = new ContentValues();
            cValues.put("IM_STATE", state);
            getDatabase().update("im_message", cValues, selection, new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cValues != null) {
                cValues.clear();
            }
        }
    }

    /**
     * 获取IM的会话列表和群通知
     */
    public ArrayList<SessionInfo> getConversationList() {
        // Builds the conversation list: one entry per session from im_message plus, at index 0,
        // one entry for the newest group notice. Any exception is logged and the list as it stands
        // is returned, which is null if the failure comes before the empty-list fallback below.
        ArrayList<SessionInfo> list = null;
        Cursor cursor = null;
        Cursor auditCursor = null;
        SessionInfo conversation = null;
        // Subquery aa groups the kept message types by SESSIONID. With max(CURDATE), SQLite fills
        // SENDER, MSGCONTENT, USERDATA and MSG_TYPE from the row holding that maximum, so each
        // session reflects its latest message, and im_group_info supplies NAME when a GROUPID
        // matches. Subquery bb counts ISREAD 0 rows per session across all types; the LEFT JOIN
        // leaves unread_num NULL for sessions with none, which getInt reads as 0.
        try {
            //按sessionId分组
            cursor = getDatabase().rawQuery("select aa.* , bb.unread_num from (" +
                "(select a.SESSIONID ,a.SENDER ,max(a.CURDATE) as CURDATE ,a.MSGCONTENT,a.USERDATA,a.MSG_TYPE , b.NAME from ( im_message as a LEFT JOIN im_group_info as b" +
                " ON a.SESSIONID = b.GROUPID) where a.MSG_TYPE = 4 or a.MSG_TYPE = 1 or a.MSG_TYPE = 3 or a.MSG_TYPE = 5 or a.MSG_TYPE = 6 group by SESSIONID order by CURDATE DESC " +
                ")as aa LEFT JOIN " +
                "(select count(ISREAD) unread_num ,SESSIONID from im_message where ISREAD = 0 group by SESSIONID) as bb ON aa.SESSIONID = bb.SESSIONID" +
                " )", null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<SessionInfo>();
                while (cursor.moveToNext()) {
                    String sessionId = cursor.getString(cursor.getColumnIndex("SESSIONID"));
                    String groupName = cursor.getString(cursor.getColumnIndex("NAME"));
                    String refDate = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    String content = cursor.getString(cursor.getColumnIndex("MSGCONTENT"));
                    String userData = cursor.getString(cursor.getColumnIndex("USERDATA"));
                    int type = cursor.getInt(cursor.getColumnIndex("MSG_TYPE"));
                    int unReadCount = cursor.getInt(cursor.getColumnIndex("unread_num"));
                    String sender = cursor.getString(cursor.getColumnIndex("SENDER"));

                    SessionInfo session = new SessionInfo();
                    // The setters carry these values: setDraft holds the raw USERDATA,
                    // setLastMessage the CURDATE, and setAvatarUrl the unread count as text.
                    // setOwnerId holds the preview line, and setUnreadCount a kind marker, 1 for a
                    // message session and 2 for the notice session.
                    session.setDraft(userData);
                    session.setSessionId(sessionId);
                    session.setLastMessage(refDate);
                    session.setAvatarUrl(unReadCount + "");
                    // 默认设置1，表示普通会话
                    session.setUnreadCount(1);
                    // A session id beginning with g counts as a group, the same prefix test that
                    // updateContact and saveContactFromJson use.
                    boolean group = sessionId.startsWith("g");
                    String currentId = AccountInfoManager.sharedManager().userRonglianVoipAccount();
                    // IsSelf reduces to: the sender is non-empty and equals the current account
                    // id, ignoring case. In a group, messages from anyone else get the sender's
                    // nickname and a colon in front of the preview.
                    boolean IsSelf = !TextUtils.isEmpty(sender) && (TextUtils.isEmpty(sender) || sender.equalsIgnoreCase(currentId));

                    // Falls back to the raw session id as the display name when no group row was
                    // joined.
                    if (TextUtils.isEmpty(groupName)) {
                        session.setSessionName(sessionId);
                    } else {
                        session.setSessionName(groupName);
                    }

                    // For types 1, 5 and 6 the preview text comes from TypedMessage.parse over the
                    // content and USERDATA.
                    if (type == 1 || type == 5 || type == 6) {
                        TypedMessage info = TypedMessage.parse(content, userData);
                        if (group && !IsSelf) {
                            session.setOwnerId(getContactNickname(sender) + ":" + info.getMessageContent());
                        } else {
                            session.setOwnerId(info.getMessageContent());
                        }
                    } else if (type == 3) {
                        if (group && !IsSelf) {
                            session.setOwnerId(getContactNickname(sender) + ":" + "[语音]");
                        } else {
                            session.setOwnerId("[语音]");
                        }
                    } else if (type == 2) {
                        if (group && !IsSelf) {
                            session.setOwnerId(getContactNickname(sender) + ":" + "[文件]");
                        } else {
                            session.setOwnerId("[文件]");
                        }
                    } else if (type == 4) {
                        if (!TextUtils.isEmpty(userData)) {
                            Gson gson = new Gson();
                            PFChatActivity.UserDataBean dataBean = gson.fromJson(userData, PFChatActivity.UserDataBean.class);
                            if (dataBean.msg_data != null) {
                                String message = dataBean.msg_data.message;
                                if (!TextUtils.isEmpty(message)) {
                                    //经过一层Base64
                                    message = new String(Base642.decode(message));
                                    //经过一层Html
                                    message = StringEscapeUtils.unescapeHtml4(message);
                                    session.setOwnerId(message);
                                }
                            }
                        }
                    }
                    list.add(session);
                }
            }
            // 最新一条群通知，作为系统消息会话
            auditCursor = getDatabase().rawQuery("SELECT a.*,b.unread_num FROM (select * from im_group_notice order by CURDATE desc limit 1) AS a LEFT JOIN (SELECT COUNT(*) unread_num FROM im_group_notice WHERE ISREAD = 0) AS b", null);
            // The notice query takes the single newest im_group_notice row and joins it, with no
            // ON clause, to a one-row count of all unread notices, so the row carries that total.
            // An empty notice table yields no row and no notice entry.
            if (auditCursor != null && auditCursor.getCount() > 0 && auditCursor.moveToFirst()) {
                String timeString = auditCursor.getString(auditCursor.getColumnIndex("CURDATE"));
                String content = auditCursor.getString(auditCursor.getColumnIndex("VERIFY_MSG"));
                int unReadCount = auditCursor.getInt(auditCursor.getColumnIndex("unread_num"));
                conversation = new SessionInfo();
                // The notice entry uses the fixed id group_nitice, with VERIFY_MSG as its preview
                // and the unread notice total as its count text.
                conversation.setSessionId("group_nitice");
                conversation.setSessionName("系统消息");
                conversation.setLastMessage(timeString);
                conversation.setOwnerId(content);
                // 2 表示群通知会话
                conversation.setUnreadCount(2);
                conversation.setAvatarUrl(unReadCount + "");
            }
            // After a successful run the result is never null; an empty list means there are no
            // sessions and no notices.
            if (list == null) {
                list = new ArrayList<SessionInfo>();
            }
            if (conversation != null) {
                // The notice entry always goes first, ahead of the message sessions.
                list.add(0, conversation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CCP_Helper", "[AbstractSQLManager] queryIMConversation: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (auditCursor != null) {
                auditCursor.close();
            }
        }
        return list;
    }

    /* 重置单例对象 */
    @Override
    protected void releaseInstance() {
        // Drops the shared reference only. Callers that still hold the old instance keep it, and
        // the next getInstance creates a new one.
        instance = null;
    }

    /**
     * Reports whether im_contactinfo has a row whose voip equals account; an empty account or a
     * failed query gives false.
     */
    private boolean hasContact(String account) {
        boolean has = false;
        Cursor cursor = null;
        if (!TextUtils.isEmpty(account)) {
            try {
                String selection = null;
                selection = "voip = ?";
                cursor = getDatabase().query("im_contactinfo", new String[]{"voip"},
                    selection, new String[]{account}, null, null, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String note = cursor.getString(cursor.getColumnIndex("voip"));
                    has = note != null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return has;
    }

    /**
     * Updates the contact row keyed by meta.attachmentName. portrait always comes from
     * meta.height, while nickname comes from meta.attachmentPath only for ids starting with g, so
     * other contacts keep the nickname stored at insert. Returns true whenever no exception
     * occurs, even if no row matched.
     */
    public boolean updateContact(MessageMeta meta) throws SQLException {
        if (TextUtils.isEmpty(meta.attachmentName)) {
            throw new SQLException("The IM sessionId is empty ：" + meta.attachmentName);
        }
        ContentValues cValues = null;
        try {
            String selection = null;
            selection = "voip = ?";
            cValues = new ContentValues();

            cValues.put("portrait", meta.height);
            if (meta.attachmentName.startsWith("g")) {
                cValues.put("nickname", meta.attachmentPath);
            }

            getDatabase().update("im_contactinfo", cValues, selection, new String[]{meta.attachmentName});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cValues != null) {
                cValues.clear();
            }
        }
        return true;
    }

    /**
     * Adds a contact only when hasContact finds none, and returns false otherwise. MessageMeta
     * fields carry the columns: attachmentName is voip, width is userId, height is portrait,
     * attachmentPath is nickname, mimeType is goodat and thumbUrl is declared.
     */
    public boolean insertContact(MessageMeta meta) throws SQLException {
        if (meta == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty : " + meta);
        }
        String account = meta.attachmentName;
        if (hasContact(account)) {
            return false;
        }
        ContentValues cValues = null;
        try {
            cValues = new ContentValues();
            cValues.put("voip", meta.attachmentName);
            cValues.put("userId", meta.width);
            cValues.put("portrait", meta.height);
            cValues.put("nickname", meta.attachmentPath);
            cValues.put("goodat", meta.mimeType);
            cValues.put("declared", meta.thumbUrl);
            getDatabase().insert("im_contactinfo", null, cValues);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (cValues != null) {
                cValues.clear();
            }
        }
        return true;
    }

    /**
     * Chooses update or insert by checking hasContact first, and logs rather than rethrows either
     * failure, so callers such as saveContactFromJson never see a database error.
     */
    public void saveContact(MessageMeta meta) {
        String account = meta.attachmentName;
        if (hasContact(account)) {
            try {
                updateContact(meta);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                insertContact(meta);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored userId for the contact whose voip equals groupId, or 0 when none is found
     * or the query fails, so that case looks the same as a stored 0.
     */
    public int getContactUserId(String groupId) {
        int userId = 0;
        String sql_string = null;
        Cursor cursor = null;
        try {
            sql_string = "voip = ?";
            cursor = getDatabase().query("im_contactinfo", new String[]{"userId"}, sql_string, new String[]{String.valueOf(groupId)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                userId = cursor.getInt(cursor.getColumnIndex("userId"));
            }
        } catch (Exception e) {
            Log.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: "
                + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Same lookup as getContactUserId but for portrait, with 0 again standing for no row or a
     * failed query.
     */
    public int getContactPortrait(String groupId) {
        int portrait = 0;
        String sql_string = null;
        Cursor cursor = null;
        try {
            sql_string = "voip = ?";
            cursor = getDatabase().query("im_contactinfo", new String[]{"portrait"}, sql_string, new String[]{String.valueOf(groupId)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                portrait = cursor.getInt(cursor.getColumnIndex("portrait"));
            }
        } catch (Exception e) {
            Log.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: "
                + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return portrait;
    }

    /**
     * Returns the stored nickname for this voip, falling back to the id itself when no row matches
     * or the query fails. A matched row with a null nickname yields null.
     */
    public String getContactNickname(String groupId) {
        String name = groupId;
        String sql_string = null;
        Cursor cursor = null;
        try {
            sql_string = "voip = ?";
            cursor = getDatabase().query("im_contactinfo", new String[]{"nickname"}, sql_string, new String[]{String.valueOf(groupId)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("nickname"));
            }
        } catch (Exception e) {
            Log.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: "
                + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Saves one contact from a JSON object only when nickname is non-empty and both the id number
     * and portrait are at least 0. For example, voip u1 with
     * {"nickname":"A","userId":12,"portrait":3} gives meta width 12 and height 3. The same object
     * under voip g1 is skipped because it has no groupId.
     */
    public void saveContactFromJson(JSONObject object, String voip) {
        if (object == null || TextUtils.isEmpty(voip)) {
            return;
        }
        String nickname = object.optString("nickname");
        // Group IDs (those with a leading "g") read their number from "groupId", and others from
        // "userId". A missing or non-numeric value reads as -1.
        int userId = object.optInt(voip.startsWith("g") ? "groupId" : "userId", -1);
        int portrait = object.optInt("portrait", -1);
        if (!TextUtils.isEmpty(nickname) && userId >= 0 && portrait >= 0) {
            MessageMeta meta = new MessageMeta();
            meta.width = userId;
            meta.height = portrait;
            meta.attachmentPath = nickname;
            meta.attachmentName = voip;
            saveContact(meta);
        }
    }
}
