/*
 * Turns a chat message into a display type and a text to show, using the JSON user data attached
 * to the message to decide how to read its body. For image, link and unknown kinds, Gson
 * deserializes the body itself as a TypedMessage. That JSON can supply img_info, link_info,
 * messageContent and alert before messageType and the display text are overwritten.
 */
package com.jalritec.model.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

public class TypedMessage {
    private MessageType messageType;
    private ImageInfo img_info;
    private LinkInfo link_info;

    private String messageContent;

    private String alert;

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public ImageInfo getImg_info() {
        return img_info;
    }

    public LinkInfo getLink_info() {
        return link_info;
    }

    /**
     * Assumes a text body; any other ECMessage body type makes this cast throw ClassCastException.
     */
    public static TypedMessage parse(ECMessage message) {
        return parse(((ECTextMessageBody)message.getBody()).getMessage(), message.getUserData());
    }

    /**
     * A non-empty alert can only arrive from Gson reading the body, and it replaces the fixed
     * placeholder text. On the early empty-input path alert is still null, so the placeholder
     * stays.
     */
    private void setMessageUnKnown() {
        messageType = MessageType.Type_UnKnown;
        messageContent = "[不支持的消息类型]";
        if (!TextUtils.isEmpty(alert)) {
            messageContent = alert;
        }
    }

    public static TypedMessage parse(String messageBody, String userData) {
        TypedMessage result = new TypedMessage();
        if (TextUtils.isEmpty(messageBody) || TextUtils.isEmpty(userData)) {
            result.setMessageUnKnown();
            return result;
        }
        Gson gson = new Gson();
        PFChatActivity.UserDataBean userDataBean = gson.fromJson(userData, PFChatActivity.UserDataBean.class);
        // msg_type 0 shows the body as it is. Type 1 takes its text from the user data's msg_data,
        // which must then be present.
        if (userDataBean.msg_type == 0) {
            result.messageType = MessageType.Type_Text;
            result.messageContent = messageBody;
        } else if (userDataBean.msg_type == 1) {
            result.messageType = MessageType.Type_Insert;
            result.messageContent = userDataBean.msg_data.message;
        } else if (userDataBean.msg_type == 2) {
            result = gson.fromJson(messageBody, TypedMessage.class);
            result.messageType = MessageType.Type_Image;
            result.messageContent = "[图片]";
            if (null == result.getImg_info() || TextUtils.isEmpty(result.getImg_info().getId())) {
                result.setMessageUnKnown();
            }
        } else if (userDataBean.msg_type == 3) {
            result = gson.fromJson(messageBody, TypedMessage.class);
            result.messageType = MessageType.Type_Link;
            if (null != result.link_info) {
                result.messageContent = "[链接]:" + result.link_info.getTitle();
            }
            // Covers both a missing link_info and an empty display text. For example, a body with
            // neither link_info nor messageContent gets the bare link label.
            if (TextUtils.isEmpty(result.messageContent)) {
                result.messageContent = "[链接]";
            }
            // A link without a URL becomes unknown, replacing the label built above.
            if (null == result.getLink_info() || TextUtils.isEmpty(result.getLink_info().getUrl())) {
                result.setMessageUnKnown();
            }
        } else {
            // Any other msg_type still parses the body, so that its alert can supply the text
            // shown.
            result = gson.fromJson(messageBody, TypedMessage.class);
            result.setMessageUnKnown();
        }
        return result;
    }

}
