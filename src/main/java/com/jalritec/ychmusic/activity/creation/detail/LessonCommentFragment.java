/*
 * Shows and edits the comment list of a lesson inside a parent LessonCreationFragment. The parent
 * owns the comment list, its paging state, the reply target and the comment input box.
 * loadComments fetches pages into that shared list. On the first page it rebuilds a teacher
 * section, which is a type 10 marker followed by teacher comments, and then adds a type 11 marker
 * before the regular comments. sendComment posts a new comment and inserts the returned one into
 * the list at the matching section position instead of reloading. Tapping a type 0 comment records
 * it in the parent as the reply target, which sendComment then sends as parentId. updateMusicId
 * starts a reload only when the id changes to a new positive value.
 */
package com.jalritec.ychmusic.activity.creation.detail;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.CommentBean;
import com.jalritec.model.PageEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.KeyboardUtils;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.CommentAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import org.json.JSONObject;

@Deprecated
public class LessonCommentFragment extends BaseFragment{

    /**
     * Puts no arguments in the bundle. The music id arrives later through updateMusicId.
     */
    public static LessonCommentFragment newInstance() {
        Bundle args = new Bundle();
        LessonCommentFragment f = new LessonCommentFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Stays 0 until updateMusicId receives a new positive id. It is used both in the list URL and
     * in the post body.
     */
    private int musicId;
    private LessonCreationFragment creationFragment;
    //评论区
    private LinearLayout contentLayout;
    private SrlRecyclerView<CommentBean> recyclerView;
    private CommentAdapter commentAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lesson_comment, container, false);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initViews() {
        // getParentFragment is null when this fragment is not nested in another fragment. In that
        // case neither the header nor the list is built.
        creationFragment= (LessonCreationFragment) getParentFragment();
        if(creationFragment==null) return;
        initHeaderView();
        initRecyclerView();
    }

    private View headerView;
    private TextView emptyView;

