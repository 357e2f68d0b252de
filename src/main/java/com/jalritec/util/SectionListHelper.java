package com.jalritec.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.SectionBean;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.SectionAdapter;

import org.kobjects.htmlview.HtmlViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the server-driven section lists (SectionBean) shown by SectionAdapter: the rows, the
 * grid that lays them out and the handling of taps on them.
 */
public class SectionListHelper {

    /**
     * Columns of the grid. img_arrange rows take SPAN_COUNT / col of them, so 1 to 6 columns
     * (and halves such as 1.5) divide it evenly; every other row takes the full width.
     */
    private static final int SPAN_COUNT = 60;

    public static SectionAdapter createSectionAdapter(Context context) {
        return new SectionAdapter(context, new ArrayList<SectionBean.NearbyBean>());
    }

    /**
     * The rows of the sections, in order. A section with a header (and showHeader set) gets a
     * header row first. Slide and banner styles show all their entries in one row; the other
     * styles get one row per entry. Sections of unknown style are left out.
     */
    public static ArrayList<SectionBean.NearbyBean> buildSections(Context context, List<SectionBean> sections, boolean showHeader) {
        ArrayList<SectionBean.NearbyBean> rows = new ArrayList<>();
        if (sections == null) {
            return rows;
        }
        String supported = SectionBean.getSupportedStyle();
        for (SectionBean section : sections) {
            if (section == null || TextUtils.isEmpty(section.style) || !isSupported(supported, section.style)) {
                continue;
            }
            if (showHeader && section.header != null) {
                SectionBean.NearbyBean header = new SectionBean.NearbyBean();
                header.setSectionBean(section);
                header.setIsHeader(true);
                rows.add(header);
            }
            if (section.datas == null || section.datas.isEmpty()) {
                continue;
            }
            if (isWholeSectionRow(section.style)) {
                SectionBean.NearbyBean row = new SectionBean.NearbyBean();
                row.setSectionBean(section);
                rows.add(row);
            } else {
                for (int i = 0; i < section.datas.size(); i++) {
                    SectionBean.NearbyBean row = new SectionBean.NearbyBean();
                    row.setSectionBean(section);
                    row.setDataBeanIndex(i);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static boolean isSupported(String supported, String style) {
        for (String s : supported.split(",")) {
            if (s.equalsIgnoreCase(style)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWholeSectionRow(String style) {
        return SectionBean.IMG_SLIDE.equalsIgnoreCase(style)
                || SectionBean.IMG_SLIDE_LANDSCAPE.equalsIgnoreCase(style)
                || SectionBean.ICON_SLIDE_LANDSCAPE.equalsIgnoreCase(style);
    }

    private static SectionBean.NearbyBean rowAt(RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> adapter, int position) {
        int index = adapter.isShowHeader() ? position - 1 : position;
        List<SectionBean.NearbyBean> data = adapter.getData();
        if (data == null || index < 0 || index >= data.size()) {
            return null;
        }
        return data.get(index);
    }

    /**
     * A grid in which img_arrange rows sit options.col to a line and every other row (headers,
     * the list's own header and footer included) fills a line.
     */
    public static GridLayoutManager createGridLayoutManager(Context context, final RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> adapter) {
        GridLayoutManager manager = new GridLayoutManager(context, SPAN_COUNT);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.isShowFooter() && position == adapter.getItemCount() - 1) {
                    return SPAN_COUNT;
                }
                SectionBean.NearbyBean row = rowAt(adapter, position);
                if (row == null || row.isHeader() || row.getSectionBean() == null
                        || !SectionBean.IMG_ARRANGE.equalsIgnoreCase(row.getSectionBean().style)) {
                    return SPAN_COUNT;
                }
                SectionBean.OptionBean options = row.getSectionBean().options;
                float col = options != null && options.col > 0 ? options.col : 1f;
                int span = (int) (SPAN_COUNT / col);
                return Math.max(1, Math.min(SPAN_COUNT, span));
            }
        });
        return manager;
    }

    /**
     * Taps on a row open its link: a header row its "more" link, an entry row the link of its
     * entry. A link that needs a signed-in user opens the sign-in screen instead while nobody is
     * signed in. Slide rows handle taps on their own entries.
     */
    public static OnItemClickListener2 createItemClickListener(final Context context, final RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> adapter) {
        return new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                SectionBean.NearbyBean row = rowAt(adapter, position);
                if (row == null || row.getSectionBean() == null) {
                    return;
                }
                SectionBean section = row.getSectionBean();
                String link = null;
                boolean needLogin = false;
                if (row.isHeader()) {
                    if (section.header != null && section.header.more != null) {
                        link = section.header.more.link;
                    }
                } else if (!isWholeSectionRow(section.style) && section.datas != null
                        && row.getDataBeanIndex() < section.datas.size()) {
                    SectionBean.DataBean data = section.datas.get(row.getDataBeanIndex());
                    link = data.link;
                    needLogin = "1".equals(data.required_login) || "true".equalsIgnoreCase(data.required_login);
                }
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                if (needLogin && !AccountInfoManager.sharedManager().isUserLogined()) {
                    context.startActivity(new Intent(context, PFPhoneLoginActivity.class));
                    return;
                }
                if (HtmlViewHelper.checkLink(link, context, false)) {
                    HtmlViewHelper.openLink(link, context, false);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        };
    }
}
