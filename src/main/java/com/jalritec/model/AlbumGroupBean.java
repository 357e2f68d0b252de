/*
 * Carries one album group and the albums it lists as nested AlbumsBean objects, each with its own
 * TagsBean list. Every value is kept as a string, including counts, prices and discount dates, so
 * readers must parse them before doing arithmetic.
 */
package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

/**
 * A group of albums (a course) with its albums.
 */
public class AlbumGroupBean implements Serializable {
    /**
     * Fixed so serialized objects stay readable after compatible edits; each nested class carries
     * its own.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String description;
    private String cover;
    private String share_link;
    /**
     * Counts are kept as strings, for example "12", and are returned unparsed.
     */
    private String join_num;
    private String album_num;
    private List<AlbumsBean> albums;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCover() {
        return cover;
    }


    public String getJoin_num() {
        return join_num;
    }

    public String getAlbum_num() {
        return album_num;
    }

    public List<AlbumsBean> getAlbums() {
        return albums;
    }

    /**
     * Unlike the other getters, this one is named in camel case while its field keeps the
     * snake-case name share_link.
     */
    public String getShareLink() {
        return share_link;
    }

    /**
     * An album of the group; an empty id marks a deleted album.
     */
    public static class AlbumsBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private String title;
        private String price;
        private String difficulty;
        /**
         * discount, disc_begin and disc_end are raw strings; nothing here checks that the dates
         * form a window or that the discount applies.
         */
        private String discount;
        private String disc_begin;
        private String disc_end;
        private List<TagsBean> tags;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getDifficulty() {
            return difficulty;
        }

        public String getDiscount() {
            return discount;
        }

        public String getDisc_begin() {
            return disc_begin;
        }

        public String getDisc_end() {
            return disc_end;
        }

        public List<TagsBean> getTags() {
            return tags;
        }

        /**
         * A tag of an album: its text and colour (t_color, as SectionBean.getColor reads it).
         */
        public static class TagsBean implements Serializable {
            private static final long serialVersionUID = 1L;

            private String tag;
            private String t_color;

            public String getTag() {
                return tag;
            }

            public String getT_color() {
                return t_color;
            }
        }
    }
}
