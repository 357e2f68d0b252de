/*
 * Public-field holder for an attachment's type, name, dimensions, path and thumbnail URL.
 */
package com.almefen.demo.message;

public class MessageMeta {

    public String mimeType;
    public String attachmentName;
    public int width;
    public int height;
    public String attachmentPath;
    public String thumbUrl;

}
