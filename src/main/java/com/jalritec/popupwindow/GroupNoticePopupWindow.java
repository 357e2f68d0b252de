/*
 * Shows a group's current notice in a full-width popup and lets the user open the notice's link.
 * The constructor fires a GET for the group, and onRequestSuccess parses the group and notice on
 * the request's callback thread. It then switches to the UI thread to redraw and to tell the
 * listener when a notice arrives while the popup is hidden. updateView is the one place that
 * decides between the empty view and the notice view, and it reads the view fields set in
 * initViews, so it must not run before them.
 */
package com.jalritec.popupwindow;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticePopupWindow extends BasePopupWindow implements RoboSpiceInterface {

    /**
     * Callbacks for the owner; onNewNoticeLoaded gets the parsed notice, which may be null when
     * the group has none.
     */
    public interface GroupNoticeListener {
        void onNoticeReaded(PFGroupInfoActivity.NoticeBean notice);
        void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean notice);
    }

    private BaseActivity activity;

    private int groupId;
    private PFGroupInfoActivity.InfoBean groupInfo;
    /**
     * Holds the last notice parsed from a successful response; it is null until one arrives and is
     * only replaced, never cleared, by later responses.
     */
    private PFGroupInfoActivity.NoticeBean notice;

    private View noticeEmptyView, noticeContentView;
    private InstrumentedDraweeView iconView;
    private EmojiTextView titleView, contentView;

    private GroupNoticeListener noticeListener;

    public GroupNoticePopupWindow(BaseActivity context, int groupId) {
        super(LayoutInflater.from(context).inflate(R.layout.layout_notice_popup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = context;

        this.groupId = groupId;

        // The request is asynchronous, so the result lands later through onRequestSuccess; the
        // popup shows the empty view until then.
        loadNotice(this.groupId);

        this.setOutsideTouchable(false);
    }

    @Override
    public void initViews() {
        noticeEmptyView = findView(R.id.no_notice);
        noticeContentView = findView(R.id.has_notice);
        iconView = (InstrumentedDraweeView) findView(R.id.icon);
        titleView = (EmojiTextView) findView(R.id.title);
        contentView = (EmojiTextView) findView(R.id.content);

        // Draws the current state right after the views are found, which normally means the empty
        // view because no response has arrived yet.
        updateView();
    }

    @Override
    public void initEvents() {
        noticeContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until a notice with a non-empty link has loaded.
                if (notice != null && !TextUtils.isEmpty(notice.link)) {
                    Intent intent = WebViewActivity.buildIntent(activity, notice.link);
                    // The activity is started through a new-task flag so that the launch does not
                    // depend on the popup's window.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void initData() {

    }

    private void updateView() {
        // A local copy keeps the branch and the bindings below on one notice, even if the field is
        // reassigned while this runs.
        PFGroupInfoActivity.NoticeBean notice = this.notice;
        if (notice != null) {
            noticeEmptyView.setVisibility(View.GONE);
            noticeContentView.setVisibility(View.VISIBLE);

            // Empty titles and contents leave the view's previous text in place rather than
            // blanking it.
            if (!TextUtils.isEmpty(notice.title)) {
                titleView.setText(notice.title);
            }
            if (!TextUtils.isEmpty(notice.content)) {
                contentView.setText(notice.content);
            }

            DraweeController controller;
            InstrumentedDraweeView draweeView = iconView;
            // The requested image is a square of the normal photo dimension, converted to whole
            // pixels.
            int imgSize = (int) (draweeView.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal));
            PFInterface.Size defaultSize = new PFInterface.Size(imgSize, imgSize);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(notice.img, defaultSize))).build();

            controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true).build();

            draweeView.setController(controller);
        } else {
            noticeEmptyView.setVisibility(View.VISIBLE);
            noticeContentView.setVisibility(View.GONE);
        }
    }

    public void loadNotice(int groupId) {
        String url = PFInterface.groupUrl(groupId);
        String tag = "freshRequestTag";
        // The tag is checked again in onRequestSuccess to pick how the response is parsed.
        RoboSpiceManager.getInstance().startGetRequest(null, url, false, tag, 0, this);
    }

    public void setNoticeListener(GroupNoticeListener listener) {
        noticeListener = listener;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
        Log.i("GroupNoticePopupWindow", responseStr);

        try {
            JSONObject resultJsonObj = new JSONObject(responseStr);
            // getInt throws JSONException when errorCode is missing, which sends the response to
            // onRequestFailed.
            int errorCode = resultJsonObj.getInt("errorCode");

            if (errorCode == 0) {
                Gson gson = new Gson();
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    // The notice is read only inside a present group object, so a response with a
                    // notice but a null group leaves the old notice unchanged.
                    if (!resultJsonObj.isNull("group")) {
                        groupInfo = gson.fromJson(resultJsonObj.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);
                        if (!resultJsonObj.isNull("notice")) {
                            notice = gson.fromJson(resultJsonObj.optJSONObject("notice").toString(), PFGroupInfoActivity.NoticeBean.class);
                        }
                    }
                }

                // The request callback may run off the main thread, so view updates and listener
                // calls are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                        if (noticeListener != null) {
                            // The listener is told only while the popup is hidden, so a notice
                            // that arrives during display is just redrawn in place.
                            if (!isShowing()) {
                                noticeListener.onNewNoticeLoaded(notice);
                            }
                        }
                    }
                });
            } else {
                // 失败
                onRequestFailed(instance, urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, urlStr);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // Failures are only logged, and the popup keeps showing whatever state it already had.
        Log.i("GroupNoticePopupWindow", urlStr);
    }
}
