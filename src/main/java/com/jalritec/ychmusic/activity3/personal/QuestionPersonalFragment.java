/*
 * Shows one user's question records in a paged, auto-loading RecyclerView, requested with
 * answer=1, and can add a text header above them. initEvents resets the shared PagedList and
 * requests the first page. Scrolling to the end shows the footer and requests the next page. Each
 * reply arrives in onRequestSuccess or onRequestFailed, which merge the page into the PagedList,
 * hand its items to the adapter and toggle the empty view. Tapping a row opens the answer screen
 * for that question's id.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPersonalFragment extends BaseFragment implements RoboSpiceInterface, OnItemClickListener2{
    private int userId;
    /**
     * The trailing "&" lets loadQuestions append "userId=..." straight after it.
     */
    private String questionUrl = "/question/records?answer=1&";
    private AutoLoadMoreRecyclerView recyclerView;
    private boolean initialized = false;
    /**
     * This holds the items behind the adapter, the page index, the page size and the first-load
     * time sent with every request. onItemClick indexes into the same list.
     */
    private PagedList<QuestionBean> paging = new PagedList<>();
    private RecyclerHeaderFooterAdapter<QuestionBean> adapter;
    private View emptyView;
    private String headerText;
    /**
     * Only this factory fills the "userId" and "service" arguments that onCreate reads. A fragment
     * built any other way requests userId 0 and shows no header.
     */
    public static QuestionPersonalFragment newInstance(String Text, int userId){
        QuestionPersonalFragment fragment = new QuestionPersonalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("userId",userId);
        bundle.putString("service", Text);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_personal, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            userId = getArguments().getInt("userId");
            headerText = getArguments().getString("service");
        }
    }

    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        // The adapter starts with no data; the first reply supplies the list through setData.
        adapter = new RecyclerHeaderFooterAdapter<QuestionBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_qiujiao;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, QuestionBean item) {
                InstrumentedDraweeView head = (InstrumentedDraweeView) holder.findView(R.id.portrait);
                RatingBar star = holder.findView(R.id.teacher_rate);
                TextView time = holder.getTextView(R.id.question_time);
                TextView que = holder.getTextView(R.id.question_title);
                TextView name = holder.getTextView(R.id.teacher_name);
                que.setText(item.title);
                // The row reads item.user for both the name and the portrait, so each question
                // must carry a user.
                name.setText(item.user.nickname);
                time.setText(DateUtil.friendlyTime(item.create_time));
                star.setRating(item.star);
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait + "", head, QuestionPersonalFragment.this.getActivity());
            }

        };
        LinearLayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(layout)
                .setAutoHasFixedSize(true)
                .setAutoAdapter(adapter);
        adapter.setOnItemClickListener(this);
        // The footer is shown before the request. The reply either keeps it for the next page or
        // hides it when "questions" comes back null, the reply is not JSON or the request fails.
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                adapter.showFooter();
                loadQuestions();
            }
        });
        addHeader(headerText);
    }

    /**
     * Empty or null text adds no header, and then onItemClick applies no position offset.
     */
    private void addHeader(String text){
        if(!TextUtils.isEmpty(text)) {
            LinearLayout header = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ask_about, null);
            ((EmojiTextView) header.findViewById(R.id.about)).setText(text);
            // The header was inflated with no parent, so it has no layout params until these
            // RecyclerView ones are set, matching the full width.
            header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            adapter.showHeader(header);
        }
    }
    @Override
    protected void init() {

    }

    @Override
    protected void initEvents() {
        // The empty view must be found here, before the first request, because every reply
        // callback sets its visibility.
        emptyView = findViewById(R.id.empty_layout);
        paging.reset();
        loadQuestions();
        initialized = true;
    }

    private void loadQuestions(){
        // The server is asked for pageIndex + 1. For example, with userId 12, pageIndex 0 and a
        // pageSize of 20, the path ends "...answer=1&userId=12&page=1&size=20&time=" followed by
        // firstLoadTime.
        String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                AppSettings.serviceBaseUrl,
                questionUrl,
                userId,
                paging.pageIndex + 1,
                paging.pageSize,
                paging.firstLoadTime);
        // The tag "freshRequestTag" is what both callbacks match on before touching the list.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                url, 74, "freshRequestTag", 0, this));
    }
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt returns 0 when "errorCode" is absent, so a reply without it is handled as a
            // success.
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // isNull is true both for a missing "questions" key and for a JSON null.
                    // Either case marks the list as fully loaded and removes the footer.
                    if(!jsonObject.isNull("questions")) {
                        ArrayList<QuestionBean> list = gson.fromJson(jsonObject.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                        }.getType());
                        if (instance.isPreCache()) {
                            // cached data is only shown while nothing has been loaded yet
                            if (paging.isEmpty()) {
                                paging.items = list;
                                adapter.setData(paging.items);
                                adapter.notifyDataSetChanged();
                                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        // Page 0 replaces the list, which also drops any cached rows shown
                        // earlier. Later pages append.
                        if (paging.pageIndex == 0) {
                            paging.items = list;
                        } else {
                            paging.items.addAll(list);
                        }
                        // Only a non-empty page is passed to onPageLoaded along with the reply's
                        // "time". An empty page leaves the paging state as it was.
                        if (list.size() > 0) {
                            paging.onPageLoaded(jsonObject.optLong("time"));
                        }
                        adapter.setData(paging.items);
                        adapter.notifyDataSetChanged();
                        recyclerView.notifyMoreLoaded();
                    }else{
                        recyclerView.notifyAllLoaded();
                        if(adapter.isShowFooter())
                            adapter.hideFooter();
                    }
                }
            }else{
                Log.i("StudentFragment","errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (adapter.isShowFooter())
                adapter.hideFooter();
            recyclerView.notifyMoreLoaded();
        }
        // This runs after every non-cached reply path, including the path where the error code is
        // not 0.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
            if (adapter.isShowFooter())
                adapter.hideFooter();
            recyclerView.notifyMoreLoaded();
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // the header occupies the first adapter position
        if (adapter.isShowHeader()) {
            // For example, with the header shown, a tap on adapter position 3 opens
            // paging.items.get(2).
            position = position - 1;
        }
        QuestionBean item = paging.items.get(position);
        Intent intent = QuestionAnswerActivity.createIntent(getActivity(), item.id);
        getActivity().startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
