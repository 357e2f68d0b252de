/*
 * Hosts the course tab: a header with a lessons button and a tools toggle, a single-page ViewPager
 * that shows AlbumCommendFragment, and a title that opens an instrument-category picker. initViews
 * builds the header, the pager and a tools overlay, and initEvents requests the album tags. A
 * successful tag response lands in onRequestSuccess, then applyTags, which keeps the tags and
 * restores the saved category. The picker dialog shares instrumentId, instrumentName, tags, dialog
 * and instrumentViews with those methods, and writes each choice to the "instrument_tags"
 * preferences. notifyAlbumSelected then broadcasts the chosen id and updates the title.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.model.MusicBean;
import com.jalritec.model.TagBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.album.AlbumCommendFragment;
import com.jalritec.ychmusic.activity3.lessons.LessonActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.tuner.MainActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicsFragment extends BaseFragment implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private ViewPager musicPager;
    private View topCover;
    private MusicAdapter musicAdapter;
    private TabPageIndicator indicator;
    private TextView titleView;
    private PFHeader header;
    private MusicBean musicBean;
    /**
     * Selected category id; 0 means every category, the value the select-all button stores. It is
     * sent as the "id" extra of each ALBUM_SELECTED broadcast.
     */
    private int instrumentId = 0;
    /**
     * Label shown in the title for the selected category; it pairs with instrumentId and is saved
     * alongside it.
     */
    private String instrumentName = "全部";
    /**
     * Stays null until a successful tag response with a non-empty list, which applyTags copies
     * here; the picker dialog is only built once this is filled.
     */
    private ArrayList<TagBean> tags;
    /**
     * The instrument picker from showInstrumentDialog; dismissDialog checks it for null and
     * visibility before closing it.
     */
    private Dialog dialog;
    /**
     * Every cell view inflated by the current InstrumentsAdapter, so a click can reset all
     * highlights; it is cleared each time a new picker is built.
     */
    private ArrayList<View> instrumentViews;
    private RelativeLayout toolsLayout;
    /**
     * Preferences file holding instrumentId, instrumentName and the instrument_tag_selected flag.
     * It is read when the fragment is constructed, so the application instance must exist by then.
     */
    private SharedPreferences prefs = MusicApplication.getInstance()
            .getSharedPreferences("instrument_tags", Context.MODE_PRIVATE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_music_fg, container, false);
    }

    @Override
    protected void initViews() {
        topCover = findViewById(R.id.top_cover);
        header = (PFHeader) getView().findViewById(R.id.chatlist_header);
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmLeftBtn().setText("");
        // Clears the left button's text and gives it only a left-hand drawable, so it shows as an
        // icon.
        header.getmLeftBtn().setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_lesson_record, 0, 0, 0);
        header.getmRightBtn().setText("工具");
        header.setListener(this);
        // The header's built-in title is hidden and the separate tv_title view is used instead,
        // because that one is clickable and opens the category picker.
        header.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("课程");
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // false selects the close-button mode, in which each pick in the grid is broadcast
                // at once.
                showInstrumentDialog(false);
            }
        });
        // Uses the activity's fragment manager, and MusicAdapter looks up its page fragment by tag
        // in that same manager.
        musicAdapter = new MusicAdapter(getActivity().getSupportFragmentManager());
        musicPager = (ViewPager) findViewById(R.id.pager_music);
        musicPager.setAdapter(musicAdapter);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(musicPager);
        // With one page there is nothing to switch between, so the tab indicator stays hidden.
        indicator.setVisibility(View.GONE);
        instrumentViews = new ArrayList<>();
        // Inflated without a parent, so its layout params are built by hand below and then it is
        // added to base_layout.
        toolsLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_discovery_tools, null);
        ImageButton btnTuner = (ImageButton) toolsLayout.findViewById(R.id.tuner);
        ImageButton btnStave = (ImageButton) toolsLayout.findViewById(R.id.stave);
        btnTuner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay so it is not still open when the user comes back from the
                // tuner.
                startActivity(MainActivity.class);
                toolsLayout.setVisibility(View.GONE);
            }
        });
        btnStave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
                option.setMenuAble(false);
                // Joins the configured base URL with the score-search path, for example baseUrl +
                // "/Pu/search".
                String url = String.format("%s%s", AppSettings.baseUrl, "/Pu/search");
                startActivity(SoupuActivity.createIntent(getActivity(), url, option));
                toolsLayout.setVisibility(View.GONE);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the full-size overlay under the header, so the header buttons stay usable while
        // it is shown.
        params.addRule(RelativeLayout.BELOW, R.id.chatlist_header);
        toolsLayout.setLayoutParams(params);
        // Tapping anywhere on the overlay outside its buttons closes it.
        toolsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolsLayout.setVisibility(View.GONE);
            }
        });
        RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.base_layout);
        baseLayout.addView(toolsLayout);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void initEvents() {

        // Starts the tag request; its response reaches onRequestSuccess through this fragment's
        // RoboSpiceInterface callbacks.
        loadAlbumTags();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void loadAlbumTags() {
        String url = PFInterface.albumTagsUrl();
        // The tag "albumTagsTag" is what onRequestSuccess matches to recognise this response.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url,
                74, "albumTagsTag", 0, this));
    }

    @Override
    protected void init() {

    }

    @Override
    public void onLeftClicked() {
        // Users who are not logged in are sent to the phone login screen instead of the lesson
        // records.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(LessonActivity.newIntent(mActivity));
        } else {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        }
    }

    @Override
    public void onRightClicked() {
        // Each press flips the overlay between shown and hidden.
        if (toolsLayout.getVisibility() == View.GONE) {
            toolsLayout.setVisibility(View.VISIBLE);
        } else {
            toolsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Serves exactly one page, because titles has one entry, and hands back the same cached
     * AlbumCommendFragment for it.
     */
    private class MusicAdapter extends FragmentPagerAdapter {
        private FragmentManager fragmentManager;
        private AlbumCommendFragment albumCommendFragment;

        private static final String FRAGMENT_LESSON = "FRAGMENT_LESSON";
        private static final String FRAGMENT_QUESTION = "FRAGMENT_QUESTION";

        private String[] titles = {"课程"};

        private MusicAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        /**
         * Scrolls the cached page to its top, and does nothing if getItem has not yet created it.
         */
        private void returnTop(){
            int currentItem = musicPager.getCurrentItem();
            if ( albumCommendFragment != null) {
                albumCommendFragment.scrollToTop();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses the cached instance first, then any fragment already registered under
            // FRAGMENT_LESSON, and only then creates a new one.
            if ( albumCommendFragment == null ) {
                if ( fragmentManager.findFragmentByTag(FRAGMENT_LESSON) == null ) {
                    albumCommendFragment = new AlbumCommendFragment();
                } else {
                    albumCommendFragment = (AlbumCommendFragment)fragmentManager.findFragmentByTag(FRAGMENT_LESSON);
                }
            }
            return  albumCommendFragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only position 0 exists, matching the single entry in titles.
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String responseStr, String urlStr) {
        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            int errorCode = jsonObj.optInt("errorCode");
            if (errorCode == 0) {
                if (request.getTag().equalsIgnoreCase("albumTagsTag")) {
                    Gson gson = new Gson();
                    // isNull is true both when "tags" is absent and when it is JSON null; in
                    // either case applyTags is skipped and the title keeps its current text.
                    if (!jsonObj.isNull("tags")) {
                        // Gson turns the JSON array into a list of TagBean through the TypeToken's
                        // generic type.
                        ArrayList<TagBean> tags = gson.fromJson(jsonObj.optJSONArray("tags").toString(), new TypeToken<List<TagBean>>() {
                        }.getType());
                        applyTags(tags);
                    }
                }
            } else {
                onRequestFailed(request, urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, urlStr);
        }
    }

    private void applyTags(ArrayList<TagBean> tags) {
        // An empty list leaves tags unchanged and shows the default course label. Either branch
        // still reloads the saved selection and calls notifyAlbumSelected, which then replaces
        // that title text with the saved name.
        if (tags.size() > 0) {
            titleView.setText(instrumentName);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_xuexi_down, 0);
            dismissDialog();
            this.tags = new ArrayList<>();
            this.tags.addAll(tags);
            // The flag is written before the guide is shown, so the guide appears only on the
            // first non-empty tag load for this preferences file, and only if the host is the main
            // activity.
            if (!prefs.getBoolean("instrument_tag_selected", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("instrument_tag_selected", true);
                editor.apply();
                if (mActivity instanceof com.jalritec.ychmusic.activity.MainActivity) {
                    ((com.jalritec.ychmusic.activity.MainActivity) mActivity).showGuide();
                }
            }
        } else {
            titleView.setText("课程");
        }
        // Defaults are id 0 and the all-categories label, so a first run broadcasts 0.
        instrumentId = prefs.getInt("instrumentId", 0);
        instrumentName = prefs.getString("instrumentName", "全部");
        notifyAlbumSelected();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {

    }

    @Override
    public void showDialog(int[] dialogTypeArray, String[] titles, int index,
                           int gravity, boolean isHeader, boolean isFoot, OnItemClickListener itemListener) {

        // Index 0 gives a list without expanded items; any other index gives a grid with one
        // column per entry in dialogTypeArray, for example 4 types make 4 columns.
        boolean isExpanded = true;
        Holder holder = null;
        switch (index) {
            case 0:
                holder = new ListHolder();
                isExpanded = false;
                break;
            default:
                holder = new GridHolder(dialogTypeArray.length);
                isExpanded = true;
                break;
        }

        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {


            }
        };

        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {


            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    // Opens the detail screen for the current musicBean; the click is ignored
                    // while musicBean is null.
                    case R.id.show_music_detail:
                        if (musicBean != null) {
                            // show music detail
                            Intent intent = new Intent(mContext, CreationRouterActivity.class);
                            intent.putExtra("musicId", musicBean.id);
                            startActivity(intent);
                        }
                        break;
                }

            }
        };

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), isExpanded, dialogTypeArray, titles);

        // The four branches cover every header/footer combination and choose a different header or
        // footer layout for each.
        if (isHeader && isFoot) {
            showCompleteDialog(R.layout.header, R.layout.footer, holder,
                    gravity, adapter, clickListener, itemListener,
                    dismissListener, cancelListener);
        } else if (isHeader && !isFoot) {
            showNoFooterDialog(R.layout.header_music_published, holder,
                    gravity, adapter, clickListener, itemListener,
                    dismissListener, cancelListener);
        } else if (!isHeader && isFoot) {
            showNoHeaderDialog(R.layout.footer, holder,
                    gravity, adapter, clickListener, itemListener,
                    dismissListener, cancelListener);
        } else if (!isHeader && !isFoot) {
            showOnlyContentDialog(holder, gravity, adapter,
                    itemListener, dismissListener, cancelListener);
        }
    }

    @Override
    protected void showNoFooterDialog(int headerId, Holder holder,
                                      int gravity, BaseAdapter adapter, OnClickListener clickListener,
                                      OnItemClickListener itemClickListener, OnDismissListener dismissListener,
                                      OnCancelListener cancelListener) {
        // A cancelable DialogPlus with the given header layout; musicBean must be set before this
        // runs, because its img is read after the dialog is shown.
        DialogPlus dialog = DialogPlus.newDialog(getActivity()).setContentHolder(holder)
                .setHeader(headerId).setCancelable(true).setGravity(gravity)
                .setAdapter(adapter).setOnClickListener(clickListener)
                .setOnItemClickListener(itemClickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
        // The header view only exists once the dialog is created, so the icon is looked up after
        // show.
        InstrumentedDraweeView albumIcon =
                (InstrumentedDraweeView) dialog.getHeaderView().findViewById(R.id.music_published_icon);
        PFFrescoUtils.loadVectorFromAttachment(
                "" + musicBean.img, albumIcon, getContext());
    }

    /**
     * Per-cell view holder, stored as the cell view's tag so recycled cells skip the findViewById
     * calls.
     */
    private class InstrumentHolder {
        private SimpleDraweeView dvIcon;
        private TextView tvInstrument;
    }

    /**
     * Grid of category tags that frames the selected one. A click saves the pick to preferences at
     * once, and isFirst decides whether the pick is broadcast on click or only when Confirm is
     * pressed.
     */
    class InstrumentsAdapter extends BaseAdapter {
        private ArrayList<TagBean> list;
        private boolean isFirst;
        private Context mContext;

        public InstrumentsAdapter(ArrayList<TagBean> list, Context mContext, boolean isFirst) {
            this.list = list;
            this.isFirst = isFirst;
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers read tags straight from list, so no item or stable id is provided here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InstrumentHolder holder = null;
            if (convertView == null) {
                holder = new InstrumentHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_instrument, null);
                holder.dvIcon = (SimpleDraweeView) convertView.findViewById(R.id.dv_icon);
                holder.tvInstrument = (TextView) convertView.findViewById(R.id.tv_instrument);
                convertView.setTag(holder);
                // Only newly inflated views are added, so each distinct cell appears once in
                // instrumentViews even when views are recycled.
                instrumentViews.add(convertView);
            } else {
                holder = (InstrumentHolder) convertView.getTag();
            }
            final TagBean bean = list.get(position);
            // The tag id as an int, so it can be compared with instrumentId and stored in
            // preferences.
            final int id = Integer.valueOf(bean.id);
            // Appends "&size=400x" to the icon's attachment URL and decodes the image at 400x400.
            String url = String.format("%s%s", PFInterface.imageAttachmentUrl(bean.icon), "&size=400x");
            DraweeLoader.loadImage(url, holder.dvIcon, new ResizeOptions(400, 400));
            holder.tvInstrument.setText(bean.name);
            // The selected category gets the red frame and all others the grey one.
            if (instrumentId == id) {
                convertView.setBackgroundResource(R.drawable.btn_shaixuan_hongkuang);
            } else {
                convertView.setBackgroundResource(R.drawable.btn_shaixuan_huikuang);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is saved here even in first-run mode, so Cancel there closes the
                    // dialog without broadcasting but leaves the new pick saved.
                    instrumentId = id;
                    instrumentName = bean.name;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("instrumentId", instrumentId);
                    editor.putString("instrumentName", instrumentName);
                    editor.apply();
                    // Resets every known cell to grey, then frames only the clicked one, so
                    // exactly one cell shows as selected.
                    for (int i = 0; i < instrumentViews.size(); i++) {
                        instrumentViews.get(i).setBackgroundResource(R.drawable.btn_shaixuan_huikuang);
                    }
                    v.setBackgroundResource(R.drawable.btn_shaixuan_hongkuang);
                    // In first-run mode the broadcast waits for the Confirm button.
                    if(!isFirst){
                        notifyAlbumSelected();
                    }
                }
            });

            return convertView;
        }
    }

    private void showInstrumentDialog(boolean isFirst) {
        // tags stay null until the tag request has succeeded
        if (tags != null && tags.size() > 0 && com.jalritec.ychmusic.activity.MainActivity.activeInstance.currentIndex == 0) {
            // The adapter created below inflates fresh cells, so views from an earlier dialog must
            // not stay in the reset list.
            instrumentViews.clear();
            dialog = new Dialog(getActivity(), R.style.self_fullscreen_dialog);
            dialog.setContentView(R.layout.layout_instrument_select);
            PFHeader header = (PFHeader) dialog.getWindow().findViewById(R.id.dialog_header);
            header.setDefaultTitle("选择课程分类", "");
            header.getmLeftBtn().setVisibility(View.GONE);

            GridView list = (GridView) dialog.getWindow().findViewById(R.id.list_instruments);
            InstrumentsAdapter adapter = new InstrumentsAdapter(tags, getActivity(), isFirst);
            list.setAdapter(adapter);

            Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btn_cancel);
            Button btnConfirm = (Button) dialog.getWindow().findViewById(R.id.btn_confirm);
            ImageButton btnClose = (ImageButton) dialog.getWindow().findViewById(R.id.btn_close);
            // First-run mode offers Cancel and Confirm; otherwise there is only a close button,
            // because picks apply on click.
            if (isFirst) {
                btnCancel.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.GONE);
            } else {
                btnCancel.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
            }

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });

            btnCancel.setEnabled(true);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Broadcasts the selection the grid already saved, then closes the dialog.
                    notifyAlbumSelected();
                }
            });
            Button btnSelectAll = (Button) dialog.getWindow().findViewById(R.id.btn_select_all);
            // Top padding of dp_4, converted to whole pixels.
            btnSelectAll.setPadding(0, (int) (getResources().getDimension(R.dimen.dp_4)), 0, 0);
            btnSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select-all stores id 0 with the default label and broadcasts at once, in
                    // either mode.
                    instrumentId = 0;
                    instrumentName = "全部";
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("instrumentId", instrumentId);
                    editor.putString("instrumentName", instrumentName);
                    editor.apply();
                    notifyAlbumSelected();
                }
            });
            dialog.show();
        }
    }

    private void notifyAlbumSelected() {
        // Sends the selected id as an "ALBUM_SELECTED" broadcast, sets the title to the category
        // name with its down arrow, and closes any open picker. It needs the fragment to be
        // attached, because it calls getActivity().
        Intent intent = new Intent("ALBUM_SELECTED");
        intent.putExtra("id", instrumentId);
        getActivity().sendBroadcast(intent);
        titleView.setText(instrumentName);
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_xuexi_down, 0);
        dismissDialog();
    }

    private void dismissDialog() {
        // Does nothing when no picker has been built yet or it is already hidden, so it can be
        // called from any path.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
