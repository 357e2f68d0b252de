/*
 * Shares a web page to WeChat chat, WeChat Moments or Weibo, using content read from the page
 * itself. Each share call starts an HtmlTask that fetches the url with Jsoup, reads the page's
 * share meta tags, lets a caller-supplied title, description and image override them, and loads
 * the share image. When the task is done it either opens a picker dialog or shares straight to the
 * requested target. The newest task is kept in htmlTask and acts as a cache: a later request for
 * the same url reuses its fields if that load succeeded. A loading dialog is shown on the UI
 * thread before each fetch and dismissed when the task ends.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.auth.AppUtils;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.FragmentDialogView;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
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

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PFShare {

	/**
	 * Type_Null means no target was chosen, so a finished load opens the picker dialog instead of
	 * sharing.
	 */
	public enum ShareType {
		Type_Null, TYPE_WeChat_TALK, Type_WeChat_TIMELINE, Type_WeiBo
	}

	protected Activity activity;
	private IWeiboShareAPI weiboApi;
	/**
	 * Host for the loading dialogs, toasts, alerts and the picker; the constructor sets it to the
	 * same activity.
	 */
	protected FragmentDialogView dialogHost;
	private IWXAPI wxApi;
	/**
	 * Latest page load. Its fields hold the share content that the picker and shareByType read.
	 */
	private HtmlTask htmlTask;
	/**
	 * Title passed to the picker dialog; share() clears it and shareWithContent() sets it.
	 */
	private String dialogTitle = null;

	public PFShare(BaseActivity activity) {
		this.activity = activity;
		this.dialogHost = activity;
	}

	public void share(String url) {
		// Shares without a preset image, so the image can then come only from the page's meta
		// tags.
		share(url, null);
	}

	public void share(final String url, Bitmap bitmap) {
		try {
			// A load of the same url that is still running shows the dialog itself when done.
			if (htmlTask != null && htmlTask.getStatus() != AsyncTask.Status.FINISHED
					&& TextUtils.equals(htmlTask.url, url)) {
				return;
			}
			this.dialogTitle = null;
			// get() is only called once the previous load has finished, so it does not block.
			// Reuse happens only when that load succeeded for the same url.
			if (htmlTask != null && htmlTask.getStatus() == AsyncTask.Status.FINISHED
					&& htmlTask.get() && TextUtils.equals(htmlTask.url, url)) {
				showShareDialog();
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialogHost.showLoadingDialog("加载中");
					}
				});
				// The url is set before execution so that a repeated call while this task is still
				// running is caught by the check above.
				htmlTask = new HtmlTask(bitmap);
				htmlTask.url = url;
				htmlTask.executeOnExecutor(MusicApplication.threadPool, url);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载网页并以指定内容分享
	 * 
	 * @param url
	 *            所需分享的网页地址
	 * @param bitmap
	 *            所需分享的bitmap
	 * @param dialogTitle
	 *            所需分享的dialog标题
	 * @param title
	 *            所需分享的标题
	 * @param description
	 *            所需分享的描述
	 * @param imgUrl
	 *            所需分享的imgUrl
	 */
	public void shareWithContent(final String url, Bitmap bitmap,
			String dialogTitle, String title, String description, String imgUrl) {
		try {
			// A load of the same url that is still running shows the dialog itself when done.
			if (htmlTask != null && htmlTask.getStatus() != AsyncTask.Status.FINISHED
					&& TextUtils.equals(htmlTask.url, url)) {
				return;
			}
			// Reuse also needs the caller's title, description and image url to match the finished
			// task, because those values were merged into its share fields.
			if (htmlTask != null && htmlTask.getStatus() == AsyncTask.Status.FINISHED
					&& htmlTask.get() && TextUtils.equals(htmlTask.url, url)
					&& TextUtils.equals(htmlTask.shareTitle, title)
					&& TextUtils.equals(htmlTask.shareDescription, description)
					&& TextUtils.equals(htmlTask.shareImgUrl, imgUrl)) {
				this.dialogTitle = dialogTitle;
				showShareDialog();
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialogHost.showLoadingDialog("加载中");
					}
				});
				this.dialogTitle = dialogTitle;
				htmlTask = new HtmlTask(bitmap, dialogTitle, title, description,
						imgUrl);
				htmlTask.url = url;
				htmlTask.executeOnExecutor(MusicApplication.threadPool, url);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public void shareByType(String url, ShareType type) {

		try {
			// Reuses an earlier successful load of the same url. The url is fetched when
			// nothing was loaded, the last load failed or it was for another url.
			if (htmlTask != null && htmlTask.get()
					&& TextUtils.equals(htmlTask.url, url)) {// 之前加载成功过，无需重新执行异步任务
				switch (type) {
				case Type_WeChat_TIMELINE:
					shareToWeChat(true, htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				case TYPE_WeChat_TALK:
					shareToWeChat(false, htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				case Type_WeiBo:
					shareToWeibo(htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				default:
					break;
				}
			} else {// 无分享过，需重新执行异步任务
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialogHost.showLoadingDialog("加载中");
					}
				});
				// This task's url field is filled in by doInBackground from its parameter, so a
				// later call can match it once the load has run.
				htmlTask = new HtmlTask(type);
				htmlTask.executeOnExecutor(MusicApplication.threadPool, url);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one page in the background and holds the resulting share url, title, description and
	 * image for later shares.
	 */
	class HtmlTask extends AsyncTask<String, Integer, Boolean> {
		public String urlString;
		public Document doc;
		/**
		 * Decides what onPostExecute does after a successful load: share to one target, or show
		 * the picker.
		 */
		public ShareType type = ShareType.Type_Null;
		public String app_share_img_link;
		public String app_share_description;
		public String app_share_title;
		public String description;
		public Bitmap bitmap;

		public String url;
		// 标题下方的提示文字
		public String shareTipTitle = "";
		// 分享的标题
		public String shareTitle = "";
		// 分享的描述
		public String shareDescription = "";
		// 分享的图片信息
		public String shareImgUrl = "";
		// true when bitmap was loaded by this task rather than passed in
		private boolean ownsBitmap = false;

		public HtmlTask() {
		}

		public HtmlTask(Bitmap bitmap) {
			type = ShareType.Type_Null;
			this.bitmap = bitmap;
		}

		public HtmlTask(Bitmap bitmap, String shareTipTitle, String shareTitle,
				String shareDescription, String shareImgUrl) {
			type = ShareType.Type_Null;
			this.bitmap = bitmap;
			this.shareTitle = shareTitle;
			this.shareDescription = shareDescription;
			this.shareImgUrl = shareImgUrl;
			this.shareTipTitle = shareTipTitle;
		}

		public HtmlTask(ShareType type) {
			super();
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				url = params[0];
				// The request sends the API version, the app id, a token signed from the url, the
				// logged-in user's id and token, and the app's user agent. It times out after 5000
				// ms, and ignoreContentType lets non-HTML responses through.
				doc = Jsoup
						.connect(params[0])
						.timeout(5000)
						.ignoreContentType(true)
						.header("X-MEET-API-VERSION", "1.0")
						.header("X-MEET-APP-ID", "3")
						.header("X-MEET-API-TOKEN", AppUtils.signRequest(url))
						.header(
								"X-MEET-USER-ID",
								""
										+ AccountInfoManager.sharedManager()
												.loginUserId())
						.header(
								"X-MEET-USER-TOKEN",
								AccountInfoManager.sharedManager()
										.loginUserToken())
						.header("User-Agent", AppUtils.getUserAgent()).get();
				Element document = Jsoup.parse(doc.toString()).head();
				Elements titles = document.getElementsByTag("title");
				String title = titles.text();
				Elements elements = document.getElementsByTag("meta");
				if (!TextUtils.isEmpty(shareTitle)) {
					title = shareTitle;
				}
				// The location Jsoup records for the fetched document becomes the url that is
				// shared.
				urlString = doc.location();
				Log.i("HTML", "urlString = " + urlString);
				// When a meta name appears more than once, the last matching tag wins, because
				// each match overwrites the field.
				for (Element element : elements) {
					if (element.attr("name").equals("description")) {
						description = element.attr("content");
						Log.i("HTML", description);
					}
					if (element.attr("name").equals("app-share-title")) {
						app_share_title = element.attr("content");
						Log.i("HTML", app_share_title);
					}
					if (element.attr("name").equals("app-share-description")) {
						app_share_description = element.attr("content");
						Log.i("HTML", app_share_description);
					}
					if (element.attr("name").equals("app-share-img-link")) {
						app_share_img_link = element.attr("content");
						Log.i("HTML", app_share_img_link);
					}
				}

				// 如果分享的信息有图片，作为最优先，作为分享的图片
				if (!TextUtils.isEmpty(shareImgUrl)
						&& !shareImgUrl.equalsIgnoreCase("null")) {
					app_share_img_link = shareImgUrl;
				}

				if (!TextUtils.isEmpty(app_share_img_link)
						&& !app_share_img_link.equalsIgnoreCase("null")) {
					// The image is loaded synchronously on this worker thread in RGB_565 and
					// replaces any bitmap passed to the constructor.
					ImageLoader imageLoader = ImageLoader.getInstance();
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.pic_load_hd)
							.showImageOnFail(R.drawable.ic_delete)
							.resetViewBeforeLoading().cacheOnDisc()
							.imageScaleType(ImageScaleType.EXACTLY)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					bitmap = imageLoader.loadImageSync(app_share_img_link,
							options);
					ownsBitmap = true;
				}

				// 如果分享的信息有标题或描述，作为最优先，作为分享的标题
				if (!TextUtils.isEmpty(shareTitle)
						&& !shareTitle.equalsIgnoreCase("null")) {
					app_share_title = shareTitle;
				}
				if (!TextUtils.isEmpty(shareDescription)
						&& !shareDescription.equalsIgnoreCase("null")) {
					app_share_description = shareDescription;
				}

				// Only an IOException from the fetch yields false; onPostExecute then shows a
				// retry toast.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Type_Null and any other value both open the picker.
				switch (type) {
				case Type_WeChat_TIMELINE:
					shareToWeChat(true, urlString, app_share_description,
							app_share_title, bitmap);
					break;
				case TYPE_WeChat_TALK:
					shareToWeChat(false, urlString, app_share_description,
							app_share_title, bitmap);
					break;
				case Type_WeiBo:
					shareToWeibo(urlString, app_share_description,
							app_share_title, bitmap);
					break;
				case Type_Null:
					showShareDialog();
					break;
				default:
					showShareDialog();
					break;
				}
			} else {
				dialogHost.showCustomToast("加载失败，请重试");
			}
			// The loading dialog is dismissed after success and after failure alike.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					dialogHost.dismissLoadingDialog();
				}
			});
		}

		protected void finalize() throws Throwable {
			// Only a bitmap loaded by this task is recycled; a bitmap passed in by the caller is
			// left alone.
			if (bitmap != null && ownsBitmap) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
			super.finalize();
		};
	}

	private void showShareDialog() {
		// The icon and title arrays line up by index with the click positions below: 0 is chat, 1
		// is Moments, 2 is Weibo.
		final int[] icons = { R.drawable.icon_weixin_hd,
				R.drawable.icon_pyquan_hd, R.drawable.icon_weibo_hd };
		final String[] titles = { "微信聊天", "朋友圈", "新浪微博" };
		final OnItemClickListener itemClickListenler = new OnItemClickListener() {
			public void onItemClick(DialogPlus dialog, Object item, View view,
					int position) {
				// Reads htmlTask at click time, so it uses whichever task is current when the item
				// is tapped.
				switch (position) {
				case 0:
					shareToWeChat(false, htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				case 1:
					shareToWeChat(true, htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				case 2:
					shareToWeibo(htmlTask.urlString,
							htmlTask.app_share_description,
							htmlTask.app_share_title, htmlTask.bitmap);
					break;
				}
				dialog.dismiss();
			}
		};

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread like the loading dialog. dialogTitle is null when the
				// load came from share().
				dialogHost.showDialogWithTitle(icons, titles, 2,
						android.view.Gravity.BOTTOM, true, false,
						itemClickListenler, dialogTitle);
			}
		});
	}

	/**
	 * Builds the transaction string sent with a share. It is a JSON object whose "time" is head
	 * followed by the current milliseconds, plus "object" only when text is non-empty. For
	 * example, head "webpage" at 1700 ms with no text gives {"time":"webpage1700"}.
	 */
	protected String buildShareJson(String head, String text) {
		String transaction = (head == null) ? String.valueOf(System
				.currentTimeMillis()) : head + System.currentTimeMillis();
		JSONObject json = new JSONObject();
		try {
			json.put("time", transaction);
			if (!TextUtils.isEmpty(text)) {
				json.put("object", text);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public IWeiboShareAPI getWeiboApi() {
		return weiboApi;
	}

	public void setWeiboApi(IWeiboShareAPI weiboApi) {
		this.weiboApi = weiboApi;
	}

	public void shareToWeChat(boolean timeline, String url, String description,
			String title, Bitmap thumb) {
		// The WeChat API object is created and registered once, on first use, and then reused.
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(activity, null);
			// 将该app注册到微信
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		// description超过1024个字符时截取
		String truncatedDescription = description;
		if (!TextUtils.isEmpty(description)) {
			// A description longer than 1024 characters keeps only its first 1024: a
			// 1500-character description loses its last 476.
			if (description.length() > 512 * 2) {
				truncatedDescription = description.substring(0, 512 * 2);
			}
		}
		// Moments shares get an empty description; only chat shares carry it.
		msg.description = timeline ? "" : truncatedDescription;
		if (thumb != null) {
			msg.setThumbImage(thumb);
		} else {
			// Without a thumbnail, the app icon is used.
			msg.setThumbImage(BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.icon));
		}
		WXWebpageObject obj = new WXWebpageObject();
		obj.webpageUrl = url;
		msg.mediaObject = obj;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildShareJson("webpage", null);
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	public void shareToWeibo(String url, String description, String title,
			Bitmap bitmap) {
		if (weiboApi == null) {
			weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
		}
		// Without the Weibo app installed, the user is offered its app-store page instead of the
		// share being sent.
		if (!weiboApi.isWeiboAppInstalled()) {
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
			weiboApi.registerApp();
			ImageObject img = new ImageObject();
			if (bitmap != null) {
				img.setImageObject(bitmap);
			} else {
				img.setThumbImage(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.icon));
			}
			WeiboMultiMessage multiMessage = new WeiboMultiMessage();
			TextObject textObject = new TextObject();
			// Title and url are joined without a separator.
			textObject.text = title + url;
			// 如果文本过长，保留末尾1024个字符
			if (!TextUtils.isEmpty(textObject.text)) {
				// Keeping the end preserves the url: a 1100-character text drops its first 76
				// characters.
				if (textObject.text.length() > 1024) {
					textObject.text = textObject.text.substring(
							textObject.text.length() - 1024,
							textObject.text.length());
				}
			}
			multiMessage.textObject = textObject;
			// The image part is sent only when a bitmap was supplied.
			if (bitmap != null) {
				multiMessage.imageObject = img;
			}
			SendMultiMessageToWeiboRequest weiboMessage = new SendMultiMessageToWeiboRequest();
			weiboMessage.multiMessage = multiMessage;
			// The current milliseconds serve as the request's transaction id.
			weiboMessage.transaction = String.valueOf(System
					.currentTimeMillis());
			weiboApi.sendRequest(activity, weiboMessage);
		}
	}

}
