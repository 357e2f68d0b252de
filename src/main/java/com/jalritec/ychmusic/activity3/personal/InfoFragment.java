/*
 * Renders one user's profile as a ListView of rows: a reward ranking, an album photo grid, a
 * signature or introduction, age with star sign, city, call price, relation to the viewer and, for
 * teachers only, a teaching-subjects row. newInstance packs the user, the teacher data and the
 * teacher flag into arguments, and onCreate reads them back. onCreateView finds the ListView that
 * initEvents later fills with an InfoAdapter, so initEvents depends on onCreateView having run.
 * The adapter maps list positions to row types and reuses a view holder per type. Taps in the
 * photo grid come back to the fragment's own onItemClick, which opens a picture popup over the
 * whole album.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.DateUtil;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.PFMusicRewardHistoryActivity;
import com.jalritec.ychmusic.adapter.PersonalPhotoAdapter;
import com.jalritec.ychmusic.presenter.MusicDetailPresenter;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.Arrays;
import java.util.List;

/**
 * The implemented OnItemClickListener serves the album grid inside the photo row, not the outer
 * ListView, which gets its own anonymous listener in initEvents.
 */
public class InfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    /**
     * Must be non-null for every row except the relation row, which checks it before binding; the
     * other row bindings read its fields directly.
     */
    private UserBean user;
    /**
     * Only the teaching-subjects row reads this; when it is null that row binds nothing and keeps
     * its inflated layout text.
     */
    private UserBean.Teacher teacher;
    /**
     * Adds the eighth row and switches the title of the description row.
     */
    private boolean isTeacher;

    /**
     * Storing the values as arguments lets them survive fragment re-creation; putParcelable
     * requires UserBean and its Teacher type to be Parcelable.
     */
    public static InfoFragment newInstance(UserBean data, UserBean.Teacher teacher, boolean isTeacher) {
        InfoFragment fragment = new InfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        bundle.putParcelable("teacher", teacher);
        bundle.putBoolean("isTeacher", isTeacher);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_personalinfo, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        return rootView;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three fields keep their defaults: a null user, a null teacher and
        // false for isTeacher.
        if (getArguments() != null) {
            user = getArguments().getParcelable("data");
            teacher = getArguments().getParcelable("teacher");
            isTeacher = getArguments().getBoolean("isTeacher");
        }
    }

    @Override
    protected void initEvents() {
        listView.setAdapter(new InfoAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0, the reward ranking row, reacts; positions 1 and 2 are empty
                // cases, and later positions match no case.
                switch (position) {
                    case 0:
                        // user.id is turned into text and parsed, so it must hold a decimal
                        // integer or parseInt throws NumberFormatException.
                        startActivity(PFMusicRewardHistoryActivity.newIntent(getActivity(), Integer.parseInt(user.id + "")));
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                }
            }
        });
    }

    /**
     * Maps the shared follow state in MusicDetailPresenter.permission to a label: 0 stranger, 1
     * following, 2 fan, 3 friend. A null permission, a null friendship or any other state keeps
     * the stranger default.
     */
    private String getRelationText() {
        String result = "陌生人";
        if (MusicDetailPresenter.permission != null) {
            if (MusicDetailPresenter.permission.friendship != null) {
                switch (MusicDetailPresenter.permission.friendship.getFollowStateWithBlack()) {
                    case 0:
                        result = "陌生人";
                        break;
                    case 1:
                        result = "关注";
                        break;
                    case 2:
                        result = "粉丝";
                        break;
                    case 3:
                        result = "好友";
                        break;
                }
            } else {
                result = "陌生人";
            }
        }
        // Checked last so that one's own profile always shows self, whatever the follow state; the
        // login id is compared as a string against user.id.
        if (String.valueOf(AccountInfoManager.sharedManager().loginUserId()).equals(user.id)) {
            result = "自己";
        }
        return result;
    }

    @Override
    protected void init() {
    }

    /**
     * Row order for non-teachers is the type order 0 to 6; teachers get type 7 inserted at
     * position 3.
     */
    class InfoAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        /**
         * The type values double as row positions for non-teachers, so changing them reorders the
         * rows.
         */
        final int TYPE_COIN_LIST = 0;
        final int TYPE_PHOTO = 1;
        final int TYPE_TAGS = 2;
        final int TYPE_AGE = 3;
        final int TYPE_CITY = 4;
        final int TYPE_CALL_PRICE = 5;
        final int TYPE_RELATION = 6;
        final int TYPE_TEACH_TAG = 7;
        /**
         * getViewTypeCount returns this, and every value from getItemViewType must stay below it
         * for ListView recycling; a new row type needs it raised.
         */
        static final int typeCount = 8;

        public InfoAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Non-teachers get 7 rows instead of 8, so the teaching-subjects type is never
            // produced for them.
            return isTeacher ? typeCount : typeCount - 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        // Teachers get the teaching subjects row at position 3; the rows after it shift down by one.
        @Override
        public int getItemViewType(int position) {
            // Example: a teacher's position 5 gives type 4, city, while a non-teacher's position 5
            // gives type 5, call price.
            if (isTeacher && position >= 3) {
                if (position == 3) return TYPE_TEACH_TAG;
                else return position - 1;
            } else {
                return position;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            AboutItemHolder aboutViewHolder = null;
            TagsItemHolder tagViewHolder = null;
            PhotoItemHolder photoItemHolder = null;
            int type = getItemViewType(position);
            // The reward row never sets a tag, so a recycled reward row always takes this branch
            // and is inflated afresh; every other type stores its holder as the tag.
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case TYPE_COIN_LIST: {
                        v = mInflater.inflate(R.layout.list_item_personal_rewardtop, null);
                        break;
                    }
                    case TYPE_PHOTO: {
                        v = mInflater.inflate(R.layout.list_item_personal_photo, null);
                        photoItemHolder = new PhotoItemHolder();
                        photoItemHolder.gridView = (GridView) v.findViewById(R.id.content_grid);
                        v.setTag(photoItemHolder);
                        break;
                    }
                    case TYPE_AGE:
                    case TYPE_CALL_PRICE:
                    case TYPE_CITY:
                    case TYPE_RELATION:
                    case TYPE_TAGS: {
                        v = mInflater.inflate(R.layout.profile_about_cell, null);
                        aboutViewHolder = new AboutItemHolder();
                        v.setTag(aboutViewHolder);
                        aboutViewHolder.title = (TextView) v.findViewById(R.id.title);
                        aboutViewHolder.content = (EmojiTextView) v.findViewById(R.id.content);
                        break;
                    }
                    case TYPE_TEACH_TAG: {
                        v = mInflater.inflate(R.layout.profile_tags_teach_cell, null);
                        // The arrow is hidden only at inflation; recycled cells of this type keep
                        // it hidden.
                        v.findViewById(R.id.arrow).setVisibility(View.GONE);
                        tagViewHolder = new TagsItemHolder();
                        v.setTag(tagViewHolder);
                        tagViewHolder.title = (TextView) v.findViewById(R.id.title);
                        tagViewHolder.completionView = (TagListView) v.findViewById(R.id.searchView);
                        // The tag list is made non-focusable and non-clickable here and again on
                        // each bind, so it only displays tags.
                        tagViewHolder.completionView.setFocusableInTouchMode(false);
                        tagViewHolder.completionView.setEnabled(false);
                        tagViewHolder.completionView.setFocusable(false);
                        tagViewHolder.completionView.setOnClickListener(null);
                        tagViewHolder.completionView.setClickable(false);
                        tagViewHolder.completionView.setTagViewLayoutRes(R.layout.common_tab_layout_teacher);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // ListView only passes a convertView of the same view type, so each cast below
                // matches the holder that the same case stored at inflation.
                switch (type) {
                    case TYPE_COIN_LIST: {
                        break;
                    }
                    case TYPE_PHOTO: {
                        photoItemHolder = (PhotoItemHolder) convertView.getTag();
                        break;
                    }
                    case TYPE_AGE:
                    case TYPE_CALL_PRICE:
                    case TYPE_CITY:
                    case TYPE_RELATION:
                    case TYPE_TAGS: {
                        aboutViewHolder = (AboutItemHolder) convertView.getTag();
                        break;
                    }
                    case TYPE_TEACH_TAG: {
                        tagViewHolder = (TagsItemHolder) convertView.getTag();
                        break;
                    }
                    default:
                        break;
                }
            }
            switch (type) {
                case TYPE_COIN_LIST: {
                    // Bottom padding of 8dp separates the reward and photo rows from the next row;
                    // it is applied on every bind, recycled views included.
                    v.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.dp_8));
                    break;
                }
                case TYPE_PHOTO: {
                    v.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.dp_8));
                    String images = user.album;
                    // The album is a comma-separated list, and only its first four entries are
                    // shown; for example "a,b,c,d,e" yields a, b, c, d. user.album must be
                    // non-null or split throws.
                    List<String> data = Arrays.asList(images.split(","));
                    if (data.size() > 4) data = data.subList(0, 4);
                    photoItemHolder.gridView.setAdapter(new PersonalPhotoAdapter(getActivity(), data));
                    // A new PersonalPhotoAdapter is built on every bind; grid positions match
                    // album indexes because the shown entries are a prefix of the album.
                    photoItemHolder.gridView.setOnItemClickListener(InfoFragment.this);
                    break;
                }
                case TYPE_TAGS: {
                    if (isTeacher) {
                        // Both titles show the same user.description: the personal introduction
                        // title for teachers, the signature title otherwise.
                        aboutViewHolder.title.setText("个人简介");
                    } else {
                        aboutViewHolder.title.setText("个性签名");
                    }
                    aboutViewHolder.content.setText(user.description);
                    break;
                }
                case TYPE_AGE: {
                    aboutViewHolder.title.setText("年龄");
                    // Age and star sign both come from birthday; for example, age 25 gives "25岁, "
                    // followed by the constellation text.
                    String content = DateUtil.getAge(user.birthday) + "岁, ";
                    content += DateUtil.getConstellationOf(user.birthday);
                    aboutViewHolder.content.setText(content);
                    break;
                }
                case TYPE_CITY: {
                    aboutViewHolder.title.setText("城市");
                    aboutViewHolder.content.setText(user.city);
                    break;
                }
                case TYPE_CALL_PRICE: {
                    aboutViewHolder.title.setText("通话资费");
                    // The price is shown with a per-minute unit suffix; for example, 10 becomes
                    // "10约豆/分钟".
                    aboutViewHolder.content.setText(user.call_price + "约豆/分钟");
                    break;
                }
                case TYPE_RELATION: {
                    aboutViewHolder.title.setText("关系");
                    // A null user leaves whatever content the recycled cell or the layout already
                    // had.
                    if (user != null) {
                        aboutViewHolder.content.setText(getRelationText());
                    }
                    break;
                }
                case TYPE_TEACH_TAG: {
                    if (teacher != null) {
                        // The tags string is handed over with a single space as separator.
                        tagViewHolder.completionView.setString(teacher.teach_tags, " ");
                        Log.i("InfoFragment", teacher.teach_tags);
                        tagViewHolder.title.setText("教学科目");
                        tagViewHolder.completionView.setFocusableInTouchMode(false);
                        tagViewHolder.completionView.setEnabled(false);
                        tagViewHolder.completionView.setFocusable(false);
                        tagViewHolder.completionView.setOnClickListener(null);
                        tagViewHolder.completionView.setClickable(false);
                    }
                }
                default:
                    break;
            }
            return v;
        }
    }

    /**
     * Holders are attached as view tags and read back when ListView recycles a row of the same
     * type.
     */
    class AboutItemHolder {
        TextView title;

        EmojiTextView content;
    }


    class PhotoItemHolder {
        GridView gridView;
    }

    class TagsItemHolder {
        TextView title;

        TagListView completionView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Splits the full album again rather than the four-entry prefix, so the popup can page
        // through every image, starting at the tapped index.
        PictureDetailPopupWindow window = new PictureDetailPopupWindow(mActivity, CommonUtils2.buildImageUrls(user.album.split(",")));
        window.showPage(position);
        window.show();
    }
}
