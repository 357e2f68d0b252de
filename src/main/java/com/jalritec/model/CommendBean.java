/*
 * Bundles lists of sections, albums, questions, topics, music items and dynamic topic entries with
 * one VIP entity in a single Serializable object.
 */
package com.jalritec.model;

import com.jalritec.model.question.QuestionBean;

import java.io.Serializable;
import java.util.List;

public class CommendBean implements Serializable {
	private static final long serialVersionUID = -7735774014977328676L;
	public List<SectionBean> datas;
	public List<AlbumBean> albums;
	public List<QuestionBean> questions;
	public List<TopicEntity> topics;
	public List<MusicBean> musics;
	public List<DynamicTopicBean> actions;
	public LessonVipEntity vip;
}
