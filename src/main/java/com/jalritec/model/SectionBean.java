/*
 * Describes one section of a screen layout: a style name, header, data items, footer and options,
 * with nested beans that turn text fields such as colours and ratios into numbers for drawing. The
 * whole tree is Java-serializable. All nested beans except NearbyBean are inner classes, so each
 * keeps a link to its enclosing SectionBean. getColor is the shared parser that TagBean's colour
 * getters call with their own fallbacks.
 */
package com.jalritec.model;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class SectionBean implements Serializable {
	private static final long serialVersionUID = 831729106918469330L;

	public static final String STANDARD = "standard";

	public static final String IT_UD = "it_ud";
	public static final String IT_LR = "it_lr";

	public static final String IMG_SLIDE = "img_slide";
	public static final String IMG_ARRANGE = "img_arrange";
	public static final String IMG_SLIDE_LANDSCAPE = "img_slide_landscape";
	public static final String ICON_SLIDE_LANDSCAPE= "icon_slide_landscape";

	/**
	 * Joins the seven style names with commas in declaration order, giving
	 * "standard,it_ud,it_lr,img_slide,img_arrange,img_slide_landscape,icon_slide_landscape".
	 */
	public static String getSupportedStyle() {
		return String.format("%s,%s,%s,%s,%s,%s,%s", STANDARD, IT_UD, IT_LR,
				IMG_SLIDE, IMG_ARRANGE, IMG_SLIDE_LANDSCAPE,
				ICON_SLIDE_LANDSCAPE);
	}

	public String style; // UI style选择
	public boolean margin_top; // section top margin
	public HeaderBean header; // Header
	public ArrayList<DataBean> datas; // body
	public FooterBean footer; // footer
	public OptionBean options;
	/**
	 * Static holder that pairs a section with a data index, a header flag and a first fully
	 * visible position; it only stores whatever the caller sets.
	 */
	public static class NearbyBean implements Serializable{
		int dataBeanIndex;
		boolean isHeader;
		private int firstCompletelyVisibleItemPosition;
		SectionBean sectionBean;
		public int getFirstCompletelyVisibleItemPosition() {
			return firstCompletelyVisibleItemPosition;
		}

		public void setFirstCompletelyVisibleItemPosition(int firstCompletelyVisibleItemPosition) {
			this.firstCompletelyVisibleItemPosition = firstCompletelyVisibleItemPosition;
		}

		public SectionBean getSectionBean() {
			return sectionBean;
		}

		public void setSectionBean(SectionBean sectionBean) {
			this.sectionBean = sectionBean;
		}

		public int getDataBeanIndex() {
			return dataBeanIndex;
		}

		public void setDataBeanIndex(int dataBeanIndex) {
			this.dataBeanIndex = dataBeanIndex;
		}

		public boolean isHeader() {
			return isHeader;
		}

		public void setIsHeader(boolean isHeader) {
			this.isHeader = isHeader;
		}
	}
	public ArrayList<String> check_links; // Check要识别的url列表(支持正则)

	/**
	 * As an inner class, each instance needs an enclosing SectionBean to be created and is
	 * serialized together with it.
	 */
	public class DataBean implements Serializable {
		public String icon; // url
		public String title; // text
		public String img; // url
		public String detail; // text
		public boolean td_lr;
		public boolean indicator;
		public String link; // link 动作 (支持正则)
		public String required_login; // 连接需要登录才能访问
		public  ArrayList<TagBean> tags; // Tags, optional
	}

	public class HeaderBean implements Serializable {
		public String icon; // url
		public String title; // text
		public String detail; // text
		public MoreBean more;
	}

	public class FooterBean extends HeaderBean implements Serializable {
	}

	public class MoreBean implements Serializable {
		public String icon; // url
		public String title; // text
		public String link; // link 动作 (支持正则)
		public boolean indicator;
	}

	public class TagBean implements Serializable {
		private static final long serialVersionUID = 2767801142860497063L;
		public String icon; // url
		public String icon_ratio; // 0:0
		public String t_color;
		public String color; // 0:0:0:0.9 (r:g:b:alpha)
		public String position; // L, C, R; T, C, B
		public String tag;
		public TimeingBean timing;

		/**
		 * The text colour falls back to white; getColor and getShapeColor read the same color
		 * field and differ only in the fallback used when it is empty.
		 */
		public int getTextColor() {
			return SectionBean.getColor(t_color, Color.WHITE);
		}
		public int getColor() {
			return SectionBean.getColor(color, Color.parseColor("#df881a"));
		}
		public int getShapeColor() {
			return SectionBean.getColor(color, Color.parseColor("#60000000"));
		}

		/**
		 * Width over height from icon_ratio, so "16:9" gives about 1.78; empty text or a zero or
		 * negative side leaves 1, and a non-numeric part or a missing colon throws.
		 */
		public float getW_H() {
			float w_h = 1;
			if (!TextUtils.isEmpty(icon_ratio)) {
				String[] w_hs = icon_ratio.split(":");
				int w = Integer.valueOf(w_hs[0]);
				int h = Integer.valueOf(w_hs[1]);
				if (h > 0 && w > 0) {
					w_h = (1f * w) / h;
				}
			}
			return w_h;

		}
	}
	public class OptionBean implements Serializable{
		public String ratio;//: "1:1", //"w:h"
		public float col;//: 2, //列数 float
		public boolean td_lr;//: false, // 文字是否在右边
		public MoreBean more;//: {} // 带link地的More
		public boolean icon_circle;//: false

		/**
		 * Same parse as TagBean.getW_H but applied to ratio, and the fallback is 0 rather than 1,
		 * so callers see 0 when no usable ratio is set.
		 */
		public float getW_H() {
			float w_h = 0;
			if (!TextUtils.isEmpty(ratio)) {
				String[] w_hs = ratio.split(":");
				int w = Integer.valueOf(w_hs[0]);
				int h = Integer.valueOf(w_hs[1]);
				if (h > 0 && w > 0) {
					w_h = (1f * w) / h;
				}
			}
			return w_h;

		}
	}

	public class TimeingBean implements Serializable{
		public String begin;
		public String end;
		public String begin_fmt;
		public String end_fmt;
		public String tag;
	}

	// parses "r:g:b:alpha" into a color, or returns defaultColor when empty
	public static int getColor(String tcolor, int defaultColor) {
		int color = defaultColor;
		if (!TextUtils.isEmpty(tcolor)) {
			float alpha = 1f;
			String[] t_colors = tcolor.split(":");
			// Four parts are needed in r:g:b:alpha order; fewer throw and extra ones are ignored.
			alpha = Float.valueOf(t_colors[3]);

			// Alpha is scaled to 0–255 and truncated: "0:0:0:0.9" gives (int)229.5 = 229 with
			// black RGB.
			color = Color.argb((int) (alpha * 255),
					Integer.valueOf(t_colors[0]), Integer.valueOf(t_colors[1]),
					Integer.valueOf(t_colors[2]));
		}
		return color;
	}

}
