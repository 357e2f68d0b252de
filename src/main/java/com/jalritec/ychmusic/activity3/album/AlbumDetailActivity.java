/*
 * Shows one album as a header card (cover, author, difficulty, progress, description and purchase
 * state) above a list of its videos, and lets the user buy the whole album. A swipe refresh, first
 * fired from initEvents after a delay, sends a GET whose JSON reply onRequestSuccess turns into an
 * AlbumBean for showAlbum and a MusicBean list for the pager and adapter. Buying runs in a fixed
 * order: payAlbum creates a trade, the trade reply opens a dialog of pay channels, and the chosen
 * channel pays through PFPayer (Alipay or WeChat) or through a second POST (balance). Every
 * network reply arrives in onRequestSuccess or onRequestFailed and is routed by its request tag. A
 * finished payment, including a WeChat success broadcast, closes the dialog and calls initEvents
 * again to reload.
 */
package com.jalritec.ychmusic.activity3.album;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.lessons.PublishLessonsActivity;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.zennerel.appconfig.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Listens to the header's left and right buttons, to PFPayer results, to every RoboSpice request
 * it starts, and to taps on list rows.
 */
public class AlbumDetailActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface,
		OnItemClickListener2 {

	/**
	 * Read from the "id" intent extra, with 0 when the extra is absent; sent with the album, order
	 * and item requests.
	 */
	private int albumId;

	/**
	 * Backs the adapter. After each load its first item is a blank MusicBean that renders as the
	 * video count row, and the real tracks follow it.
	 */
	private PagedList<MusicBean> musicPager;

	private PFHeader header;
	private AlbumBean album;
	/**
	 * Pay hint HTML from the album reply; showAlbum renders it under the buy button when it is
	 * non-empty.
	 */
	private String payTips = "";

	/**
	 * Optional link from the "shareUrl" extra; initEvents opens the share flow with it whenever
	 * initEvents runs.
	 */
	private String shareUrl;
	private PFShare share;

	/**
	 * Overlay with share and edit buttons, toggled by onRightClicked for the album owner and
	 * hidden again by any tap on it.
	 */
	private RelativeLayout editLayout;

	private AutoSwipeRefreshLayout swipeRefreshLayout;

	private AutoLoadMoreRecyclerView recyclerView;

	private RecyclerHeaderFooterAdapter<MusicBean> musicAdapter;

	private View headerView;

	/**
	 * Reads a JSON null as an empty string and any other value as given; writing keeps null as a
	 * JSON null, so only reading changes nulls.
	 */
	public class StringNullAdapter extends TypeAdapter<String> {
		@Override
		public String read(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				// The null token must be consumed before returning, otherwise the reader stays on
				// it and the next read fails.
				reader.nextNull();
				return "";
			}
			// nextString also returns a JSON number in its string form, so numeric values can fill
			// String fields.
			return reader.nextString();
		}

		@Override
		public void write(JsonWriter writer, String value) throws IOException {
			if (value == null) {
				writer.nullValue();
				return;
			}
			writer.value(value);
		}
	}

	/**
	 * 把 JSON 中为 null 的字符串读成空字符串
	 */
	public class NullStringToEmptyAdapterFactory<T> implements TypeAdapterFactory {

		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<T> rawType = (Class<T>) type.getRawType();
			// Returning null tells Gson this factory does not handle the type, so every non-String
			// field keeps Gson's usual adapter.
			if (rawType != String.class) {
				return null;
			}
			return (TypeAdapter<T>) new StringNullAdapter();
		}
	}

	/**
	 * Trade created by the order request; its id is copied into tradeId.
	 */
	private QuestionTradeBean tradeBean;

	/**
	 * Pay channels and hint from the order reply. showPayDialog and PayAdapter both read its
	 * payOptions list, so it must be set before the dialog opens.
	 */
	private PFGoodsBuyActivity.Options payOptions;

	/**
	 * Trade id sent with every payment, either as payBean.id or in the body of the cash request.
	 */
	private String tradeId = "";

	private AlertDialog payDialog;

	/**
	 * Rebuilt on each channel tap so that the payer carries the current tradeId.
	 */
	private PFInsertCoinActivity.Bean payBean = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it stays registered for the
	 * activity's lifetime.
	 */
	private WechatReceiver myReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // 必须调用基类onCreate
		setContentView(R.layout.activity_album_detail);
		myReceiver = new WechatReceiver();
		// Only broadcasts with exactly this action reach WechatReceiver.
		IntentFilter intentFilter = new IntentFilter("wechat_pay_success");
		registerReceiver(myReceiver, intentFilter);

		Intent intent = getIntent();
		albumId = intent.getIntExtra("id", 0);
		shareUrl = intent.getStringExtra("shareUrl");

		// The pager must exist before initViews, because the refresh listener and adapter set up
		// there read it.
		musicPager = new PagedList<MusicBean>();
		// initViews must run before initEvents, which schedules a refresh on the
		// swipeRefreshLayout found in initViews.
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.publish_work_header);
		header.setDefaultTitle("专题", "");
		header.setListener(this);

		recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
		swipeRefreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

		// Two row kinds: a bean with a null title (the placeholder inserted at index 0) renders
		// the section title, and any other bean renders a numbered lesson row with its price.
		musicAdapter = new RecyclerHeaderFooterAdapter<MusicBean>(this, null) {
			@Override
			protected int bindViewType(int position) {
				// While the header shows, adapter positions are one ahead of data indexes: the
				// header is at 0, the placeholder at 1 and the first track at 2. The shifted index
				// picks the bean whose title decides type 0 (title row) or type 1 (track row).
				if (getData().size() > 0) {
					MusicBean bean = getData().get(
							position + (mShowHeader ? -1 : 0));
					return bean.title == null ? 0 : 1;

				}
				return super.bindViewType(position);
			}

			@Override
			public int getItemLayoutId(int viewType) {
				return viewType == 0 ? R.layout.list_item_music_teacher_comment_title
						: R.layout.list_item_album_class;
			}

			@Override
			public void bindData(BaseViewHolder holder, int position,
					MusicBean item) {
				MusicBean data = item;
				if (data.title == null) {
					TextView title = (TextView) holder.getTextView(R.id.title);
					holder.findView(R.id.divide).setVisibility(View.VISIBLE);
					// The count leaves out the placeholder; with three tracks the list holds four
					// beans and shows "视频(3)".
					title.setText("视频(" + (getData().size() - 1) + ")");
				} else {
					TextView index = (TextView) holder.getTextView(R.id.index);
					TextView price = (TextView) holder.getTextView(R.id.price);
					TextView title = (TextView) holder.getTextView(R.id.title);

					// Uses the same header shift as bindViewType and formats to two digits; with
					// the header shown, position 2 gives index 1 and prints "01".
					index.setText(String.format("%02d", position
							+ (mShowHeader ? -1 : 0)));
					// price_rmb must parse as a number. A zero or negative price hides the label,
					// and INVISIBLE keeps the label's space in the row, unlike GONE.
					if (Double.valueOf(data.price_rmb) > 0) {
						price.setVisibility(View.VISIBLE);
						price.setText("￥" + data.price_rmb);
					} else {
						price.setVisibility(View.INVISIBLE);
					}
					title.setText(data.title);
				}
			}
		};

		// The header view becomes the adapter's first row; showAlbum fills it later by looking up
		// its child views.
		headerView = LayoutInflater.from(MusicApplication.getInstance()).inflate(
				R.layout.header_album_detail, null);
		musicAdapter.showHeader(headerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setAutoLayoutManager(linearLayoutManager)
				.setAutoHasFixedSize(true).setAutoAdapter(musicAdapter);

		musicAdapter.setOnItemClickListener(this);
		// A pull clears the pager and requests the album again, and the reply rebuilds the list.
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						musicPager.clearAll();
						requestAlbum();
					}
				});

		// The overlay is sized to fill the base layout below the header. Tapping its background
		// hides it, and each button hides it after acting.
		editLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_album_edit, null);
		Button shareBtn = (Button) editLayout.findViewById(R.id.share);
		Button editBtn = (Button) editLayout.findViewById(R.id.edit);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares only when the album has loaded and its share_link is non-empty.
				if (album != null && album.share_link != null
						&& album.share_link.length() > 0) {
					share.share(album.share_link);
				}
				editLayout.setVisibility(View.GONE);
			}
		});
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(PublishLessonsActivity.newIntentForAlbum(
						AlbumDetailActivity.this, albumId));
				editLayout.setVisibility(View.GONE);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.publish_work_header);
		editLayout.setLayoutParams(lp);
		editLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editLayout.setVisibility(View.GONE);
			}
		});
		((RelativeLayout) findViewById(R.id.base_layout))
				.addView(editLayout);
	}

	@Override
	protected void initEvents() {
		share = new PFShare(this);
		// The delay comes from AppSettings.shortCodeExpire in milliseconds. The payment callbacks
		// call initEvents again, so each of those calls schedules another refresh, creates a new
		// PFShare and, when shareUrl is set, reopens the share flow.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.autoRefresh();
			}
		}, AppSettings.shortCodeExpire.intValue());
		if (shareUrl != null && shareUrl.length() > 0) {
			share.share(shareUrl);
		}
	}

	private void requestAlbum() {
		// GET tagged "freshRequestTag" so that onRequestSuccess routes the reply to the album and
		// video branch.
		String url = PFInterface.albumUrl(albumId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
				74, "freshRequestTag", 0, this));
	}

	/**
	 * The parameter named tag carries the response body, and routing uses instance.getTag(). A
	 * non-zero errorCode or unparseable JSON goes to onRequestFailed.
	 */
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String tag,
			String requestUrl) {
		try {
			JSONObject obj = new JSONObject(tag);
			if (obj.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
					// Registering the factory makes null string fields arrive as "" in both
					// AlbumBean and MusicBean.
					Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory()).create();
					// 专题信息
					if (!obj.isNull("album")) {
						AlbumBean bean = gson.fromJson(obj.optJSONObject("album").toString(),
								new TypeToken<AlbumBean>() {}.getType());
						showAlbum(bean);
					}
					// payTips is stored after showAlbum has already run, so showAlbum shows the
					// hint from the previous reply, which is empty on the first load.
					if (!obj.isNull("payTips")) {
						payTips = obj.optString("payTips");
					}

					// 视频专题信息
					if (!obj.isNull("musics")) {
						ArrayList<MusicBean> arrayList = gson.fromJson(obj.optJSONArray("musics").toString(),
								new TypeToken<List<MusicBean>>() {}.getType());

						// A cached reply fills the list only while the list is empty, so it does
						// not replace items already shown. Its return also skips the refresh reset
						// at the end of this method.
						if (instance.isPreCache()) {
							if (musicPager.isEmpty()) {
								musicPager.items.add(new MusicBean());
								musicPager.items.addAll(arrayList);
								showMusicList(musicPager);
							}
							return;
						}
						// The first page replaces the list and re-inserts the placeholder at index
						// 0; later pages append after the existing tracks.
						if (musicPager.pageIndex == 0) {
							musicPager.items.clear();
							musicPager.items.add(new MusicBean());
							musicPager.items.addAll(arrayList);
						} else {
							musicPager.items.addAll(arrayList);
						}
						showMusicList(musicPager);
						// The pager records a loaded page, passing the reply's "time", only when
						// the page had items.
						if (arrayList.size() > 0) {
							musicPager.onPageLoaded(obj.optLong("time"));
						}
						// A full page (a nonzero multiple of pageSize, for example 20 items when
						// pageSize is 20) does nothing here. A short or empty page, for example 7
						// items, calls finishLoading.
						if (arrayList.size() % musicPager.pageSize == 0
								&& arrayList.size() != 0) {

						} else {
							finishLoading();
						}
					}
				} else if (instance.getTag().equalsIgnoreCase("questionTradeTag")) {//创建交易记录
					// The order reply carries "options" and "albumTrade"; when albumTrade is
					// missing, an error dialog appears instead of the pay dialog.
					Gson gson = new Gson();
					if (!obj.isNull("options")) {
						payOptions = gson.fromJson(obj.optJSONObject("options").toString(),
								new TypeToken<PFGoodsBuyActivity.Options>() {
								}.getType());
					}

					if (obj.optJSONObject("options") != null && !obj.optJSONObject("options").isNull("payTips")) {
						optionsPayTips = obj.optJSONObject("options").optString("payTips");
					}
					if (!obj.isNull("albumTrade")) {

						tradeBean = gson.fromJson(obj.optJSONObject("albumTrade").toString(),
								new TypeToken<QuestionTradeBean>() {
								}.getType());

						// tradeId must be set before showPayDialog so that every channel pays this
						// trade.
						tradeId = tradeBean.id;

						dismissLoadingDialog();
						showPayDialog();
					} else {
						dismissLoadingDialog();
						showAlertDialog("错误", "支付方式获取失败");
					}
				} else if (instance.getTag().equalsIgnoreCase("questionPayTag")) {//支付提问(只有现金支付)
					// Cash payment succeeded: reload the balance, close the pay dialog, then
					// confirm; the confirm button reruns initEvents to reload the album.
					AccountInfoManager.sharedManager().reloadUserProperty();
					dismissLoadingDialog();
					if (payDialog!=null && payDialog.isShowing()){
						payDialog.dismiss();
					}

					showSingleButtonDialog("提示", "购买成功", new CustomDialogInterface() {
						@Override
						public void onClick(View view) {
							initEvents();
						}
					});
				}
			} else {
				onRequestFailed(instance, requestUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instance, requestUrl);
		}
		// Runs after every branch except the cached-reply return, ending the pull indicator.
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String requestUrl) {
		swipeRefreshLayout.setRefreshing(false);
		dismissLoadingDialog();
		if (instance.getTag().equalsIgnoreCase("questionPayTag")) {
			showCustomToast("支付失败");
		}
	}

	/**
	 * Stores the bean as album and fills the header card from it, showing each section only when
	 * its data is present.
	 */
	public void showAlbum(final AlbumBean albumBean) {
		album = albumBean;
		header.setDefaultTitle(albumBean.title, "");

		// The share button appears only when share_link is non-empty; the owner check at the end
		// may replace its text with an icon.
		if (albumBean.share_link != null && albumBean.share_link.length() > 0) {
			header.getmRightBtn().setVisibility(View.VISIBLE);
			header.getmRightBtn().setText("分享");
		}

		InstrumentedDraweeView cover = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
		int targetWidth = (int) getResources().getDimension(R.dimen.photo_banner_size_normal);
		int targetHeight = targetWidth * 9 / 16;
		if (albumBean.cover_url != null) {
			Uri uri = Uri.parse(albumBean.cover_url);
			Set<String> names = uri.getQueryParameterNames();
			// The size suffix is appended only when the URL has at most one query parameter. For
			// example, width 320 adds "&size=320x180", or "?size=320x180" when there is no query.
			if (names.size() <= 1) {
				albumBean.cover_url = albumBean.cover_url + (names.isEmpty() ? "?" : "&")
						+ String.format("size=%dx%d", targetWidth, targetHeight);
			}
			PFFrescoUtils.loadImageFromUrl(albumBean.cover_url, cover);
		} else {
			PFFrescoUtils.loadSizedImage("" + albumBean.cover, cover, this, targetWidth, targetHeight);
		}
		cover.setAspectRatio(1.9f);

		// Shows the author block when user is present; tapping the portrait opens the profile, so
		// user_id must parse as an integer.
		if (albumBean.user != null) {
			headerView.findViewById(R.id.portrait_layout).setVisibility(View.VISIBLE);
			InstrumentedDraweeView portrait = (InstrumentedDraweeView) headerView.findViewById(R.id.user_portrait);
			PFFrescoUtils.loadVectorFromAttachment("" + albumBean.user.portrait, portrait, this);
			TextView name = (TextView) headerView.findViewById(R.id.user_nickname);
			name.setText(albumBean.user.nickname);
			portrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(PersonalInfoActivity.buildIntent(AlbumDetailActivity.this, Integer.valueOf(albumBean.user_id), albumBean.user.nickname));
				}
			});
		} else {
			headerView.findViewById(R.id.portrait_layout).setVisibility(View.GONE);
		}

		TextView difficulty = (TextView) headerView.findViewById(R.id.difficulty);
		TextView joinNum = (TextView) headerView.findViewById(R.id.join_num);
		ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progress_bar);
		if (albumBean.difficulty_tag != null && albumBean.difficulty_tag.length() > 0) {
			headerView.findViewById(R.id.difficulty_layout).setVisibility(View.VISIBLE);
			difficulty.setText("难度: " + albumBean.difficulty_tag);
			joinNum.setText(albumBean.join_num + "人参与学习");
		} else {
			headerView.findViewById(R.id.difficulty_layout).setVisibility(View.GONE);
		}
		// A negative progress hides the bar. Otherwise the fraction is scaled to the ProgressBar
		// default maximum of 100, so 0.45 becomes 45.
		if (albumBean.progress < 0) {
			headerView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		} else {
			headerView.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
			progressBar.setProgress((int) (albumBean.progress * 100));
		}

		TextView des = (TextView) headerView.findViewById(R.id.description);
		if (albumBean.description != null && albumBean.description.length() > 0) {
			des.setText(albumBean.description);
			des.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
		} else {
			des.setVisibility(View.GONE);
			headerView.findViewById(R.id.line2).setVisibility(View.GONE);
		}

		TextView albumTipsText = (TextView) headerView.findViewById(R.id.album_tips);
		// purchased is checked first: a positive count shows the bought-all text and clears the
		// buy listener. Otherwise a price above zero shows the price and calls payAlbum on tap,
		// and a free album hides the buy block. Both purchased and price are numeric strings.
		if (!TextUtils.isEmpty(albumBean.purchased) && Integer.valueOf(albumBean.purchased) > 0) {
			headerView.findViewById(R.id.buy_layout).setVisibility(View.VISIBLE);
			TextView buy = (TextView) headerView.findViewById(R.id.buy_title);
			buy.setText("已购买全部内容");
			albumTipsText.setVisibility(View.GONE);
			((headerView.findViewById(R.id.album_buy_button))).setOnClickListener(null);
		}else if (Double.valueOf(albumBean.price) > 0) {
			headerView.findViewById(R.id.buy_layout).setVisibility(View.VISIBLE);
			TextView buy = (TextView) headerView.findViewById(R.id.buy_title);
			buy.setText(String.format("￥%s 购买全部内容", albumBean.price));
			if (!TextUtils.isEmpty(payTips)) {//加入付款提示
				albumTipsText.setVisibility(View.VISIBLE);
				albumTipsText.setText(Html.fromHtml(payTips));
			} else {
				albumTipsText.setVisibility(View.GONE);
			}
			((headerView.findViewById(R.id.album_buy_button))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					payAlbum();
				}
			});
		} else {
			headerView.findViewById(R.id.buy_layout).setVisibility(View.GONE);
		}

		// For the album owner with album features enabled, the right button becomes an icon that
		// toggles editLayout and the buy block is hidden. onRightClicked tests the same condition,
		// so the two checks must change together.
		if (albumBean.user != null && !TextUtils.isEmpty(albumBean.user.id)
				&& AccountInfoManager.sharedManager().loginUserId() == Integer.valueOf(albumBean.user.id)
				&& AccountInfoManager.sharedManager().albumEnable()) {
			header.getmRightBtn().setText("");
			Drawable drawable = getResources().getDrawable(R.drawable.icon_wo_dian2);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			header.getmRightBtn().setCompoundDrawables(null, null, drawable, null);
			header.getmRightBtn().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			header.getmRightBtn().setPadding((int) getResources().getDimension(R.dimen.dp_2), 0, 0, 0);
			headerView.findViewById(R.id.buy_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Rebinds the whole list and marks the recycler view as loaded; called after every page and
	 * after a cached reply.
	 */
	public void showMusicList(PagedList<MusicBean> musicPager) {
		musicAdapter.setData(musicPager.items);
		musicAdapter.notifyDataSetChanged();
		recyclerView.notifyAllLoaded();
	}

	private void finishLoading() {

	}

	@Override
	public void onItemClick(View view, int position) {
		Log.i("onItemClick", "onItemClick " + position);
		// Position 0 is the header and 1 is the title row, so only positions from 2 up are tracks.
		// Subtracting one skips the header: position 2 maps to items[1], the first track.
		if (position >= 2) {
			MusicApplication.player.stopPlayback();
			MusicBean music = musicPager.items.get(position - 1);
			Intent intent = new Intent(context, CreationRouterActivity.class);
			intent.putExtra("musicId", music.id);
			intent.putExtra("albumId", albumId);
			startActivity(intent);
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
	}

	private void payAlbum() {
		// Without a login this opens the login screen with request code 10 and sends no order.
		if (checkLoggedIn()) {
			showLoadingDialog("请稍后...");

			// The body carries userId and albumId. The "questionTradeTag" reply is handled in
			// onRequestSuccess, which opens the pay dialog.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				jsonObject.put("albumId", albumId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("AlbumDetailActivity", "jsonObject = " + jsonObject.toString());
			String url = PFInterface.albumOrderUrl();
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(),
							"questionTradeTag", this));
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// album must already be set by showAlbum. The owner with album features toggles the
		// overlay, and anyone else shares share_link.
		if (album.user != null && !TextUtils.isEmpty(album.user.id)
				&& AccountInfoManager.sharedManager().loginUserId() == Integer.valueOf(album.user.id)
				&& AccountInfoManager.sharedManager().albumEnable()) {
			editLayout.setVisibility(editLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		} else {
			share.share(album.share_link);
		}
	}

	private boolean checkLoggedIn() {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			Intent intent = new Intent(this, PFPhoneLoginActivity.class);
			startActivityForResult(intent, 10);
			return false;
		}
		return true;
	}

	private void showPayDialog() {
		// Requires payOptions from the order reply. The hint is HTML-unescaped and wrapped in a
		// div before HtmlView loads it.
		payDialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_question_pay, null);
		payDialog.setView(view);
		HtmlView tips = (HtmlView)view.findViewById(R.id.pay_tips);
		if (!TextUtils.isEmpty(payOptions.payTips)) {
			tips.loadHtml("<div>" + StringEscapeUtils.unescapeHtml4(payOptions.payTips) + "</div>");
			tips.setVisibility(View.VISIBLE);
		}else {
			tips.setVisibility(View.GONE);
		}
		PayAdapter payAdapter = new PayAdapter();

		ListView listView = (ListView) view.findViewById(R.id.pay_list);
		listView.setAdapter(payAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the payOptions list directly, in the same order as the
				// PayAdapter rows.
				PFGoodsBuyActivity.PayOptions payOptions = AlbumDetailActivity.this.payOptions.payOptions.get(position);

				Log.i("AlbumDetailActivity", "onItemClick -> " + position + " " + payOptions.title);

				payBean = new PFInsertCoinActivity.Bean();
				payBean.id = tradeId;

				// pay_channel picks the path. "alipay" and "wxpay" hand payBean and the channel
				// URL to PFPayer, whose results come back to onPaySeccuss or onPayFailed.
				// "CASH_RMB" pays from the balance, and any other value does nothing.
				if (payOptions.pay_channel.equals("alipay")) {
					String url = PFInterface.albumPayAlipayUrl();
					PFPayer alipayer = new PFPayer.PFPayerTradeAlipay(AlbumDetailActivity.this, payBean, url);
					alipayer.setListener(AlbumDetailActivity.this);
					alipayer.startPay();
				} else if (payOptions.pay_channel.equals("wxpay")) {
					String url = PFInterface.albumPayWechatUrl();
					PFPayer wechatpayer = new PFPayer.PFPayerTradeWeichat(AlbumDetailActivity.this, payBean, url);
					wechatpayer.setListener(AlbumDetailActivity.this);
					wechatpayer.startPay();
				} else if (payOptions.pay_channel.equals("CASH_RMB")) {
					payWithCash();
				}
			}
		});

		payDialog.show();

		CommonUtils2.fitListViewHeight(listView);
	}

	/**
	 * 使用余额支付
	 */
	public void payWithCash() {
		// Posts tradeId tagged "questionPayTag"; the result is handled in onRequestSuccess or
		// onRequestFailed.
		showLoadingDialog("提交中,请稍后...");
		try {
			String url = PFInterface.albumPayUrl();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", tradeId);

			putNetworkTask (RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "questionPayTag", this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPayFailed(PFPayer payer, Error error) {
		// Shows the error's message, or a fixed failure text when no error is given.
		showAlertDialog("支付结果", (error != null
				? error.getMessage() : "失败！"));
	}

	@Override
	public void onPaySeccuss(PFPayer payer) {
		// Same closing steps as a cash success: reload the account, dismiss the pay dialog,
		// confirm, then run initEvents when the button is tapped.
		AccountInfoManager.sharedManager().reloadUserProperty();
		if (payDialog!=null && payDialog.isShowing()){
			payDialog.dismiss();
		}
		showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
			@Override
			public void onClick(View view) {
				initEvents();
			}
		});
	}

	class WechatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("AlbumDetailActivity", "onActivityResult onReceive");
			// WeChat completion closes the pay dialog and reloads at once, without the
			// confirmation dialog used by the other channels.
			if (payDialog != null && payDialog.isShowing()) {
				payDialog.dismiss();
			}
			initEvents();
		}
	}

	private String optionsPayTips = "";

	/**
	 * Rows mirror payOptions.payOptions; the dialog's click listener reads options by position,
	 * not through getItem.
	 */
	class PayAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public PayAdapter() {
			mInflater = LayoutInflater.from(AlbumDetailActivity.this);
		}

		@Override
		public int getCount() {
			return payOptions.payOptions.size();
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
			// Recycled rows keep their old contents, so every field below is set again on each
			// call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_question_pay,
						null);
			}
			InstrumentedDraweeView icon = (InstrumentedDraweeView) convertView
					.findViewById(R.id.pay_icon);
			TextView title = (TextView) convertView.findViewById(R.id.pay_name);

			PFGoodsBuyActivity.PayOptions payOptions = AlbumDetailActivity.this.payOptions.payOptions.get(position);
			int size = (int) getResources().getDimension(R.dimen.dp_20);
			// The icon is an attachment id string parsed to an int and fetched as a 20dp square.
			// setOldController lets Fresco reuse the recycled row's controller.
			Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(payOptions.icon),
					new PFInterface.Size(size, size)));
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
			icon.setController(Fresco.newDraweeControllerBuilder()
					.setImageRequest(request).setOldController(icon.getController())
					.setControllerListener(icon.getListener())
					.setAutoPlayAnimations(true).build());
			title.setText(payOptions.title);
			// A balance row with an empty title shows the current RMB balance instead.
			if (payOptions.pay_channel.equals("CASH_RMB")) {
				if (payOptions.title.length() <= 0) {
					title.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
				}
			}
			return convertView;
		}
	}
}
