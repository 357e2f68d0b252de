/*
 * Gathers what the media player needs into one Serializable object, filled field by field through
 * setters. mode tells which kind of item is played. The lesson fields, such as unlock state, stave
 * images, explanation link and prices, matter only for some modes, and the ones left unset keep
 * Java defaults: null, false or 0.
 */
package com.jalritec.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the media player shows: the video or audio, its cover and title, and for lessons the price and unlock state, staves and explanation.
 */
public class MediaDataEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * null until setMode is called.
     */
    private Mode mode;
    private String title;
    private String coverUrl;
    private String videoUrl;
    private String audioUrl;
    private String shareLink;
    private String explainUrl;
    /**
     * Declared as ArrayList rather than List so the field's type is itself Serializable.
     */
    private ArrayList<String> staveImages;
    private boolean unLocked;
    /**
     * A float, for example 3.5, unlike the string difficulty of AlbumsBean.
     */
    private float difficulty;
    private int joinNum;
    /**
     * The two prices and two VIP discounts have getters only, so an object built through setters
     * keeps them at null and 0; the prices are strings while the discounts are floats.
     */
    private String priceWork;
    private String priceAlbum;
    private float vipDiscountWork;
    private float vipDiscountAlbum;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getExplainUrl() {
        return explainUrl;
    }

    public void setExplainUrl(String explainUrl) {
        this.explainUrl = explainUrl;
    }

    public ArrayList<String> getStaveImages() {
        return staveImages;
    }

    public void setStaveImages(ArrayList<String> staveImages) {
        this.staveImages = staveImages;
    }

    public boolean isUnLocked() {
        return unLocked;
    }

    public void setUnLocked(boolean unLocked) {
        this.unLocked = unLocked;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }

    public String getPriceWork() {
        return priceWork;
    }

    public String getPriceAlbum() {
        return priceAlbum;
    }

    public float getVipDiscountWork() {
        return vipDiscountWork;
    }

    public float getVipDiscountAlbum() {
        return vipDiscountAlbum;
    }

    /**
     * What is played: a lesson, a work of a lesson, a scanned work or a scheduled study.
     */
    public enum Mode {
        /**
         * Enum constants serialize by name, so reordering them leaves stored values intact but
         * renaming one does not.
         */
        LESSON, WORK, SCAN, SCHEDULE
    }
}
