package com.jalritec.model;

/**
 * A web resource cached on this device (the WEB_RESOURCES_ENTITY table): the file name under the
 * cache folder, its MIME type, when it was stored and the id of its download.
 */
public class WebResourcesEntity {

    private Long id;
    private String name;
    private String mimeType;
    private long createDate;
    private long downloadId;

    public WebResourcesEntity() {
    }

    public WebResourcesEntity(Long id, String name, String mimeType, long createDate, long downloadId) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.createDate = createDate;
        this.downloadId = downloadId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