    private void initHeaderView(){
        // The header holds the empty-state text. Its visibility is set from the list size after
        // every load, failure and send.
        headerView= LayoutInflater.from(mContext).inflate(R.layout.header_comment, null);
        emptyView=(TextView)headerView.findViewById(R.id.tv_empty);
        emptyView.getLayoutParams().width= DensityUtils.getScreenWidth(mContext);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void initRecyclerView() {

        contentLayout=(LinearLayout)findViewById(R.id.ll_content);

        recyclerView = new SrlRecyclerView<CommentBean>(mContext, true);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
        // The adapter is built from the parent's comment list. Every change below goes through
        // getCommentList().getItems() and is followed by notifyDataSetChanged.
        commentAdapter = new CommentAdapter(mActivity, creationFragment.getCommentList().getItems());
        commentAdapter.showHeader(headerView);
        commentAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // When the header is shown it takes adapter position 0, so the list index is
                // position minus 1, clamped to the list bounds. For example, a tap at position 3
                // reads item 2.
                if(commentAdapter.isShowHeader()){
                    position -- ;
                }
                if (position < 0) {
                    position = 0;
                }
                if (position >= creationFragment.getCommentList().getItems().size()) {
                    position = creationFragment.getCommentList().getItems().size() - 1;
                }
                CommentBean commentBean = creationFragment.getCommentList().getItems().get(position);
                // Only type 0 entries start a reply; the type 10 and type 11 markers do nothing
                // when tapped. The stored id becomes parentId in the next sendComment.
                if(commentBean.type == 0){
                    creationFragment.setSelectedIndex(Integer.valueOf(commentBean.id));
                    creationFragment.getCommentEditText().setHint(String.format("回复 %s: ", commentBean.user.getNickname()));
                    creationFragment.getCommentEditText().requestFocusFromTouch();
                    KeyboardUtils.showKeyboard(mActivity, creationFragment.getCommentEditText());
                }
            }

            @Override
            public void onItemLongClick(View view, int postion) {
            }
        });
                recyclerView.setLayoutManager(new
                LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The divider uses a transparent color, so it only adds spacing between rows.
        recyclerView.getRV().addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .colorResId(R.color.transparent)
                .build());
        recyclerView.setAdapter(commentAdapter);

        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The parent's paging state is reset first. Because loadComments clears and
                // rebuilds items only while the page number is at most 1, a pull-to-refresh
                // replaces the list instead of appending to it.
                creationFragment.getCommentList().reset();
                loadComments();
            }
        });
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Loads the next page from whatever page state the previous response stored.
                loadComments();
            }
        });

        contentLayout.addView(recyclerView);
    }

    /**
     * Called with 5 twice, the first call stores 5 and starts a refresh, and the second call only
     * updates the empty view. A value of 0 or less never triggers a load.
     */
    public void updateMusicId(int musicId){
        if(musicId>0&& this.musicId!=musicId){
            this.musicId=musicId;
            recyclerView.autoRefresh();
        }else{
            emptyView.setVisibility(creationFragment.getCommentList().getItems().size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts musicId, the logged-in user id, the text and an optional parentId. The loading dialog
     * is dismissed on success or in onRequestFailed.
     */
    public void sendComment(String strComment){
        showLoadingDialog("发送中，请稍后");
        JSONObject obj=new JSONObject();
        try {
            obj.put("musicId", musicId);
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("content", strComment);
            // parentId is sent only when a reply target was picked by tapping a comment. This
            // method does not clear that target.
            if(creationFragment.getSelectedIndex()>0){
                obj.put("parentId", creationFragment.getSelectedIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
            showCustomToast(R.string.comment_failed);
            // If building the body fails, nothing is sent.
            return;
        }
        String strBody=obj.toString();
        RoboSpiceManager.getInstance().startPostRequest(mActivity, PFInterface.musicCommentUrl(), strBody, "", new RoboSpiceInterface() {

            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result,String url) {

                try {
                    JSONObject obj = new JSONObject(result);
                    // Unlike loadComments, getInt throws when "errorCode" is missing. The catch
                    // block below then handles that as a failure.
                    if (obj.getInt("errorCode") == 0) {
                        showCustomToast(R.string.comment_success);
                        Gson gson = new Gson();
                        CommentBean addComment= gson.fromJson(obj.optString("comment", ""), CommentBean.class);
                        // Empty list, with headerCount at 0: a teacher's comment gives [10, c, 11,
                        // c] and raises headerCount to 2, so it shows in both sections. Anyone
                        // else's comment gives [11, c].
                        if(creationFragment.getCommentList().getItems().size()==0){
                            if(addComment.user.is_teacher!=null&&Integer.valueOf(addComment.user.is_teacher)==1){
                                CommentBean teacherComment=new CommentBean();
                                teacherComment.type=10;
                                creationFragment.getCommentList().getItems().add(teacherComment);

                                creationFragment.getCommentList().getItems().add(addComment);
                                headerCount+=2;
                            }
                            CommentBean tip=new CommentBean();
                            tip.type=11;
                            creationFragment.getCommentList().getItems().add(tip);
                            creationFragment.getCommentList().getItems().add(addComment);
                        }else {
                            // Non-empty list, for example [10, t1, 11, r1] with headerCount 2. A
                            // teacher's comment c is placed first in the teacher section, giving
                            // [10, c, t1, 11, r1] and headerCount 3. It is then inserted again at
                            // index 4, right after the 11 marker. Anyone else's comment goes to
                            // index 3, which gives [10, t1, 11, c, r1].
                            if (addComment.user.is_teacher != null && Integer.valueOf(addComment.user.is_teacher) == 1) {
                                if(creationFragment.getCommentList().getItems().get(0).type!=10){
                                    CommentBean teacherComment=new CommentBean();
                                    teacherComment.type=10;
                                    creationFragment.getCommentList().getItems().add(0,teacherComment);
                                    headerCount++;
                                }
                                creationFragment.getCommentList().getItems().add(1,addComment);
                                headerCount++;
                            }
                            // If the list holds only the teacher section, the type 11 marker is
                            // appended first. This keeps index headerCount + 1 right after that
                            // marker.
                            if (creationFragment.getCommentList().getItems().size() <= headerCount) {
                                CommentBean tip=new CommentBean();
                                tip.type=11;
                                creationFragment.getCommentList().getItems().add(tip);
                            }
                            creationFragment.getCommentList().getItems().add(headerCount + 1, addComment);
                        }
                        // The adapter shares this list, so it only needs a refresh after the
                        // in-place inserts.
                        commentAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(creationFragment.getCommentList().getItems().size() > 0 ? View.GONE : View.VISIBLE);
                        dismissLoadingDialog();
                    } else {
                        onRequestFailed(instance,url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(instance,url);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                dismissLoadingDialog();
                showCustomToast(R.string.comment_failed);
            }
        });
    }

    // number of entries in the teacher section, placed before the regular comments
    private int headerCount;


    /**
     * Requests one page for musicId and merges it into the parent's list. The result also decides
     * whether the list can load more and updates the parent's paging state.
     */
    private void loadComments(){
        String url;
        // Without a page entity, the URL is built from page, page size and first load time. Otherwise
        // the next-page URL returned by the previous response is used as is.
        if(creationFragment.getCommentList().getPage()==null){
            url=PFInterface.musicCommentListUrl(musicId,creationFragment.getCommentList().getPageNumber(),creationFragment.getCommentList().getPageSize(),creationFragment.getCommentList().getFirstLoadTime());
        }else{
            url=creationFragment.getCommentList().getPage().getUrl();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url, false, "", 0,new RoboSpiceInterface(){

            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result,String url) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optInt("errorCode") == 0) {
                        Gson gson = new Gson();
                        // First page: the list is cleared and the teacher section is rebuilt. For
                        // example, two teacher comments give [10, t1, t2], and headerCount becomes
                        // 3 below. A missing "teacherComments" key parses to null, so no section
                        // is added and headerCount becomes 0.
                        if(creationFragment.getCommentList().getPageNumber()<=1){
                            creationFragment.getCommentList().getItems().clear();
                            List<CommentBean> teacherComments = gson.fromJson(obj.optString("teacherComments", ""), new TypeToken<List<CommentBean>>() {
                            }.getType());
                            if(teacherComments!=null&&teacherComments.size()>0){
                                CommentBean teacher=new CommentBean();
                                teacher.type=10;
                                creationFragment.getCommentList().getItems().add(teacher);
                                creationFragment.getCommentList().getItems().addAll(teacherComments);
                            }
                        }
                        // Taken after the teacher section is built, so on the first page it counts
                        // the marker plus teacher comments. On later pages it keeps its value.
                        if(creationFragment.getCommentList().getPageNumber()<=1) {
                            headerCount=creationFragment.getCommentList().getItems().size();
                        }
                        List<CommentBean> comments = gson.fromJson(obj.optString("comments", ""), new TypeToken<List<CommentBean>>() {
                        }.getType());
                        if (comments != null&&comments.size()>0) {
                            // Pre-cached results never advance paging, since setPage is not
                            // called for them. They are shown only when isEmpty allows
                            // it.
                            if(!instance.isPreCache()){
                                // The type 11 marker is added only on the first page, directly
                                // before the first regular comment.
                                if(creationFragment.getCommentList().getPageNumber()<=1) {
                                    CommentBean comment = new CommentBean();
                                    comment.type = 11;
                                    creationFragment.getCommentList().getItems().add(comment);
                                }
                                creationFragment.getCommentList().getItems().addAll(comments);
                                // "time" defaults to 0. It is stored together with the page entity
                                // and is used for the first-load time of later built URLs.
                                long nowTime= obj.optLong("time",0);
                                PageEntity pageEntity = gson.fromJson(obj.optString("page", ""), PageEntity.class);
                                boolean noMoreData=false;
                                // With no usable next-page URL, pageEntity is set to null so the
                                // next load builds its URL from the page number. The end of the
                                // list is then guessed from the size. For example, pageSize 20
                                // with 12 comments returned means everything is loaded. Otherwise
                                // the server's hasNext decides.
                                if(pageEntity==null|| TextUtils.isEmpty(pageEntity.getUrl())){
                                    pageEntity=null;
                                    noMoreData=comments.size()<creationFragment.getCommentList().getPageSize();
                                }else{
                                    noMoreData=!pageEntity.hasNext();
                                }
                                if (noMoreData) {
                                    recyclerView.finishAllLoaded();
                                } else {
                                    recyclerView.finishLoadMore();
                                }
                                creationFragment.getCommentList().setPage(pageEntity, nowTime);
                            }else{
                                // A pre-cached page is added only to an empty list. It always
                                // leaves load-more open, because the real response follows.
                                if(creationFragment.getCommentList().isEmpty()){
                                    if(creationFragment.getCommentList().getPageNumber()<=1) {
                                        CommentBean comment = new CommentBean();
                                        comment.type = 11;
                                        creationFragment.getCommentList().getItems().add(comment);
                                    }
                                    creationFragment.getCommentList().getItems().addAll(comments);
                                    recyclerView.finishLoadMore();
                                }
                            }
                        } else {
                            // No regular comments, even on the first page, marks the list as fully
                            // loaded. A teacher section built above still stays in place.
                            recyclerView.finishAllLoaded();
                        }
                        commentAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(creationFragment.getCommentList().getItems().size() > 0 ? View.GONE : View.VISIBLE);
                        recyclerView.stopRefreshing();
                    } else {
                        onRequestFailed(instance,url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(instance,url);
                }
            }
            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                // When some items exist, load-more stays available for a retry. An empty list is
                // marked as fully loaded, and the empty view is shown instead.
                if (creationFragment.getCommentList().getItems().size() > 0 ) {
                    recyclerView.finishLoadMore();
                } else {
                    recyclerView.finishAllLoaded();
                }
                emptyView.setVisibility(creationFragment.getCommentList().getItems().size() > 0 ? View.GONE : View.VISIBLE);
                recyclerView.stopRefreshing();
                showCustomToast("加载失败，请稍后再试");
            }
        }));
    }

    @Override
    protected void initEvents() {
    }

}
