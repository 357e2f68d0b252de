package com.jalritec.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of topic search results: a header with the group's title, and its topics.
 */
public class TopicSearchBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public Header header;
    public ArrayList<TopicSearchData> datas;

    public static class Header implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title;
    }

    /**
     * A found topic, or a title row of a group (only session_name set).
     */
    public static class TopicSearchData implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public String name;
        public String description;
        public String icon;
        public String talk_num;
        public String session_name;
    }
}
