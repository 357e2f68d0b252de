/*
 * Shows a searchable, paged list of courses near the user and opens a course's detail screen when
 * a row is tapped. onCreate creates the shared PagedList and wires the header, search box and
 * list. The refresh handler resets pageData and calls requestCourses, and the load-more handler
 * calls it again for the next page. requestCourses builds a GET URL from the paging state, search
 * text, coordinates and an optional city filter; onRequestSuccess parses "courses" on the UI
 * thread, replaces or appends items, and refreshes the adapter and the empty view. Bean and User
 * are Parcelable models filled by Gson and passed on to the detail screen.
 */
package com.jalritec.ychmusic.activity2;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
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
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的课程
 */
public class PFNearbyLessonActivity extends BaseActivity implements PFHeader.PFHeaderListener,RoboSpiceInterface {

    private SrlListView listView;
    private ContactsAdapter adapter;
    /**
     * Paging state and item list shared by the request builder, the response handler, the adapter
     * and the click handler; search replaces the whole object, so each of them reads the field at
     * the time of use.
     */
    private PagedList<Bean> pageData;
    private PFHeader header;
    public View emptyView;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfnearby_lesson);

        pageData = new PagedList<>();
        // Given the element type and the key "PFNearbyLessonFragment", the same key that
        // onRequestSuccess passes to onResult after each successful load.
        pageData.onTypedResult(new TypeToken<ArrayList<Bean>>() {
        }.getType(), "PFNearbyLessonFragment");

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("课程", "");

        listView = (SrlListView) findViewById(R.id.lv_content);

        emptyView = findViewById(R.id.chatlist_emptyview);

        // The search box is built in code and added as a list header, so adapter positions are one
        // behind list positions (see the click handler).
        searchView = new SearchView(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        searchView.setLayoutParams(layoutParams);
        searchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
        listView.addHeaderView(searchView);

        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A fresh PagedList empties the list at once; autoRefresh then leads to a new
                // fetch, and requestCourses reads the query text from searchView. Returning false
                // keeps SearchView's default submit handling.
                pageData = new PagedList<>();
                adapter.notifyDataSetChanged();
                listView.autoRefresh();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a cleared query reloads, so typing alone sends no requests; clearing the
                // box brings back the unfiltered list.
                if(TextUtils.isEmpty(newText)) {
                    pageData = new PagedList<>();
                    adapter.notifyDataSetChanged();
                    listView.autoRefresh();
                }
                return false;
            }
        });
        styleSearchView();
    }

    private void styleSearchView() {
        // These are platform-internal SearchView child ids looked up by name, so the styling
        // depends on the framework's own layout of SearchView.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        searchView.findViewById(searchPlateId).setBackgroundResource(R.drawable.selector_commen_input);

        int searchId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEdit = ((EditText) searchView.findViewById(searchId));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEdit.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // The size is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid being
        // scaled a second time.
        float dimen = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
        searchEdit.setTextColor(getResources().getColor(R.color.black_light));

        // The leading space is a placeholder character that the ImageSpan over range 0..1 replaces
        // with the search icon.
        SpannableString hintSpan = new SpannableString(" 搜索“钢琴”、“古筝”试试");
        Drawable hintIcon = getResources().getDrawable(R.drawable.ico_sousuo_hd);
        // The icon is a square 1.3 times the text size; for example, 30 px text gives a 39 px
        // icon.
        hintIcon.setBounds(0,0,(int)(1.3f * dimen),(int)(1.3f * dimen));

        hintSpan.setSpan(new ImageSpan(hintIcon,ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        searchEdit.setHint(hintSpan);

        int searchIcoId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIco = (ImageView) searchView.findViewById(searchIcoId);
        // Zero-size layout params hide the built-in magnifier while leaving it in the view tree;
        // the hint already carries its own icon.
        LinearLayout.LayoutParams icoLayoutParams = new LinearLayout.LayoutParams(0,0);
        searchIco.setLayoutParams(icoLayoutParams);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);

        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header view takes position 0, so tapping the first course gives position 1,
                // which maps to items.get(0).
                Bean bean = pageData.items.get(position -1);
                startActivity(PFLessonDetailActivity.createIntent(context, bean));
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reset() runs before the request, so a refresh starts from pageData's initial
                // paging values instead of appending to the current pages.
                pageData.reset();
                requestCourses();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for pageIndex + 1 with the current state; pageIndex only moves
                // forward through onPageLoaded when a non-empty page arrives.
                requestCourses();
            }
        });

        listView.autoRefresh();
    }

    private void requestCourses() {
        double lan, lon;
        // Device coordinates are stored as strings; an empty value falls back to 0.0. The variable
        // named lan holds the latitude.
        lan = !TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan())? Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan()) :0.0;
        lon = !TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon())?Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon()) : 0.0;
        // A user-selected location overrides the device location only when the selected latitude
        // is above 0.
        lan = AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0 ? AccountInfoManager.sharedManager().getUserSelectedLatitude() : lan;
        // The longitude override is also keyed on the selected latitude, so the pair is always
        // taken from one source: selected lat 31.2 and lon 121.5 are both used, but a selected lat
        // of 0 keeps both device values.
        lon = AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0 ? AccountInfoManager.sharedManager().getUserSelectedLongitude() : lon;
        // Requests page pageIndex + 1 (pageIndex 0 asks for page 1) and passes firstLoadTime, the
        // trimmed query, and then longitude before latitude.
        String commonUrl = PFInterface.exploreCoursesUrl(pageData.pageIndex + 1, pageData.pageSize, pageData.firstLoadTime, searchView.getQuery().toString().trim(),lon,lan);

        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        AccountInfoManager.sharedManager().getCityVarCode();
        // The city filter is added only when a city code of 0 or more is selected and the
        // parameter name is non-empty; for example, the name "city" with code 310 appends
        // "&city=310".
        if(cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            commonUrl += "&"+AccountInfoManager.sharedManager().getCityVarCode()+"="+cityCode;
        }
        // The "freshRequestTag" tag is what onRequestSuccess checks before it handles a response;
        // the task is registered through putNetworkTask.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, commonUrl, false, "freshRequestTag", 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance instance,final String result,final String urlStr) {
        // The work is posted to the UI thread because it changes pageData, notifies the adapter
        // and touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(result);
                    // optInt returns 0 when "errorCode" is missing, so a response without that key
                    // is treated as a success.
                    if (json.optInt("errorCode") == 0) {
                        if(instance.getTag().equalsIgnoreCase("freshRequestTag")){
                            Gson gson = new Gson();
                            // isNull is also true when "courses" is absent; in that case the items
                            // stay as they are, but onResult and notifyDataSetChanged still run.
                            if(!json.isNull("courses")){
                                ArrayList<Bean> recentList =gson.fromJson(json.optJSONArray("courses").toString(),  new TypeToken<List<Bean>>() {
                                }.getType());
                                // pageIndex 0 means this is the first page after a reset, so the
                                // list is replaced; any later page is appended.
                                if(pageData.pageIndex == 0) {
                                    pageData.items = recentList;
                                } else {
                                    pageData.items.addAll(recentList);
                                }
                                // Only a non-empty page advances paging, using the server "time"
                                // (0 if missing); an empty page leaves pageIndex unchanged, so the
                                // next load-more asks for the same page again.
                                if(recentList.size() > 0) {
                                    pageData.onPageLoaded(json.optLong("time"));
                                }
                            }
                            pageData.onResult("PFNearbyLessonFragment");
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // These steps run whether or not the JSON parsed or errorCode was 0, so the
                // refresh and load-more indicators are always cleared, and the empty view appears
                // when there are no items.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance instance,String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed request leaves pageData untouched and only clears the indicators and
                // updates the empty view.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order, ending with grade
     * as a float; adding a field means changing both in step.
     */
    public static class User  implements Parcelable {
        public String id;

        public String nickname;
        public String gender;
        public String portrait;
        public String birthday;
        public float grade;
        public User() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(nickname);
            dest.writeString(gender);
            dest.writeString(portrait);
            dest.writeString(birthday);
            dest.writeFloat(grade);
        }
        private User (Parcel source) {
            id = source.readString();
            nickname = source.readString();
            gender = source.readString();
            portrait = source.readString();
            birthday = source.readString();
            grade = source.readFloat();
        }

        public static final Creator<User>CREATOR = new Creator<User>() {

            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * Gson fills these fields by matching JSON keys to field names, which is why snake_case names
     * such as user_id and create_time are used. The nested User is written with writeParcelable
     * and read back with User's class loader.
     */
    public static class Bean implements Parcelable {

        public String id;
        public String user_id;
        public String title;
        public String content;
        public String price;
        public String create_time;
        public User user;

        public Bean(){

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(price);
            dest.writeString(create_time);
            dest.writeParcelable(user, flags);
        }
        private Bean(Parcel source) {

            id = source.readString();
            user_id = source.readString();
            title = source.readString();
            content = source.readString();
            price = source.readString();
            create_time = source.readString();
            user = source.readParcelable(User.class.getClassLoader());

        }

        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /**
     * getCount reads pageData.items directly, so items must be non-null; getItem returns null,
     * which is why the click handler reads pageData itself.
     */
    class ContactsAdapter extends BaseAdapter {
        String [] itemsString;
        LayoutInflater mInflater ;

        public ContactsAdapter( ) {
            itemsString = getResources().getStringArray(R.array.setting_item_string);
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return pageData.items.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactsItemHolder holder;
            // A recycled row reuses its holder; hiding price and showing priceText happens only
            // when a row is first inflated, since reused rows already have that state.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ContactsItemHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                convertView.findViewById(R.id.price).setVisibility(View.GONE);
                convertView.findViewById(R.id.priceText).setVisibility(View.VISIBLE);
                holder = new ContactsItemHolder();
                convertView.setTag(holder);
            }
            // The child views are looked up again on every bind, including for reused rows.
            holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
            holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
            holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
            holder.old = (TextView) convertView.findViewById(R.id.age);
            convertView.findViewById(R.id.tag).setVisibility(View.GONE);
            holder.genderIcon = (ImageView) convertView.findViewById(R.id.gender);
            holder.price = (TextView) convertView.findViewById(R.id.price_content);

            Bean bean = pageData.items.get(position);
            holder.name.setText(bean.title);
            holder.about.setText(bean.content);
            holder.price.setText(bean.price);
            // A gender of "0" shows the girl icon and any other value shows the boy icon; this
            // line and the next need bean.user to be non-null.
            holder.genderIcon.setImageResource(bean.user.gender.equals("0")? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
            // The age comes from the birthday string through DateUtil, with "岁" added as the unit.
            holder.old.setText(DateUtil.getAge(bean.user.birthday) + "岁");
            InstrumentedDraweeView draweeImage = holder.photo;
            // The dimension in pixels sets a square image request; for example, 60 px requests
            // Size(60, 60).
            int imageSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.user.portrait, new PFInterface.Size(imageSize, imageSize))))
                    .build();
            // Passing the old controller lets Fresco reuse it when a recycled row gets a new
            // image.
            draweeImage.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeImage.getController())
                    .setControllerListener(draweeImage.getListener())
                    .setAutoPlayAnimations(true)
                    .build());

            return convertView;
        }
    }

    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        ImageView genderIcon;
        EmojiTextView name;
        EmojiTextView about;
        ContactsCompletionView tag;
        TextView old;
        TextView price;

    }

}
