/*
 * Describes one lesson slice through private fields with getters and setters: ids, title, video,
 * audio and content URLs, tags, staves, purchase state, a directory and a training entry, stored
 * with Java serialization.
 */
package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

public class LessonSliceEntity implements Serializable{
	/**
	 * Kept fixed so slices serialized earlier still deserialize; serialization also needs every
	 * object reachable from tags, pus and training to be Serializable.
	 */
	private static final long serialVersionUID = 4697811432715940463L;
	/**
	 * id and music_id are boxed Longs, so they are null until set, and unboxing the result of
	 * getId or getMusic_id into a long then throws NullPointerException.
	 */
	private Long id;
	private Long music_id;
	private String title;
	private String v_normal;
	private String v_m3u8;
	private String img_url;
	private String a_normal;
	private String content_url;
	private List<SectionBean.TagBean> tags;
	private List<StaveEntity> pus;
	/**
	 * Starts false; as a primitive it never reads as null.
	 */
	private boolean selected;
	private String purchased;
	private String dir;
	private TrainEntity training;

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this entity.
	 */
	public List<StaveEntity> getPus() {
		return pus;
	}

	public void setPus(List<StaveEntity> pus) {
		this.pus = pus;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public List<SectionBean.TagBean> getTags() {
		return tags;
	}

	public void setTags(List<SectionBean.TagBean> tags) {
		this.tags = tags;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMusic_id() {
		return music_id;
	}

	public void setMusic_id(Long music_id) {
		this.music_id = music_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getV_normal() {
		return v_normal;
	}

	public void setV_normal(String v_normal) {
		this.v_normal = v_normal;
	}

	public String getV_m3u8() {
		return v_m3u8;
	}

	public void setV_m3u8(String v_m3u8) {
		this.v_m3u8 = v_m3u8;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getA_normal() {
		return a_normal;
	}

	public void setA_normal(String a_normal) {
		this.a_normal = a_normal;
	}

	public String getContent_url() {
		return content_url;
	}

	public void setContent_url(String content_url) {
		this.content_url = content_url;
	}

	public String getPurchased() {
		return purchased;
	}

	public void setPurchased(String purchased) {
		this.purchased = purchased;
	}

	public TrainEntity getTraining() {
		return training;
	}

	public void setTraining(TrainEntity training) {
		this.training = training;
	}
}
