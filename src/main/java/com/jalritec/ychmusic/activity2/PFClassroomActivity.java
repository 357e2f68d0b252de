/*
 * Shows a paged, pull-to-refresh list of classroom posts fetched from the classroom endpoint, with
 * an optional topic banner as the list header. Swipe refresh resets pagedList and loads; reaching
 * the end shows a footer and loads the next page. onRequestSuccess replaces or appends items
 * depending on pageIndex, advances paging, sets the header title and builds the topic header once.
 * Tapping a row opens PFClassroomDetailActivity for a result, and an OK result from it is passed
 * on to this activity's caller and triggers a reload.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFClassroomActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface,OnItemClickListener2 {
    /**
     * Request code for the detail screen; onActivityResult names it through the class because its
     * parameter of the same name hides this field.
     */
    private static int requestCode = 1;
    private PFHeader header;
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView recyclerView;

    private RecyclerHeaderFooterAdapter<Classroom> adapter;
    private PagedList<Classroom> pagedList;
    private View topicView;
	private CoverTopicBean topic;
    private int userId = 0;
    /**
     * Extra query text appended to every list request; null means none is added.
     */
    private String attach = null;
    /**
     * Builds the launch intent; attach goes into the "attach" extra that onCreate reads back.
     */
    public static Intent createIntent(Context context, String attach){
        Intent intent = new Intent(context, PFClassroomActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        attach = getIntent().getStringExtra("attach");
        pagedList = new PagedList<>();
        // Registers the Classroom list type under the same tag that onRequestSuccess later passes
        // to pagedList.onResult.
        pagedList.onTypedResult(new TypeToken<ArrayList<Classroom>>(){}.getType(),"PFClassroomActivity");
        // The user id is read once here and sent with every page request.
        userId = AccountInfoManager.sharedManager().loginUserId();
        initViews();
        initEvents();
    }

    class User {

        public String nickname;
        public String gender;
        public String portrait;
    }
    /**
     * Gson fills these from each element of the posts array, so field names must match the JSON
     * keys; like and comment counts stay strings and are shown as given.
     */
    class Classroom {
        public String id;
        public String user_id;
        public String title;
        public String description;
        public String cover;
        public String create_time;
        public String like_num;
        public String comment_num;
        public String visitor;
        public User user;
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.activity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("", "");
        header.setListener(this);

        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // The adapter starts with no data; setData in onRequestSuccess supplies pagedList.items.
        adapter = new RecyclerHeaderFooterAdapter<Classroom>(this, null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.layout_classroom_list;
            }

            @Override
            public void bindData(BaseViewHolder holder, int i, Classroom item) {
                InstrumentedDraweeView photo = (InstrumentedDraweeView)holder.findView(R.id.photo);
                EmojiTextView title = (EmojiTextView)holder.findView(R.id.title);
                TextView time = (TextView)holder.findView(R.id.time);
                ImageView likeIcon = (ImageView)holder.findView(R.id.like_icon);
                TextView likeNum = (TextView)holder.findView(R.id.like_num);
                TextView commentNum = (TextView)holder.findView(R.id.comment_num);

                // The cover URL is requested at the photo view's current width and height, and the
                // old controller is handed over so the view can reuse it.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(item.cover, new PFInterface.Size(photo.getWidth(), photo.getHeight())))).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build();
                photo.setController(controller);
				// Stores the row position on the photo, keyed by the photo's own id.
				photo.setTag(photo.getId(), i);
				title.setText(item.title);
				time.setText(DateUtil.friendlyTime(item.create_time));
                likeNum.setText(item.like_num);
                commentNum.setText(item.comment_num);
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
        adapter.setOnItemClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before loading so the request starts from pagedList's reset state;
                // onRequestSuccess replaces items whenever pageIndex is 0.
                pagedList.reset();
	            loadClassrooms();
            }
        });
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer shown here is hidden again in onRequestSuccess or endLoading.
                adapter.showFooter();
	            loadClassrooms();
			}
        });
    }

	private void showTopicHeader() {
		// Builds the header at most once, and only after a topic has arrived; a topic in a later
		// reply does not rebuild it.
		if (topic == null || topicView != null) {
			return;
		}
		topicView = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				DensityUtils.dpToPx(this, AbsListView.LayoutParams.WRAP_CONTENT));

		// Inserting the header shifts every item down one adapter position, which onItemClick
		// compensates for; scrolling to 0 brings the new header into view.
		adapter.showHeader(topicView);
		recyclerView.scrollToPosition(0);

		TextView topicTitle = (TextView)topicView.findViewById(R.id.text_show);
		TextView topicContent = (TextView)topicView.findViewById(R.id.text_show_sub);
		InstrumentedDraweeView topicCover = (InstrumentedDraweeView)topicView.findViewById(R.id.cover);
		// The cover spans the display width at a 64:21 ratio; for example a 1080 px wide display
		// gives 1080 * 21 / 64 = 354.375, cast down to 354 px high.
		topicCover.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		topicCover.getLayoutParams().height = (int) (topicCover.getLayoutParams().width * 21 / 64.0f);
		topicTitle.setText(topic.getTitle());
		topicContent.setText(topic.getDetail());
		PFFrescoUtils.loadBannerFromAttachment(topic.getCover(), topicCover, this);
		topicCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the topic field at click time, so the link opened is that of the most
				// recently parsed topic.
				HtmlViewHelper.openLink(topic.getLink(), PFClassroomActivity.this, false);
			}
		});
	}

    @Override
    protected void initEvents(){
	    // The first load is left to autoRefresh on the swipe layout; onActivityResult also calls
	    // this method to reload the list.
	    swipeRefresh.autoRefresh();
    }
    private void loadClassrooms(){
        // Requests the page after pagedList.pageIndex, so a pageIndex of 0 asks for page 1;
        // firstLoadTime is sent with every page.
        String url = PFInterface.classroomCommendUrl(pagedList.pageIndex + 1, pagedList.pageSize, pagedList.firstLoadTime, userId);
        if (attach != null) {
            // attach is appended unchanged; for example attach "k=v" turns url into url followed
            // by "&k=v".
            url = String.format("%s&%s", url, attach);
        }
        RoboSpiceInstance task = RoboSpiceManager.getInstance().startGetRequest(
                this,
                url,
                74,
                "",
                0,
                this);
        putNetworkTask(task);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
        Log.i("PFClassroomActivity","msg = "+responseStr);
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // title and posts are read independently, so a reply with a title but no posts
                // still renames the header.
                if(!json.isNull("title")){
	                header.setDefaultTitle(json.getString("title"),"");
                }
                if(!json.isNull("posts")){
                    ArrayList<Classroom> classrooms = gson.fromJson(json.optJSONArray("posts").toString(),new TypeToken<List<Classroom>>(){}.getType());

	                // A pre-cache reply only fills an empty list and then returns, leaving
	                // pageIndex, the footer and the refresh indicator untouched.
	                if (instance.isPreCache()) {
		                if (pagedList.isEmpty()) {
			                pagedList.items = classrooms;
			                adapter.setData(pagedList.items);
			                adapter.notifyDataSetChanged();
		                }
		                return;
	                }
                    // pageIndex 0 means a fresh load, so the page replaces items; any later page
                    // is appended.
                    if(pagedList.pageIndex == 0){
                        pagedList.items = classrooms;
                    }else{
                        pagedList.items.addAll(classrooms);
                    }
                    // Paging advances only when the page held items, so after an empty page the
                    // next request asks for the same page again.
                    if(classrooms.size() > 0){
                        pagedList.onPageLoaded(json.optLong("time"));
                    }
                    pagedList.onResult("PFClassroomActivity");
	                if (!json.isNull("topic")) {
		                topic = gson.fromJson(json.optJSONObject("topic").toString(), CoverTopicBean.class);
		                showTopicHeader();
	                }
                    adapter.setData(pagedList.items);
                    adapter.notifyDataSetChanged();
                    recyclerView.notifyMoreLoaded();
                }else{
                    // A reply without posts tells the list that no more pages exist.
                    recyclerView.notifyAllLoaded();
                }
            }
            // Runs after every parsed reply except the pre-cache return above, including one with
            // a nonzero errorCode, so the footer and spinner are cleared.
            if (adapter.isShowFooter()){
                adapter.hideFooter();
            }
            swipeRefresh.setRefreshing(false);
        } catch (JSONException e){
            e.printStackTrace();
            // A malformed reply ends loading the same way as a failed request.
            endLoading();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        endLoading();
    }

    /**
     * Clears both loading indicators and reports the load as finished with notifyMoreLoaded rather
     * than notifyAllLoaded.
     */
    private void endLoading() {
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        swipeRefresh.setRefreshing(false);
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.i("PFClassroomActivity", "Classroom clicked ->" + position);
		// Adapter positions include the topic header when it exists; for example position 3 with a
		// header is item 2 in pagedList.items.
		position -= (topicView == null)? 0 : 1;
        startActivityForResult(PFClassroomDetailActivity.createIntent(this, pagedList.items.get(position).id), requestCode);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from the detail screen is forwarded to this activity's caller and reloads the
        // list through initEvents.
        if (resultCode == RESULT_OK && requestCode == PFClassroomActivity.requestCode) {
            setResult(RESULT_OK);
            initEvents();
        }
    }
}
