/*
 * Drives the question-answer screen. Each public action builds a URL or JSON body and sends it
 * through RoboSpiceManager with its own tag, and onRequestSuccess dispatches on that tag to update
 * the QuestionAnswerView. It loads a question with its purchase options, pages comments through a
 * PagedList, and posts comments, rejections and answers. An answer video is first uploaded to
 * Qiniu, and the returned id is posted with the answer. Paying takes two requests: orderQuestion
 * obtains a trade id, and payQuestion posts a trade id for payment.
 */
package com.jalritec.ychmusic.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPayer;
import com.jalritec.common.PagedList;
import com.jalritec.model.CommendBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerView;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerPresenter extends BasePresenter<QuestionAnswerView> implements PFPayer.PayerListener, RoboSpiceInterface {

    /**
     * Comment paging state; reloadComments resets it, and the "otherRequestTag" branch fills its
     * items page by page.
     */
    public PagedList pager = new PagedList();
    /**
     * Optional query text that loadQuestion appends to the question URL.
     */
    public String extraParams;
    /**
     * Purchase options from the last question response that carried them; a response without
     * "options" keeps the earlier value.
     */
    private PFGoodsBuyActivity.Options payOptions;

    private UploadManager uploadManager;

    public QuestionAnswerPresenter(QuestionAnswerView view) {
        pager = new PagedList();
        setView(view);
    }

    public void loadQuestion(int questionId){
        String url = PFInterface.questionUrl(questionId,
                AccountInfoManager.sharedManager().loginUserId());
        if (!TextUtils.isEmpty(extraParams)) {
            // The extra parameters are appended after "&", so a URL U with extraParams "k=v"
            // becomes "U&k=v".
            url = String.format("%s&%s", url, extraParams);
        }
        addRequest(RoboSpiceManager.getInstance().startGetRequest(view.getActivity(), url, false, "freshRequestTag", 0, this));
    }
    public void reloadComments(int questionId){
        // Resets the pager so that loadComments requests from its reset page state.
        pager.reset();
        loadComments(questionId);
    }
    public void submitComment(int questionId,int userId,String commnet,float starRate){
        // The dialog is closed by the "answerCommentTag" success branch, by an errorCode 5
        // response, or by onRequestFailed.
        view.showLoadingDialog("请稍后...");
        JSONObject jsonObject = new JSONObject();
        // A JSONException here is only printed, and the body is still posted with whatever fields
        // were set.
        try {
            jsonObject.put("questionId", questionId);
            jsonObject.put("userId", userId);
            jsonObject.put("content", commnet);
            jsonObject.put("star", starRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("QuestionAnswerPresenter", "jsonObject = " + jsonObject.toString());

        String url = PFInterface.questionCommentUrl();
        addRequest(RoboSpiceManager.getInstance().startPostRequest(view.getActivity(), url, jsonObject.toString(), "answerCommentTag", this));
    }
    public void loadComments(int questionId){
        String url = PFInterface.questionCommentsUrl(questionId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
        // Requests page pageIndex + 1; the results arrive under "otherRequestTag".
        addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url, 72, "otherRequestTag", 0, this));
    }

    public void uploadVideoAnswer(final int questionId, String path, final List<String> imageIds) {
        // A new UploadManager is created for every upload.
        uploadManager = CommonUtils2.createUploadManager(view.getActivity());
        String key = null;
        String contentType = "video/mpeg";
        UpProgressHandler progressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                view.showPrice(percent);
            }
        };
        // The upload percent is forwarded to view.showPrice as the upload advances.
        UploadOptions uploadOptions = new UploadOptions(null, contentType, true, progressHandler, null);
        String qiniuToken = null;
        // contentType is fixed above, so the video upload token is the one always used.
        if (contentType.equalsIgnoreCase("video/mpeg")) {
            qiniuToken = QiniuTokenProvider.getVideoUploadToken();
        }
        uploadManager.put(new File(path), key, qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // On success the upload response must carry a numeric "id", which becomes the
                // video field posted by submitAnswer. A failed upload only shows a toast and posts
                // no answer.
                if (info.isOK()) {
                    Log.i("qiniu", response.toString());
                    int id = Integer.parseInt(response.optString("id"));
                    submitAnswer(questionId, id, imageIds);
                } else {
                    view.showCustomToast(R.string.load_failed);
                }

            }
        }, uploadOptions);
    }


    public void rejectQuestion(int questionId,String reason,String feedback){
        String url = PFInterface.questionRejectUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", questionId);
            jsonObject.put("reason", reason);
            jsonObject.put("feedback", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is handled under "fourthRequestTag", which calls view.finishLoadMore.
        addRequest(RoboSpiceManager.getInstance().startPostRequest(view.getActivity(), url, jsonObject.toString(), "fourthRequestTag", this));
    }
    private void submitAnswer(int questionId, int videoId, List<String> imgs) {
        String url = PFInterface.questionAnswerUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", questionId);
            jsonObject.put("video", videoId);
            // "imgs" is sent only when at least one image id is given; an empty list leaves the
            // key out.
            if (imgs.size() > 0) {
                JSONArray array = new JSONArray();
                for (String img : imgs) {
                    array.put(img);
                }
                jsonObject.put("imgs", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is handled under "loadRequestTag", which calls view.showAllLoaded.
        addRequest(RoboSpiceManager.getInstance().startPostRequest(view.getActivity(), url, jsonObject.toString(), "loadRequestTag", this));
    }

    /**
     * The response JSON arrives in requestId and is parsed first; info is only passed on to
     * onRequestFailed. errorCode 0 dispatches on the request tag, and 5 only closes the loading
     * dialog without a toast. Any other code, or a parse error, goes through onRequestFailed.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance spice, String requestId, String info) {

        try {
            JSONObject all = new JSONObject(requestId);
            int code = all.optInt("errorCode");
            if (code == 0) {
                if (spice.getTag().equalsIgnoreCase("loadRequestTag")) {
                    view.showAllLoaded();
                } else if (spice.getTag().equalsIgnoreCase("fourthRequestTag")){
                    view.finishLoadMore();
                }else if (spice.getTag().equalsIgnoreCase("freshRequestTag")) {//问题详情
                    view.dismissLoadingDialog();
                    Gson gson = new Gson();
                    QuestionBean question = gson.fromJson(all.optJSONObject("question").toString(), QuestionBean.class);
                    // Options are parsed only when present and non-null; either way the question
                    // is shown with the current payOptions.
                    if (!all.isNull("options")) {
                        payOptions = gson.fromJson(all.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                        }.getType());
                    }
                    if (all.has("commend")) {
                        CommendBean commendBean = null;
                        // A malformed "commend" is caught here, so the question and options are
                        // still shown.
                        try {
                            commendBean = gson.fromJson(all.optString("commend"), CommendBean.class);
                            view.showCommend(commendBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    view.showPurchaseOptions(question, payOptions);
                } else if (spice.getTag().equalsIgnoreCase("otherRequestTag")) {//评论列表
                    view.dismissLoadingDialog();
                    Gson gson = new Gson();
                    // A missing or null userComment or visitorComment is passed to the view as
                    // null, so the view can clear it.
                    if (!all.isNull("userComment")) {
                        CommentBean bean = gson.fromJson(all.getJSONObject("userComment").toString(), CommentBean.class);
                        view.onUserComment(bean);
                    }else {
                        view.onUserComment(null);
                    }
                    if (!all.isNull("visitorComment")) {
                        CommentBean bean = gson.fromJson(all.getJSONObject("visitorComment").toString(), CommentBean.class);
                        view.showComment(bean);
                    }else {
                        view.showComment((CommentBean) null);
                    }
                    if (!all.isNull("comments")) {
                        ArrayList<CommentBean> items = gson.fromJson(all.getJSONArray("comments").toString(),
                                                                     new TypeToken<ArrayList<CommentBean>>() {
                                                                     }.getType());
                        // pageIndex 0 replaces the items and later pages append; the server time
                        // is recorded only for a non-empty page.
                        if (pager.pageIndex == 0) {
                            pager.items = items;
                        } else {
                            pager.items.addAll(items);
                        }
                        if (items.size() > 0) {
                            pager.onPageLoaded(all.optLong("time"));
                        }
                        view.showComments(pager.items);
                        // A short page ends paging. With a page size of 10, 7 items give 7 % 10 =
                        // 7 and hide the loader, 10 items give 0 and keep it, and 0 items hide it.
                        // A full final page therefore needs one more empty response before the
                        // loader hides.
                        if (items.size() % pager.pageSize != 0 || items.size() == 0) {
                            view.hideLoading();
                        }

                    }else {
                        view.hideLoading();
                    }
                } else if (spice.getTag().equalsIgnoreCase("answerCommentTag")) {//提交评论
                    view.dismissLoadingDialog();
                    Gson gson = new Gson();
                    // The new comment is both reported to the view and displayed the same way as a
                    // visitor comment.
                    CommentBean bean = gson.fromJson(all.optJSONObject("comment").toString(), CommentBean.class);
                    view.onAnswerComment(bean);
                    view.showComment(bean);
                }else if (spice.getTag().equalsIgnoreCase("questionTradeTag")){//获取支付方式


                    Gson gson = new Gson();
                    if(!all.isNull("questionTrade")) {
                        Type tType = new TypeToken<QuestionTradeBean>() {
                        }.getType();
                         QuestionTradeBean bean= gson.fromJson(all.optJSONObject("questionTrade").toString(), tType);
                         // The trade id is kept in tradeId and handed to the view. payQuestion
                         // posts whichever trade id it receives.
                         tradeId=bean.id;
                        view.dismissLoadingDialog();
                        view.showMessage(tradeId);
                    }else {
                        view.dismissLoadingDialog();
                        view.showAlertDialog("错误","支付方式获取失败");
                    }

                }else if (spice.getTag().equalsIgnoreCase("questionPayTag")){//支付

                    // User properties are reloaded after a successful payment, before the dialog
                    // is swapped for the loader.
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    view.dismissLoadingDialog();
                    view.showLoading();
                }
            } else if (code == 5) {
                view.dismissLoadingDialog();
            } else {
                onRequestFailed(spice, info);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(spice, info);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance spice, String error) {
        view.dismissLoadingDialog();
        view.showCustomToast(R.string.load_failed);
    }

    /**
     * Every field is a string, so numeric values such as star and the ids must be parsed by
     * whoever reads them.
     */
    public class AnswerCommentBean {
        public String create_time;
        public String modify_time;
        public String content;
        public String question_id;
        public String user_id;
        public String star;
        public String id;
    }
    /**
     * Empty until a "questionTradeTag" response sets it.
     */
    private String tradeId="";

    public void orderQuestion(int questionId) {
        view.showLoadingDialog("请稍后...");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("questionId", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("questionOrder", "jsonObject = " + jsonObject.toString());

        // Success arrives under "questionTradeTag", whose branch stores the returned trade id.
        String url = PFInterface.questionOrderUrl();
        addRequest(RoboSpiceManager.getInstance().startPostRequest(view.getActivity(), url,
              jsonObject.toString(), "questionTradeTag", this));
    }
    public void payQuestion(String tradeId){
        view.showLoadingDialog("请稍后...");
        // Any exception while building the body is only printed, and no request is sent.
        try {
            String url = PFInterface.questionPayUrl();
            JSONObject param = new JSONObject();
            param.put("id",tradeId);
            addRequest(RoboSpiceManager.getInstance().startPostRequest(view.getActivity(), url, param.toString(), "questionPayTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPayFailed(PFPayer pay, Error error) {
        // A null error falls back to a fixed failure message.
        view.showAlertDialog("支付结果", error!=null?error.getMessage():"失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer pay) {
        // Does the same work as the "questionPayTag" success branch, but shows the loader before
        // the reload.
        view.showLoading();
        AccountInfoManager.sharedManager().reloadUserProperty();
    }
}
