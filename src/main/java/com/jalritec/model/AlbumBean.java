/*
 * Holds one album's data as public fields: pricing and VIP flags as strings, counters as ints,
 * media URLs, the owning user, tags, staves, lesson sections, slices and a training entry, all
 * carried through Java serialization.
 */
package com.jalritec.model;

import com.jalritec.yinyueba.common.entity.LessonSectionEntity;

import java.io.Serializable;
import java.util.List;

public class AlbumBean implements Serializable {
	/**
	 * A fixed serialVersionUID stops Java serialization from deriving one from the class shape,
	 * and changing it makes streams written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 920567615467234523L;
    
    public String title;
    public String description;
    public String user_id;
    public int join_num;
    public String difficulty_tag;
    public float difficulty;
    public String is_group;
    public String vip_free;
    public String price;
    public String discount;
    public String vip_discount;
    public String version;
    public UserBean user;
    public String purchased;
    public String visitor;
    public String share_link;
    public String super_vip_free;
    public String album_num;
    public List<SectionBean.TagBean> tags;
    public int subscribed;
    public String a_normal;
    public String v_normal;
    public String v_m3u8;
    public String disc_begin;
    public String disc_end;
    public int music_total;
    public int music_num;
    /**
     * Starts at -1, unlike the other numeric fields, which start at 0.
     */
    public double progress = -1;
    public int selected;
    public int cover;
    public int section_selected;
    public String cover_url;
    public int id;
    public List<StaveEntity> pus;
    public List<LessonSectionEntity> sections;
    public List<LessonSliceEntity> slices;
    public TrainEntity training_app;
}
