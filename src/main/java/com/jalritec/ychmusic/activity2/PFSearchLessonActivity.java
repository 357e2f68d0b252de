/*
 * Lets the user pick a lesson search keyword, either typed into a restyled SearchView or tapped
 * from server-recommended tag groups, and returns it as a RESULT_OK result along with the
 * longitude and latitude the screen was opened with. onCreate reads the coordinates and initial
 * keywords from the launching intent, builds the views, then requests recommendations for those
 * coordinates. The network callback replaces keywordsList with Gson-parsed groups and refreshes
 * RecommendAdapter, which renders each group as a title plus a TagListView. Submitting the query,
 * tapping a tag or pressing the cancel/confirm button all end in finishWithKeywords or
 * finishWithoutKeywords, which share one result layout.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RoboSpiceInterface so the recommendation request started in requestRecommendations
 * reports back to onRequestSuccess and onRequestFailed here.
 */
public class PFSearchLessonActivity extends BaseActivity implements RoboSpiceInterface {
    private SearchView searchView;
    /**
     * The coordinates are never changed here; they are echoed back unchanged in every result
     * intent.
     */
    private float longitude;
    private float latitude;
    /**
     * Overwritten in onCreate by getStringExtra, and initSearchView calls isEmpty on it, so the
     * launching intent must carry a non-null "keyWords" extra, as createIntent does.
     */
    private String keyWords = "";

    private ListView recommendList = null;
    private RecommendAdapter adapter = null;

    /**
     * Backing data for RecommendAdapter; onRequestSuccess replaces the whole list rather than
     * mutating it, which works because the adapter reads this field on every call.
     */
    private ArrayList<Keywords> keywordsList = new ArrayList<Keywords>();

