/*
 * Shows the signed-in user's personal center as one list screen, with a profile row, a balance row
 * and menu rows, and keeps it current from account broadcasts. onCreate registers the broadcast
 * receivers, finds the views, wires the pull-to-refresh and click listeners, then installs
 * PersonAdapter and asks the layout to refresh. A refresh reloads the user's property and profile
 * and requests the teacher summary. When the server returns a teacher, the list switches to
 * TeacherAdapter and its click listener. Both adapters read balances, badges and VIP state from
 * AccountInfoManager at bind time, so receivers only call notifyDataSetChanged, and the shared
 * headerShown flag shifts row positions in both adapters and both click listeners.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.message.BadgeManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFAllOrdersActivity;
import com.jalritec.ychmusic.activity2.PFInviteActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.published.PublishedActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPersonalCenterFragment extends BaseActivity implements PFHeader.PFHeaderListener {

    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Whichever adapter is on the list now: PersonAdapter at start and after login, TeacherAdapter
     * after a successful teacher load. Receivers call notifyDataSetChanged on this field, so it
     * must be reassigned together with listView.setAdapter or they would redraw an adapter that is
     * no longer shown.
     */
    private BaseAdapter adapter;

    /**
     * Each receiver is kept in a field so onDestroy can unregister the same instance that was
     * registered.
     */
    private TeacherReceiver teacherReceiver;
    private LocationReceiver locationReceiver;
    public PropertyReveiver propertyReceiver;
    private LoginReceiver loginReceiver;
    private RedDotReceiver redDotReceiver;

    /**
     * Teacher summary parsed by Gson from the last successful loadTeacher reply; null until then.
     */
    private PersonalInfoActivity.Teacher teacher;

    /**
     * When false, both adapters report one row fewer and start reading the item arrays at entry 1,
     * and both click listeners shift positions above 1 up by one. refreshData and the two location
     * receivers set it back to true before the list is redrawn.
     */
    private boolean headerShown = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_srl_list);

        // setupReceivers can run before the views exist because receivers registered without a
        // handler get their broadcasts on the main thread, which stays busy in onCreate until
        // initList has set the adapter. initViews must come before initEvents and initList, which
        // both use refreshLayout and listView.
        setupReceivers();
        initViews();
        initEvents();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the account property each time the screen comes back, for example after a
        // balance screen opened from the property row; the list is redrawn when PropertyReveiver
        // receives NOTIFICATION_PROPERTY_SUC.
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    @Override
    protected void initViews() {

        header = (PFHeader) findViewById(R.id.chatlist_header);
        // Only the left button is shown; onLeftClicked closes the screen and onRightClicked does
        // nothing.
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("个人中心", "");
        header.setListener(this);

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        listView = (ListView) findViewById(R.id.lv_content);
    }

    @Override
    protected void initEvents() {
        // A pull reloads the account property and profile, then the teacher summary. The spinner
        // is not stopped here; PropertyReveiver clears it when the property broadcast arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AccountInfoManager.sharedManager().reloadUserProperty();
                AccountInfoManager.sharedManager().reloadUserProfile();

                refreshData();

            }
        });


        // The list starts with the personal click listener. loadTeacher swaps in
        // teacherItemClickListener when it installs TeacherAdapter, and LoginReceiver swaps it
        // back.
        listView.setOnItemClickListener(personItemClickListener);

        // Registered here rather than in setupReceivers, and still unregistered in onDestroy along
        // with the others.
        redDotReceiver = new RedDotReceiver();
        registerReceiver(redDotReceiver, new IntentFilter("NOTIFICATION_REDDOT"));

    }

    protected void setupReceivers() {
        AccountInfoManager.sharedManager().reloadUserProperty();
        // The device-location and system-config broadcasts share one receiver, and both only
        // restore all rows and redraw the list.
        locationReceiver = new LocationReceiver();
        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
        locationFilter.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
        registerReceiver(locationReceiver, locationFilter);
        propertyReceiver = new PropertyReveiver();
        registerReceiver(propertyReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));

        loginReceiver = new LoginReceiver();
        registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        teacherReceiver = new TeacherReceiver();
        registerReceiver(teacherReceiver, new IntentFilter("NOTIFICATION_COURSE_MODIFY"));

        // locationChangeReceiver is created in its field initializer, which runs when the activity
        // object is constructed, so it is already non-null when onCreate reaches this line.
        registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));
    }


    /**
     * Requests the teacher summary for the logged-in user. If the reply has errorCode 0 and a
     * non-null teacher object, it parses the teacher with Gson and replaces the list with
     * TeacherAdapter. optInt returns 0 when errorCode is absent, so a reply without that key also
     * counts as success if it carries a teacher. Any other reply, a JSONException, or a failed
     * request leaves the current adapter and listener in place. The request is handed to
     * putNetworkTask.
     */
    private void loadTeacher() {
        String url = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.optInt("errorCode");
                    if (ret == 0 && !jsonObject.isNull("teacher")) {
                        Gson gson = new Gson();
                        // The teacher object is turned back into a JSON string because Gson is
                        // given text here, not an org.json object; the anonymous TypeToken
                        // subclass supplies the target type.
                        teacher = gson.fromJson(jsonObject.optJSONObject("teacher").toString(), new TypeToken<PersonalInfoActivity.Teacher>() {
                        }.getType());

                        // A new adapter is built on each success, so the teacher arrays are read
                        // again. The click listener must change with it so positions map to the
                        // teacher menu rather than the personal one.
                        adapter = new TeacherAdapter();
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(teacherItemClickListener);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {

            }
        }));
    }

    private void refreshData() {
        // headerShown is reset before loading so whichever adapter is shown after the reply lists
        // every row.
        headerShown = true;
        loadTeacher();
    }

    @Override
    public void onDestroy() {
        // Each of the six receivers registered in setupReceivers and initEvents is removed before
        // super.onDestroy. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, so this list must stay in step with the registrations.
        unregisterReceiver(propertyReceiver);
        unregisterReceiver(loginReceiver);
        unregisterReceiver(teacherReceiver);
        unregisterReceiver(locationReceiver);
        unregisterReceiver(locationChangeReceiver);
        unregisterReceiver(redDotReceiver);
        super.onDestroy();
    }

    private void initList() {

        // The personal adapter is always installed first; the teacher adapter can only replace it
        // after a teacher load succeeds.
        adapter = new PersonAdapter();
        listView.setAdapter(adapter);
        refreshLayout.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Picks the VIP subtitle text and colour from account state, tested in this order: super VIP,
     * no expiry set, more than seven days left, already expired, and expiring within seven days.
     * Only the last two use the red colour.
     */
    private void updateVipStatus(TextView subTitle) {
        AccountInfoManager am = AccountInfoManager.sharedManager();
        // The expiry is multiplied by 1000 to compare with System.currentTimeMillis, so it is
        // treated as seconds. A value of 0 or less means there is no membership and takes the
        // second branch before timespan is ever looked at.
        long vipExpire = (long) (am.userPropertyVipExpire() * 1000.0f);
        long timespan = vipExpire - System.currentTimeMillis();

        String textString = null;
        int textColor = 0;

        if (am.userPropertySuperVip() == 1) {
            textColor = getResources().getColor(R.color.black_light);
            textString = "您已是尊享会员";
        } else if (vipExpire <= 0) {
            textColor = getResources().getColor(R.color.black_light);
            textString = "开通会员";
        } else {
            // more than seven days left
            if (timespan > 604800000L) {
                textColor = getResources().getColor(R.color.black_light);
                textString = String.format("%s到期", DateFormats.dateFormat.format(vipExpire));
            } else {
                // Reached with at most seven days left. Example: three days ahead gives timespan
                // 259200000 and the red expiring-soon text; one second in the past gives -1000 and
                // the red expired text.
                if (timespan < 0) {
                    textColor = getResources().getColor(R.color.black_encash_red);
                    textString = "会员已过期";
                } else {
                    textColor = getResources().getColor(R.color.black_encash_red);
                    textString = "会员即将到期";
                }
            }
        }

        subTitle.setTextColor(textColor);
        subTitle.setText(textString);
    }

    /**
     * Shows, refreshes or hides the red-dot badge on one property button and returns it so the
     * caller can keep it in its view holder. A count of -1 or less, or a null parent, hides any
     * existing badge. A count of 0 shows a badge with empty text; a positive count shows the
     * number, e.g. 3 shows "3". The badge is created once per button and reused on later binds, so
     * callers must store the return value.
     */
    private BadgeView updateBadge(BadgeView badge, RelativeLayout badgeParentView, String badgeType) {
        // 更新红点提醒
        int count = BadgeManager.getInstance().getBadgeCount(badgeType);
        if (count > -1 && badgeParentView != null) {
            if (badge == null) {
                badge = MainActivity.createBadge(badgeParentView, count > 0 ? String.valueOf(count) : "", this);
                badge.setBadgeMargin(10);
                badge.show();
            } else {
                badge.setTextStr(count > 0 ? String.valueOf(count) : "");
                badge.show();
            }
        } else {
            if (badge != null) {
                badge.hide();
            }
        }
        return badge;
    }

    /**
     * Adapter for a regular user: row 0 is the profile, row 1 the balance row, and the rest are
     * icon rows. Their titles and icons come from two parallel resource arrays read with the same
     * index.
     */
    class PersonAdapter extends BaseAdapter {
        String[] itemsString;
        TypedArray itemIcon;
        LayoutInflater mInflater;

        public PersonAdapter() {
            itemsString = getResources().getStringArray(R.array.personal_item_string);
            itemIcon = getResources().obtainTypedArray(R.array.personal_item_icon);

            mInflater = LayoutInflater.from(PFPersonalCenterFragment.this);
        }

        @Override
        public int getCount() {
            // One row per entry in the title array. With headerShown false the last row is
            // dropped, because getView then starts reading at entry 1 and would otherwise run past
            // the end.
            int count = itemsString.length;
            if (!headerShown) {
                count -= 1;
            }

            return count;
        }

        /**
         * getItem and getItemId carry no data; the click listeners work from the position alone.
         */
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
            // Three layouts: profile, balance and icon row. Declaring them lets ListView hand a
            // recycled convertView only to a row of the same type, which the tag casts in getView
            // depend on.
            return 3;
        }

        /**
         * Positions 0 and 1 are their own types and every other position is an icon row, e.g.
         * position 4 gives type 2. The type follows the raw position, while the array entry
         * follows index.
         */
        public int getItemViewType(int position) {
            if (position < 0 || position > 1) {
                return 2;
            } else {
                return position;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // index picks the entry in itemsString and itemIcon. It equals position normally and
            // is one more when headerShown is false, e.g. position 2 then reads entry 3.
            int index = position + (headerShown ? 0 : 1);
            PersonItemHolder itemViewHolder = null;
            IconItemHolder iconViewHolder = null;
            PropertyHolder propertyViewHolder = null;
            // A view without a tag is inflated again as if new. Each branch stores its holder as
            // the tag so later binds can skip findViewById.
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case 0:
                        convertView = mInflater.inflate(R.layout.list_item_personal, null);
                        itemViewHolder = new PersonItemHolder();
                        convertView.setTag(itemViewHolder);

                        itemViewHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                        itemViewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        itemViewHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;

                    case 1:
                        convertView = mInflater.inflate(R.layout.list_person_property, null);
                        propertyViewHolder = new PropertyHolder();

                        propertyViewHolder.moneyButton = (RelativeLayout) convertView.findViewById(R.id.money_button);
                        propertyViewHolder.coinButton = (RelativeLayout) convertView.findViewById(R.id.coin_button);
                        propertyViewHolder.worksButton = (RelativeLayout) convertView.findViewById(R.id.works_button);
                        propertyViewHolder.ordersButton = (RelativeLayout) convertView.findViewById(R.id.orders_button);
                        propertyViewHolder.leftCoin = (TextView) convertView.findViewById(R.id.left_coin);
                        propertyViewHolder.leftMoney = (TextView) convertView.findViewById(R.id.left_money);
                        propertyViewHolder.worksCount = (TextView) convertView.findViewById(R.id.works_count);

                        convertView.setTag(propertyViewHolder);
                        break;

                    case 2:
                        convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                        iconViewHolder = new IconItemHolder();
                        convertView.setTag(iconViewHolder);

                        iconViewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconViewHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconViewHolder.icon = (ImageView) convertView.findViewById(R.id.photo);
                        break;
                }
            } else {
                if (type == 0) {
                    itemViewHolder = (PersonItemHolder) convertView.getTag();
                } else if (type == 1) {
                    propertyViewHolder = (PropertyHolder) convertView.getTag();
                } else {
                    iconViewHolder = (IconItemHolder) convertView.getTag();
                }
            }

            if (type == 0) {
                //0是用户信息
                itemViewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
                itemViewHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                itemViewHolder.title.setText(AccountInfoManager.sharedManager().loginUserNickname());

                itemViewHolder.photo.setVisibility(View.VISIBLE);
                InstrumentedDraweeView draweeView = itemViewHolder.photo;
                // The portrait request is built only while the view has no controller, so a
                // recycled profile row keeps its first image and redraws do not request it again.
                // The URL is built from the portrait value and a square size equal to the photo
                // dimension.
                if (draweeView.getController() == null) {
                    int size = (int) (getResources().getDimension(R.dimen.photo_vactor_size_normal));
                    ImageRequest imageRequest =
                            ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(size, size))))
                                    .build();
                    DraweeController dc = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(draweeView.getController())
                            .setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    draweeView.setController(dc);

                }
                // Stores the row index on the photo view under its own id as key; keyed setTag
                // requires a resource id, which the photo's id is.
                draweeView.setTag(itemViewHolder.photo.getId(), index);
            } else if (type == 1) {
                // The returned badges are written back to the holder so the next bind of this
                // recycled view reuses them instead of creating more.
                propertyViewHolder.coinBadge = updateBadge(propertyViewHolder.coinBadge, propertyViewHolder.coinButton, "b_coin");
                propertyViewHolder.cashBadge = updateBadge(propertyViewHolder.cashBadge, propertyViewHolder.moneyButton, "b_cash");

                // Listeners are set again on every bind. They read nothing from the position, so a
                // recycled balance row always gets the same behaviour.
                propertyViewHolder.moneyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this, PFMoneyActivity.class));
                    }
                });

                propertyViewHolder.coinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this, PFInsertCoinActivity.class));
                    }
                });


                propertyViewHolder.worksButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PFWorksActivity.createIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
                        startActivity(intent);
                    }
                });

                propertyViewHolder.ordersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PFAllOrdersActivity.class);
                    }
                });

                // Balances come straight from AccountInfoManager at bind time. The money amount
                // gets two decimals in the default locale, e.g. 12.5 becomes "12.50元".
                propertyViewHolder.leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
                String rmb = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
                propertyViewHolder.leftMoney.setText(rmb + "元");
            } else { //  其他item
                iconViewHolder.title.setText(itemsString[index]);
                // Subtitles are made transparent first because a recycled icon row may still hold
                // the VIP, apply or settings text of another entry; only the cases below make it
                // visible again.
                iconViewHolder.subTitle.setTextColor(Color.TRANSPARENT);
                iconViewHolder.title.setTypeface(Typeface.DEFAULT);
                iconViewHolder.title.setTextColor(getResources().getColor(R.color.black_deep));

                // The icon view is looked up by the photo id in the icon layout and is only set
                // when that lookup found it.
                if (iconViewHolder.icon != null) {
                    iconViewHolder.icon.setImageDrawable(itemIcon.getDrawable(index));
                }

                // The switch is on index, the array entry, so these numbers refer to entries of
                // personal_item_string rather than list positions.
                switch (index) {
                    case 3: // 会员
                        updateVipStatus(iconViewHolder.subTitle);
                        break;

                    case 5: // 官方账号申请
                        iconViewHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String applyStr = getResources().getString(R.string.apply_sub_title);
                        iconViewHolder.subTitle.setText(applyStr);
                        break;

                    case 6: // 设置
                        iconViewHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String settingStr = getResources().getString(R.string.setting_sub_title);
                        // The settings hint stays only while no phone number is bound; any
                        // non-empty number clears it.
                        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum()))
                            settingStr = "";
                        iconViewHolder.subTitle.setText(settingStr);
                        break;
                }

            }
            return convertView;
        }

    }

    /**
     * Same row structure, recycling and index rules as PersonAdapter, but with the teacher title
     * and icon arrays. The differences are the portrait loader and the works button, which opens
     * the published list for teachers.
     */
    class TeacherAdapter extends BaseAdapter {
        String[] itemsString;
        TypedArray itemIcon;
        LayoutInflater mInflater;


        public TeacherAdapter() {
            itemsString = getResources().getStringArray(R.array.teacher_item_string);
            itemIcon = getResources().obtainTypedArray(R.array.teacher_item_icon);

            mInflater = LayoutInflater.from(PFPersonalCenterFragment.this);
        }

        @Override
        public int getCount() {
            int count = itemsString.length;
            if (!headerShown) {
                count -= 1;
            }
            return count;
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
            return 3;
        }

        public int getItemViewType(int position) {
            if (position < 0 || position > 1) {
                return 2;
            } else {
                return position;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            int index = position + (headerShown ? 0 : 1);
            PersonItemHolder itemViewHolder = null;
            IconItemHolder iconViewHolder = null;
            PropertyHolder propertyViewHolder = null;
            if (convertView == null || convertView.getTag() == null) {
                switch (type) {
                    case 0:
                        convertView = mInflater.inflate(R.layout.list_item_personal, null);
                        itemViewHolder = new PersonItemHolder();
                        convertView.setTag(itemViewHolder);

                        itemViewHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                        itemViewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        itemViewHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        break;

                    case 1:
                        convertView = mInflater.inflate(R.layout.list_person_property, null);
                        propertyViewHolder = new PropertyHolder();

                        propertyViewHolder.moneyButton = (RelativeLayout) convertView.findViewById(R.id.money_button);
                        propertyViewHolder.coinButton = (RelativeLayout) convertView.findViewById(R.id.coin_button);
                        propertyViewHolder.worksButton = (RelativeLayout) convertView.findViewById(R.id.works_button);
                        propertyViewHolder.ordersButton = (RelativeLayout) convertView.findViewById(R.id.orders_button);
                        propertyViewHolder.leftCoin = (TextView) convertView.findViewById(R.id.left_coin);
                        propertyViewHolder.leftMoney = (TextView) convertView.findViewById(R.id.left_money);

                        convertView.setTag(propertyViewHolder);
                        break;

                    case 2:
                        convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
                        iconViewHolder = new IconItemHolder();
                        convertView.setTag(iconViewHolder);

                        iconViewHolder.title = (TextView) convertView.findViewById(R.id.title);
                        iconViewHolder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                        iconViewHolder.icon = (ImageView) convertView.findViewById(R.id.photo);
                        break;
                }
            } else {
                if (type == 0) {
                    itemViewHolder = (PersonItemHolder) convertView.getTag();
                } else if (type == 1) {
                    propertyViewHolder = (PropertyHolder) convertView.getTag();
                } else {
                    iconViewHolder = (IconItemHolder) convertView.getTag();
                }
            }

            if (type == 0) {
                //0是用户信息
                itemViewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
                itemViewHolder.title.setTextColor(getResources().getColor(R.color.black_deep));
                itemViewHolder.title.setText(AccountInfoManager.sharedManager().loginUserNickname());

                itemViewHolder.photo.setVisibility(View.VISIBLE);
                InstrumentedDraweeView draweeView = itemViewHolder.photo;
                if (draweeView.getController() == null) {
                    int size = (int) (getResources().getDimension(R.dimen.photo_vactor_size_normal));
                    // Loaded through DraweeLoader with 200 by 200 resize options, behind the same
                    // no-controller check as in the personal adapter.
                    DraweeLoader.loadImage(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(size, size)), itemViewHolder.photo, new ResizeOptions(200, 200));
                }
                draweeView.setTag(itemViewHolder.photo.getId(), index);
            } else if (type == 1) {
                propertyViewHolder.coinBadge = updateBadge(propertyViewHolder.coinBadge, propertyViewHolder.coinButton, "b_coin");
                propertyViewHolder.cashBadge = updateBadge(propertyViewHolder.cashBadge, propertyViewHolder.moneyButton, "b_cash");

                propertyViewHolder.moneyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this, PFMoneyActivity.class));
                    }
                });

                propertyViewHolder.coinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PFPersonalCenterFragment.this, PFInsertCoinActivity.class));
                    }
                });


                propertyViewHolder.worksButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isTeacher is read at click time, so the destination follows the current
                        // account state, not which adapter is showing.
                        if (AccountInfoManager.sharedManager().isTeacher()) {
                            Intent intentPub = new Intent();
                            PFPersonalCenterFragment.this.startActivity(PublishedActivity.class);
                        } else {
                            Intent intent = new Intent(PFWorksActivity.createIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
                            startActivity(intent);
                        }
                    }
                });

                propertyViewHolder.ordersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PFAllOrdersActivity.class);
                    }
                });

                propertyViewHolder.leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
                String rmb = String.format("%.2f", AccountInfoManager.sharedManager().userPropertyRMB());
                propertyViewHolder.leftMoney.setText(rmb + "元");
            } else { //  其他item
                iconViewHolder.title.setText(itemsString[index]);
                iconViewHolder.subTitle.setTextColor(Color.TRANSPARENT);
                iconViewHolder.title.setTypeface(Typeface.DEFAULT);
                iconViewHolder.title.setTextColor(getResources().getColor(R.color.black_deep));

                if (iconViewHolder.icon != null) {
                    iconViewHolder.icon.setImageDrawable(itemIcon.getDrawable(index));
                }

                switch (index) {
                    case 3: // 会员
                        // As in PersonAdapter, these cases are entries of the array; here it is
                        // teacher_item_string.
                        updateVipStatus(iconViewHolder.subTitle);
                        break;

                    case 5: // 官方账号申请
                        iconViewHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String applyStr = getString(R.string.apply_sub_title);
                        iconViewHolder.subTitle.setText(applyStr);
                        break;

                    case 6: // 设置
                        iconViewHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
                        String settingStr = getString(R.string.setting_sub_title);
                        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum()))
                            settingStr = "";
                        iconViewHolder.subTitle.setText(settingStr);
                        break;
                }

            }
            return convertView;
        }

    }


    /**
     * Views of one icon row, kept as the row's tag.
     */
    class IconItemHolder {
        TextView title;
        TextView subTitle;
        ImageView icon;
    }

    /**
     * Views of the profile row, kept as the row's tag.
     */
    class PersonItemHolder {
        InstrumentedDraweeView photo;
        TextView title;
        TextView subTitle;
    }

    /**
     * Views of the balance row plus its two badges, which start null and are created by
     * updateBadge on the first bind.
     */
    class PropertyHolder {
        RelativeLayout moneyButton;
        RelativeLayout coinButton;
        RelativeLayout worksButton;
        RelativeLayout ordersButton;
        TextView leftMoney;
        TextView leftCoin;
        TextView worksCount;
        BadgeView coinBadge;
        BadgeView cashBadge;
    }

    /**
     * Restores every row and redraws with current account data.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            headerShown = true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws so updateBadge reads the counts from BadgeManager again.
     */
    class RedDotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created at construction time, unlike the other receivers, which are created just before
     * registration.
     */
    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();

    private class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            headerShown = true;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After a login the list returns to PersonAdapter and its click listener, then reloads. If the
     * new user is a teacher, loadTeacher switches the list again. The adapter field and listener
     * are replaced together so the other receivers redraw the adapter actually shown.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter = new PersonAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(personItemClickListener);

            AccountInfoManager.sharedManager().reloadUserProperty();
            refreshData();
        }
    }

    /**
     * Redraws rows with the reloaded property and stops the pull-to-refresh spinner; no other code
     * in this class clears it.
     */
    class PropertyReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reloads the teacher summary when courses change, which installs a new TeacherAdapter on
     * success.
     */
    private class TeacherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTeacher();
        }
    }

    /**
     * Maps a tapped position to a destination. With headerShown false, positions above 1 move up
     * by one, e.g. a tap at position 2 becomes case 3. Position 1, the balance row, has no case
     * and does nothing, since its buttons carry their own listeners; positions beyond 6 also do
     * nothing.
     */
    private AdapterView.OnItemClickListener personItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int pos = position;
            if (!headerShown && position > 1) {
                pos += 1;
            }
            Intent intent = null;
            switch (pos) {
                case 0: // 头部
                    intent = PersonalInfoActivity.buildIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname());
                    break;

                case 2: // 作品
                    intent = new Intent(PFWorksActivity.createLocalIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname(), true));
                    break;

                case 3: // 会员
                    // Opens the VIP screen directly and leaves intent null, so the startActivity
                    // below is skipped.
                    CommonUtils2.openVipInfo(context);
                    break;

                case 4: // 好友邀请
                    intent = new Intent(PFPersonalCenterFragment.this, PFInviteActivity.class);
                    break;

                case 5: // 官方账号申请
                    intent = new Intent(PFPersonalCenterFragment.this, PFOfficialApplyActivity.class);
                    break;

                case 6: // 设置
                    intent = new Intent(PFPersonalCenterFragment.this, PFSettingActivity.class);
                    break;


            }
            // Only cases that built an intent start an activity.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * Same position mapping and targets as personItemClickListener, used while TeacherAdapter is
     * shown.
     */
    private AdapterView.OnItemClickListener teacherItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int pos = position;
            if (!headerShown && position > 1) {
                pos += 1;
            }
            Intent intent = null;
            switch (pos) {
                case 0: // 头部
                    intent = PersonalInfoActivity.buildIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname());
                    break;

                case 2: // 作品
                    // The intent is used as returned here, while the personal listener copies it
                    // into a new Intent; both start the same target.
                    intent = PFWorksActivity.createLocalIntent(PFPersonalCenterFragment.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname(), true);
                    break;

                case 3: // 会员
                    CommonUtils2.openVipInfo(context);
                    break;

                case 4: // 好友邀请
                    intent = new Intent(PFPersonalCenterFragment.this, PFInviteActivity.class);
                    break;

                case 5: // 官方账号申请
                    intent = new Intent(PFPersonalCenterFragment.this, PFOfficialApplyActivity.class);
                    break;

                case 6: // 设置
                    intent = new Intent(PFPersonalCenterFragment.this, PFSettingActivity.class);
                    break;


            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

}
