/*
 * A PFShare variant for task shares that tags each WeChat request with a task id and step, and
 * shares to Weibo without the base class's fallbacks. Both share methods build a fresh SDK API
 * object on every call instead of caching one. The listener field is read by
 * TaskShareRequestListener, which reports a request's outcome to it.
 */
package com.jalritec.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalritec.menu.OnEnsureListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTaskShare extends PFShare {
	/**
	 * Package-private so that TaskShareRequestListener can call it.
	 */
	TaskShareListener listener;

	private int taskId;
	private int taskStep;

	public int getTaskStep() {
		return taskStep;
	}

	/**
	 * Passes null to PFShare, so activity and dialogHost start out null.
	 */
	protected PFTaskShare() {
		super(null);
	}

	public interface TaskShareListener {

		public void OnSeccess();

		public void Onfailed();
	}

	@Override
	public void shareToWeChat(boolean timeline, String url, String description,
			String title, Bitmap thumb) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
		// 将该app注册到微信
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		WXMediaMessage msg = new WXMediaMessage();
		// Moments shows only a title, so there the description becomes the title and the
		// description field is empty.
		msg.title = timeline ? description : title;
		msg.description = timeline ? "" : description;
		// Unlike the base class, no icon is used when thumb is null.
		if (thumb != null) {
			msg.setThumbImage(thumb);
		}
		WXWebpageObject obj = new WXWebpageObject();
		obj.webpageUrl = url;
		msg.mediaObject = obj;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		JSONObject json = new JSONObject();
		try {
			json.put("taskId", getTaskId());
			json.put("taskStep", getTaskStep());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The task JSON is stored as a string under "object", for example
		// {"time":"webpage1700","object":"{\"taskId\":0,\"taskStep\":0}"}.
		req.transaction = buildShareJson("webpage", json.toString());
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	public IWeiboShareAPI weiboApi2;

	@Override
	public void shareToWeibo(String url, String description, String title,
			Bitmap bitmap) {
		// A new Weibo API object is created on every call and kept in weiboApi2, leaving the base
		// class's weiboApi untouched.
		this.weiboApi2 = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
		if (!weiboApi2.isWeiboAppInstalled()) {
			dialogHost.showAlertDialog("提示",
					"在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
						public void ensure(boolean isEnsure) {
							if (isEnsure) {
								Uri uri = Uri
										.parse("market://details?id=com.sina.weibo");
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(Intent.createChooser(it,
										"安装应用"));
							}
						}
					});
		} else {
			weiboApi2.registerApp();
			ImageObject img = new ImageObject();
			if (bitmap != null) {
				img.setImageObject(bitmap);
			}
			WeiboMultiMessage multiMessage = new WeiboMultiMessage();
			TextObject textObject = new TextObject();
			// Unlike the base class, the text is the description plus the url, with no length cut.
			textObject.text = description + url;
			multiMessage.textObject = textObject;
			// The image object is attached even when no bitmap was set on it.
			multiMessage.imageObject = img;
			SendMultiMessageToWeiboRequest weiboMessage = new SendMultiMessageToWeiboRequest();
			weiboMessage.multiMessage = multiMessage;
			weiboMessage.transaction = String.valueOf(System
					.currentTimeMillis());
			weiboApi2.sendRequest(activity, weiboMessage);
		}
	}

	public int getTaskId() {
		return taskId;
	}

}
