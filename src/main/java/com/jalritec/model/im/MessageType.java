package com.jalritec.model.im;

/**
 * Display type of a chat message, decided by msg_type in its user data.
 */
public enum MessageType {
    Type_UnKnown,
    Type_Text,
    Type_Insert,
    Type_Image,
    Type_Link
}
