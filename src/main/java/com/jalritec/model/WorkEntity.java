/*
 * Holds every value of a draft work, from its media file paths to topic, place, price and
 * recipient, with a getter and a setter for each. The full constructor sets each stored field in
 * declaration order, which is how a saved row is rebuilt; the empty constructor plus setters
 * builds a new draft. progress is the one field kept apart: it is transient, has no constructor
 * argument, and lives only as long as the object does. Nothing here validates, converts or derives
 * one value from another; the class only keeps what callers put in.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A work made on this device and not yet published (a draft), kept in the WORK_ENTITY table by
 * WorkEntityDao. progress is the upload progress in percent while it is being published; it is not
 * stored.
 */
public class WorkEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so it can be null; both the constructor and setId accept null as well as a
     * number.
     */
    private Long id;
    private long createTime;
    private int duration;
    private int topicId;
    /**
     * lon and lat are both doubles and sit next to each other in the constructor, so a swapped
     * pair compiles and is stored silently.
     */
    private double lon;
    private double lat;
    private String videoPath;
    private String audioPath;
    private String coverPath;
    private String xmlPath;
    /**
     * A single String; this class never splits it or checks its format.
     */
    private String pictureArray;
    /**
     * price and priceRmb are Strings, kept exactly as set, with no parsing or check that they
     * agree.
     */
    private String price;
    private String priceRmb;
    private String title;
    private String topicName;
    private String location;
    private String type;
    /**
     * A float kept beside the int duration; neither is computed from the other here.
     */
    private float totalTime;
    /**
     * albumId is a long while topicId and toUserId are ints, so values above Integer.MAX_VALUE fit
     * only in albumId.
     */
    private long albumId;
    private int toUserId;
    private String toUserName;
    /**
     * transient keeps progress out of Java serialization, so a deserialized copy reads 0 until
     * setProgress is called again.
     */
    private transient int progress;

    /**
     * Every field starts at its default: null for references, 0 for numbers, including progress.
     */
    public WorkEntity() {
    }

    /**
     * Twenty-one positional arguments, every field but progress; eight of them are Strings, so two
     * paths or titles passed in the wrong order compile and are stored in the wrong fields.
     */
    public WorkEntity(Long id, long createTime, int duration, int topicId, double lon, double lat, String videoPath, String audioPath, String coverPath, String xmlPath, String pictureArray, String price, String priceRmb, String title, String topicName, String location, String type, float totalTime, long albumId, int toUserId, String toUserName) {
        this.id = id;
        this.createTime = createTime;
        this.duration = duration;
        this.topicId = topicId;
        this.lon = lon;
        this.lat = lat;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.coverPath = coverPath;
        this.xmlPath = xmlPath;
        this.pictureArray = pictureArray;
        this.price = price;
        this.priceRmb = priceRmb;
        this.title = title;
        this.topicName = topicName;
        this.location = location;
        this.type = type;
        this.totalTime = totalTime;
        this.albumId = albumId;
        this.toUserId = toUserId;
        this.toUserName = toUserName;
    }

    public Long getId() {
        return id;
    }

    /**
     * Accepts null, which leaves the draft with no id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public String getPictureArray() {
        return pictureArray;
    }

    public void setPictureArray(String pictureArray) {
        this.pictureArray = pictureArray;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceRmb() {
        return priceRmb;
    }

    public void setPriceRmb(String priceRmb) {
        this.priceRmb = priceRmb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(float totalTime) {
        this.totalTime = totalTime;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    /**
     * Returns 0 until setProgress is called on this object.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Any int is kept; nothing limits it to 0 to 100, so the percent range is up to the caller.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
