/*
 * Shows a paged, searchable list of nearby users or teachers and opens a person's profile when a
 * row is tapped. onCreate reads optional coordinates and builds the filter popup and paging state,
 * then wires the views so the list refreshes at once. Each refresh or load-more calls
 * requestNearbyUsers, which builds a URL from the filter, the search text and the coordinates and
 * starts a GET request. onRequestSuccess parses the reply into Bean objects, replaces or extends
 * pagedList, and redraws the adapter, which reads pagedList directly. Submitting a search,
 * clearing the query or submitting the filter swaps in a fresh PagedList, drops pending requests
 * and refreshes again.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.popupwindow.NearbyFilterPopupWindow;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFNearbyFriendActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, BasePopupWindow.onSubmitClickListener {
    /************* 头部 *****************/
    private PFHeader header;
    /**
     * Holds the nearby, teacher and gender choices that requestNearbyUsers reads for every
     * request.
     */
    private NearbyFilterPopupWindow filterPopup;

    /************* 主体 *************/
    private SrlListView listView;
    /**
     * Shown only while the adapter has no rows, checked after each success or failure.
     */
    public View emptyView;
    private SearchView searchView;

    private ContactsAdapter adapter;
    /**
     * Zero means no coordinate came with the Intent, and requestNearbyUsers then falls back to the
     * device's stored one.
     */
    private float latitude;
    private float longitude;
    /**
     * Shared paging state: the adapter, the click handler and the response handler all read items
     * from it, and it is replaced outright on a new search or filter.
     */
    private PagedList<Bean> pagedList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfnearby_friend);
        Intent intent = getIntent();
        // Both extras must be present; otherwise latitude and longitude stay 0.
        if (intent.hasExtra("lan") && intent.hasExtra("lon")) {
            latitude = intent.getFloatExtra("lan", 0);
            longitude = intent.getFloatExtra("lon", 0);
        }

        pagedList = new PagedList<>();
        // Registers the element type under the same key that onResult receives after each
        // response.
        pagedList.onTypedResult(new TypeToken<ArrayList<Bean>>() {
        }.getType(), "PFNearbyFriendFragment");

        // Must exist before initEvents, because the autoRefresh started there leads to
        // requestNearbyUsers, which reads the popup's checked options.
        filterPopup = new NearbyFilterPopupWindow(this);
        filterPopup.setOnSubmitClickListener(this);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setText("筛选");
        header.setDefaultTitle("乐友", "");

        listView = (SrlListView) findViewById(R.id.lv_content);
        emptyView = findViewById(R.id.chatlist_emptyview);

        // The search box is added as a list header, so it scrolls with the rows and takes list
        // position 0.
        searchView = new SearchView(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.dp_40)
        );
        searchView.setLayoutParams(layoutParams);
        searchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
        listView.addHeaderView(searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new PagedList restarts paging at the first page. Pending requests are cleared
                // so an older page cannot land in the new result, and a refresh still showing is
                // stopped, since autoRefresh starts no load while one is shown.
                pagedList = new PagedList<>();
                adapter.notifyDataSetChanged();
                clearNetworkTask();
                listView.stopRefreshing();
                listView.autoRefresh();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    // Only an emptied query reloads; typing text alone starts no request, so
                    // results change on submit or when the box is cleared.
                    pagedList = new PagedList<>();
                    adapter.notifyDataSetChanged();
                    clearNetworkTask();
                    listView.stopRefreshing();
                    listView.autoRefresh();
                }
                return false;
            }
        });

        styleSearchView();
    }

    private void styleSearchView() {
        // Platform-internal views are found by resource name, because SearchView exposes no
        // setters for its plate, text field or icon.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        searchPlateView.setBackgroundResource(R.drawable.selector_commen_input);

        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText textView = (EditText) searchView.findViewById(id);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        float textSize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(getResources().getColor(R.color.black_light));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        // The leading character is replaced by an icon span below. For example, a 12px text size
        // gives a 15px icon, since 12 × 1.3 = 15.6 is cut to an int.
        SpannableString hint = new SpannableString("  搜索乐友昵称 或 “钢琴”、“古筝”试试");
        Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
        d.setBounds(0, 0, (int) (textSize * 1.3f), (int) (textSize * 1.3f));
        hint.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setHint(hint);

        id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imageView = (ImageView) searchView.findViewById(id);
        // Collapses the built-in magnifier to 0×0 so only the icon inside the hint is shown.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }

    @Override
    protected void initEvents() {
        header.setListener(this);

        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int id1;

                // Position 0 is the search header, so it is ignored, and the remaining positions
                // shift down by one into pagedList.items.
                if (position < 1) {
                    return;
                }
                PFNearbyFriendActivity.Bean listItem = pagedList.items.get(position - 1);

                // Unlike the adapter, this check looks only at user_id. When it is set, the
                // profile is opened by user_id; otherwise it is opened by id.
                Boolean isTeacher = !TextUtils.isEmpty(listItem.user_id);
                id1 = isTeacher ? Integer.valueOf(listItem.user_id) : Integer.valueOf(listItem.id);

                String nickname = listItem.nickname;
                startActivity(PersonalInfoActivity.buildIntent(context, id1, nickname));
            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh restarts paging before the request, so the reply is treated as
                // page one and replaces the items.
                pagedList.reset();
                requestNearbyUsers();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the next page with the current pagedList and no reset, so the reply is
                // appended.
                requestNearbyUsers();
            }
        });
        listView.autoRefresh();
    }

    private void requestNearbyUsers() {
        boolean nearby = filterPopup.isAroundChecked();
        boolean teacher = filterPopup.isTeacherChecked();

        // A missing or empty device coordinate counts as 0.
        double deviceLatitude = 0;
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan())) {
            deviceLatitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
        }

        double deviceLongitude = 0;
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon())) {
            deviceLongitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());
        }

        // A nonzero Intent coordinate wins. For example, an Intent latitude of 0 with a device
        // value of "31.2" sends 31.2.
        double lan = latitude != 0 ? latitude : deviceLatitude;
        double lon = longitude != 0 ? longitude : deviceLongitude;

        String url = "";
        // The teacher option picks the endpoint. When the nearby option is off, both coordinates
        // are sent as 0. The page asked for is pageIndex + 1, so a reset list with pageIndex 0
        // requests page 1.
        if (teacher) {
            url = PFInterface.exploreTeachersUrl(pagedList.pageIndex + 1, pagedList.pageSize,
                    pagedList.firstLoadTime, filterPopup.getGender(),
                    searchView.getQuery().toString().trim(), nearby ? lon : 0, nearby ? lan : 0);
        } else {
            url = PFInterface.exploreUsersUrl(pagedList.pageIndex + 1, pagedList.pageSize,
                    pagedList.firstLoadTime, filterPopup.getGender(),
                    searchView.getQuery().toString().trim(), nearby ? lon : 0, nearby ? lan : 0);
        }

        // The tag "freshRequestTag" must match the check in onRequestSuccess, or the reply is
        // ignored.
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, url,
                74, "freshRequestTag", 0, this);
        // Tracking the request lets clearNetworkTask drop it when a new search or filter starts.
        putNetworkTask(request);
    }

    @Override
    public void onClick() {
        // A filter submit resets state exactly as a search submit does, so the new options apply
        // from page one.
        pagedList = new PagedList<>();
        adapter.notifyDataSetChanged();
        clearNetworkTask();
        listView.stopRefreshing();
        listView.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Tapping the right header button, labelled for filtering, opens the popup.
        showFilterPopup();
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String responseStr, String urlStr) {
        // The list and adapter are changed only inside this Runnable, which runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // A nonzero errorCode leaves the items unchanged, but the indicators below are
                    // still stopped.
                    if (json.optInt("errorCode") == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // "users" is checked first, so when it is present any "teachers" array
                            // in the same reply is not read.
                            if (!json.isNull("users")) {
                                ArrayList<Bean> beans = gson.fromJson(json.optJSONArray("users").toString(), new TypeToken<List<Bean>>() {
                                }.getType());
                                // A pre-cached reply fills the list only while it is still empty
                                // and never advances the page, so live data is not overwritten.
                                if (request.isPreCache()) {
                                    if (pagedList.isEmpty()) {
                                        pagedList.items = beans;
                                    }
                                } else {
                                    // pageIndex 0 means the first page, which replaces the items;
                                    // any later page is appended.
                                    if (pagedList.pageIndex == 0) {
                                        pagedList.items = beans;
                                    } else {
                                        pagedList.items.addAll(beans);
                                    }

                                    if (!pagedList.items.isEmpty()) {
                                        Bean ee = pagedList.items.get(0);
                                        Log.i("PFNearbyFriendFragment", "size = " + pagedList.items.size() + ee.birthday + ee.gender + ee.nickname);
                                    }
                                    // An empty page does not advance paging, so the next load-more
                                    // asks for the same page again.
                                    if (beans.size() > 0) {
                                        // Passes the reply's time value to the paging state;
                                        // optLong gives 0 if the value is missing.
                                        pagedList.onPageLoaded(json.optLong("time"));
                                    }
                                }
                            } else if (!json.isNull("teachers")) {
                                ArrayList<Bean> beans = gson.fromJson(json.optJSONArray("teachers").toString(), new TypeToken<List<Bean>>() {
                                }.getType());
                                if (request.isPreCache()) {
                                    if (pagedList.isEmpty()) {
                                        pagedList.items = beans;
                                    }
                                } else {
                                    if (pagedList.pageIndex == 0) {
                                        pagedList.items = beans;
                                    } else {
                                        pagedList.items.addAll(beans);
                                    }

                                    if (!pagedList.items.isEmpty()) {
                                        Bean ee = pagedList.items.get(0);
                                        Log.i("PFNearbyFriendFragment", "size = " + pagedList.items.size() + ee.birthday + ee.gender + ee.nickname);
                                    }
                                    if (beans.size() > 0) {
                                        pagedList.onPageLoaded(json.optLong("time"));
                                    }
                                }
                            }
                            pagedList.onResult("PFNearbyFriendFragment");
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a JSONException, so neither the refresh nor the load-more
                // indicator stays spinning.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure keeps the rows already shown and only stops the indicators.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /******************* ListView Adapter 数据来源 ********************/
    public static class Bean {
        /**
         * Gson fills these fields by matching JSON keys, so the names must stay exactly as the
         * server sends them. All values arrive as strings.
         */
        public String id;
        public String nickname;
        public String gender;
        public String description;
        public String tags;
        public String call_price;
        public String portrait;
        public String birthday;
        public String user_id;
        public String teach_tags;
        public String super_vip;
        /**
         * When present, this nested object marks the entry as a teacher, and its teach_tags take
         * priority in the row.
         */
        public TeacherBean teacher;
    }

    public static class TeacherBean {
        public String phone;
        public String teach_tags;
    }

    /******************* ListView Adapter **********************/
    class ContactsAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        String[] itemsString;

        public ContactsAdapter() {
            itemsString = getResources().getStringArray(R.array.setting_item_string);
            this.mInflater = LayoutInflater.from(getApplicationContext());

        }

        @Override
        public int getCount() {
            // Counts pagedList.items directly. getItem and getItemId are not used, because the
            // click handler also reads pagedList.
            return pagedList.items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ContactsItemHolder contactsItemHolder;
            // A recycled view without a holder tag is treated as new and inflated again.
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                contactsItemHolder = new ContactsItemHolder();
                convertView.setTag(contactsItemHolder);
            } else {
                contactsItemHolder = (ContactsItemHolder) convertView.getTag();
            }

            // The child views are looked up on every bind, including for a reused holder.
            contactsItemHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            contactsItemHolder.name = (TextView) convertView.findViewById(R.id.name);
            contactsItemHolder.about = (EmojiTextView) convertView.findViewById(R.id.about);
            contactsItemHolder.priceIcon = (ImageView) convertView.findViewById(R.id.price);
            contactsItemHolder.tag = (ContactsCompletionView) convertView.findViewById(R.id.tag);
            contactsItemHolder.old = (TextView) convertView.findViewById(R.id.age);
            contactsItemHolder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
            contactsItemHolder.teacherIcon = (ImageView) convertView.findViewById(R.id.teacher);

            // Adapter positions start at 0, since the ListView offsets for the header row itself.
            PFNearbyFriendActivity.Bean listItem = pagedList.items.get(position);
            contactsItemHolder.name.setText(listItem.nickname);
            contactsItemHolder.about.setText(listItem.description);
            // The price icon is hidden, while keeping its space, when call_price is "0".
            contactsItemHolder.priceIcon.setVisibility(listItem.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);

            /************* 设置老师标签 *******************/
            Boolean isTeacher;
            // An entry counts as a teacher if it has a user_id or a nested teacher object.
            if (!TextUtils.isEmpty(listItem.user_id) || listItem.teacher != null) {
                isTeacher = true;
            } else {
                isTeacher = false;
            }

            if (isTeacher) {
                // Tag source order: teacher.teach_tags, then the top-level teach_tags for
                // teachers, otherwise tags. Tags are split on spaces.
                if (listItem.teacher != null) {
                    contactsItemHolder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
                    contactsItemHolder.tag.setString(listItem.teacher.teach_tags, " ");
                } else {
                    contactsItemHolder.tag.setTagViewLayoutRes(R.layout.contact_token_teacher);
                    contactsItemHolder.tag.setString(listItem.teach_tags, " ");
                }
            } else {
                contactsItemHolder.tag.setTagViewLayoutRes(R.layout.contact_token);
                contactsItemHolder.tag.setString(listItem.tags, " ");
            }
            contactsItemHolder.teacherIcon.setVisibility(isTeacher ? View.VISIBLE : View.GONE);

            // The tag view cannot take focus or clicks, so a tap on the row still reaches the
            // list's item click listener.
            contactsItemHolder.tag.setFocusable(false);
            contactsItemHolder.tag.setFocusableInTouchMode(false);
            contactsItemHolder.tag.setEnabled(false);
            contactsItemHolder.tag.setClickable(false);

            // DateUtil.getAge turns the birthday into a number, and 岁 (years) is appended.
            contactsItemHolder.old.setText(DateUtil.getAge(listItem.birthday) + "岁");
            // A gender of "0" shows the girl picture; any other value shows the boy picture.
            contactsItemHolder.genderIcon.setImageResource(listItem.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);

            InstrumentedDraweeView photoView = contactsItemHolder.photo;
            // The portrait is requested as a square of the photo's dimension in pixels.
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(listItem.portrait, new PFInterface.Size(size, size))))
                    .build();
            // Passing the old controller lets Fresco reuse it when a row is recycled.
            photoView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(photoView.getController())
                    .setControllerListener(photoView.getListener())
                    .setAutoPlayAnimations(true)
                    .build());
            return convertView;
        }
    }

    /**
     * view holder
     */
    class ContactsItemHolder {
        /**
         * Caches the row's child views; getView refills every field on each bind.
         */
        InstrumentedDraweeView photo;
        TextView name;
        EmojiTextView about;
        ImageView priceIcon;
        ContactsCompletionView tag;
        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }

    /***************** 筛选菜单 *******************/
    public void showFilterPopup() {
        // Calls showTeacherOption on the popup before anchoring it to the list.
        dismissFilterPopup();
        filterPopup.show(listView);
    }

    public void dismissFilterPopup() {
        filterPopup.showTeacherOption();
    }
}