    /**
     * The extra keys "lon", "lat" and "keyWords" must match the keys read in onCreate.
     */
    public static Intent createIntent(Context context, float longitude, float latitude, String keywords) {
        Intent intent = new Intent(context, PFSearchLessonActivity.class);
        intent.putExtra("lon", longitude);
        intent.putExtra("lat", latitude);
        intent.putExtra("keyWords", keywords);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing coordinates default to 0.
        longitude = intent.getFloatExtra("lon", 0);
        latitude = intent.getFloatExtra("lat", 0);

        keyWords = intent.getStringExtra("keyWords");
        // The layout must be set before initViews, because initViews looks up views by id.
        setContentView(R.layout.activity_search_lesson);
        initViews();
        initEvents();

        // The grow-in entry animation is paired with the shrink-out exit animation applied in
        // finish.
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the shrink-out animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    protected void initViews() {
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is kept in step with the query by onQueryTextChange: an empty query
                // shows "取消" and returns an empty keyword, while a query such as "钢琴" shows "确认"
                // and returns "钢琴".
                if ("取消".equalsIgnoreCase(cancelButton.getText().toString())) {
                    finishWithoutKeywords();
                } else {
                    finishWithKeywords(searchView.getQuery().toString());
                }
            }
        });
        searchView = (SearchView) findViewById(R.id.search_view);
        // 这里默认为true，实际显示还是图标，这里要手动设置为false
        searchView.setIconifiedByDefault(false);

        // 禁用搜索按钮
        searchView.setSubmitButtonEnabled(false);

        // 设置搜索提示信息文字
        searchView.setQueryHint("试试搜索钢琴、古筝");
        // 设置背景
        searchView.setBackgroundResource(R.drawable.bg_pinglun_hd);

        // 设置是否显示搜索图标（直接点击搜索框左侧的一个放大镜图表）
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submitting ends the screen straight away; returning false leaves the
                // SearchView's own submit handling in place.
                finishWithKeywords(query);
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    cancelButton.setText("取消");
                } else {
                    cancelButton.setText("确认");
                }
                return false;
            }
        });

        // Must run after searchView is assigned, because it digs into the SearchView's internal
        // child views.
        initSearchView();

        recommendList = (ListView) findViewById(R.id.recomment_list);
        // Starts with an empty list; rows appear only once the recommendation request succeeds.
        adapter = new RecommendAdapter();
        recommendList.setAdapter(adapter);
    }

    /**
     * Still reports RESULT_OK, so callers see a cancel as an empty "keywords" string and still get
     * the coordinates back.
     */
    private void finishWithoutKeywords() {
        Intent intent = new Intent();
        intent.putExtra("keywords", "");
        intent.putExtra("lon", longitude);
        intent.putExtra("lat", latitude);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initEvents() {
        // The recommendation request is issued once, from onCreate, using the coordinates read
        // from the intent.
        requestRecommendations(longitude, latitude);
    }

    private void initSearchView() {
        // Looks up the platform's internal SearchView ids by name, so this styling depends on
        // those ids existing in the framework's SearchView layout.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundResource(R.drawable.selector_commen_input);

        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText textView = (EditText) searchView.findViewById(searchTextId);
        // The cast assumes the query text field sits inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The pixel size is used both as the text size, hence COMPLEX_UNIT_PX, and to scale the
        // hint icon below.
        float fontSize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setTextColor(getResources().getColor(R.color.black_light));

        // The leading spaces give the ImageSpan a character to replace; span 0..1 turns the first
        // space into the search icon.
        SpannableString searchHint = new SpannableString("   搜索“钢琴”、“古筝”试试");
        Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
        // The icon is a square 1.3 times the font size, for example 20 px text gives a 26 px icon.
        d.setBounds(0, 0, (int) (fontSize * 1.3F), (int) (fontSize * 1.3F));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        searchHint.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setHint(searchHint);
        // Prefills the field with the keywords the screen was opened with, which also sets the
        // button label through onQueryTextChange.
        if (!keyWords.isEmpty()) {
            textView.setText(keyWords);
        }

        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView icon = (ImageView) searchView.findViewById(searchIconId);
        // Zero-size layout params hide the default magnifier icon; the icon drawn inside the hint
        // takes its place.
        icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }

    /**
     * The parameter shadows the keyWords field; the result key is lowercase "keywords", unlike the
     * "keyWords" input extra.
     */
    private void finishWithKeywords(String keyWords) {
        Intent intent = new Intent();
        intent.putExtra("keywords", keyWords);
        intent.putExtra("lon", longitude);
        intent.putExtra("lat", latitude);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Items are reached only by position through keywordsList, so getItem and getItemId return
     * fixed placeholders.
     */
    private class RecommendAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public RecommendAdapter() {
            super();
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return keywordsList.size();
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
            RecommendHolder holder = null;
            // Reuses the RecommendHolder stored in the tag of a recycled row; otherwise it
            // inflates a new row and attaches a fresh holder.
            if (convertView != null && convertView.getTag() != null) {
                holder = (RecommendHolder) (convertView.getTag());
            } else {
                convertView = mInflater.inflate(R.layout.list_item_search_recommend, null);
                holder = new RecommendHolder();
                holder.title = (TextView) convertView.findViewById(R.id.recommend_title);
                holder.tagListView = (TagListView) convertView.findViewById(R.id.recommend_tags);
                convertView.setTag(holder);
            }

            final Keywords keywords = keywordsList.get(position);
            // A null title leaves the text a recycled row already showed.
            if (null != keywords.title) {
                holder.title.setText(keywords.title);
            }

            // Tag styling and the click listener are set again on every bind, so a recycled row
            // always finishes with its own tag's text.
            holder.tagListView.setTagViewLayoutRes(R.layout.layout_search_course_sug);
            holder.tagListView.setTagViewBackgroundRes(R.drawable.btn_biaoqian_red);
            holder.tagListView.setTagViewTextColorRes(R.color.red_botton_text_color);
            holder.tagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
                @Override
                public void onTagClick(TagView tagView, Tag tag) {
                    Log.i("PFSearchLessonActivity", "TagView text = " + tagView.getText().toString());
                    finishWithKeywords(tagView.getText().toString());
                }
            });

            // Records which Keywords this holder now shows, so the background result below can
            // tell whether the row has since been rebound.
            holder.bound = keywords;
            final RecommendHolder holderTmp = holder;
            // Joins the words with single spaces off the UI thread, for example {"钢琴", "古筝"}
            // becomes "钢琴 古筝" after trim.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final StringBuilder ss = new StringBuilder("");
                    for (int i = 0; i < keywords.words.length; ++i) {
                        ss.append(keywords.words[i]);
                        ss.append(" ");
                    }

                    final String str = ss.toString().trim();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update when the recycled row has been rebound to another
                            // group, so one group's tags never land in another group's row.
                            if (holderTmp.bound == keywords) {
                                // TagListView splits the joined string back on spaces into one tag
                                // per word.
                                holderTmp.tagListView.setString(str, " ");
                            }
                        }
                    });
                }
            }).start();

            return convertView;
        }
    }

    /**
     * Per-row view cache, stored as the row view's tag.
     */
    class RecommendHolder {
        Keywords bound;
        TextView title;
        TagListView tagListView;
    }

    private void requestRecommendations(float longitude, float latitude) {
        // The recommendation URL combines the coordinates with the logged-in user's id.
        String urlStr = PFInterface.datingSearchRecommendUrl(longitude, latitude, AccountInfoManager.sharedManager().loginUserId());

        RoboSpiceManager manager = RoboSpiceManager.getInstance();
        RoboSpiceInstance pfNetworkTask = manager.startGetRequest(this, urlStr,
                74, "", 0, PFSearchLessonActivity.this);
        putNetworkTask(pfNetworkTask);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String responseText, String url) {
        try {
            JSONObject resultObj = new JSONObject(responseText);
            // optInt yields 0 when errorCode is absent, so a response without it is treated as
            // success.
            int errorCode = resultObj.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                // isNull is true both for a missing key and for JSON null; in either case the
                // current list and rows stay as they are.
                if (!resultObj.isNull("keywords")) {
                    // Replaces the list wholesale, then notifies the adapter so getCount and
                    // getView read the new data.
                    keywordsList = gson.fromJson(resultObj.optJSONArray("keywords").toString(),
                            new TypeToken<List<Keywords>>() {
                            }.getType());
                    adapter.notifyDataSetChanged();
                }

            } else {
                Log.i("PFSearchLessonActivity", "errorDetail");
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the list stays unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed request only shows a disconnection toast; nothing retries it and the list stays
        // empty.
        showCustomToast("似乎已断开与互联网的连接");
    }

    /**
     * Gson fills these fields from JSON keys with the same names; only title and words are read in
     * this activity.
     */
    public class Keywords implements Serializable {
        String title = "";
        String type = "";
        String[] words;
    }
}
