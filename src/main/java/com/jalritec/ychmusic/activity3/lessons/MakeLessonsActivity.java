/*
 * Lets the user pick up to albumConfig.musicMax works from a paged grid to build or edit a lesson
 * album, then passes the selection to OrderLessonsActivity. Selection lives in the static lists
 * selectedMusics and pendingMusics: bindData moves each preselected work from pendingMusics into
 * selectedMusics as its row is bound, and the checkboxes add to and remove from selectedMusics.
 * requestMusics fetches a page, onRequestSuccess merges it into pager and updates the shared album
 * config and count label, and showMusics pushes the items to the adapter and ends the refresh or
 * load-more state. An upload receiver registered in initEvents and unregistered in onDestroy
 * triggers a full refresh when an upload completes.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumConfigBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.lesson.LessonPageBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.yixia.camera.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		RoboSpiceInterface, OnItemClickListener2  {
	private PFHeader header;
	private AutoSwipeRefreshLayout refreshLayout;
	private AutoLoadMoreRecyclerView recyclerView;
	private PagedList<MusicBean> pager = new PagedList<MusicBean>();
	private RecyclerHeaderFooterAdapter<MusicBean> adapter;
	private LessonPageBean lessonPage;

	/**
	 * Static, so the lists outlive this activity and are shared with any other instance; a
	 * pull-to-refresh clears selectedMusics but leaves pendingMusics.
	 */
	public static ArrayList<MusicBean> selectedMusics = new ArrayList<MusicBean>();
	public static ArrayList<MusicBean> pendingMusics = new ArrayList<MusicBean>();
	/**
	 * Only assigned for the non-edit flow, and cleared again in onDestroy under the same
	 * condition.
	 */
	public static MakeLessonsActivity instance=null;
	private int albumId = 0;
	private boolean isEdit = false;
	private UploadReciever uploadReceiver;

	/**
	 * Each completed upload calls autoRefresh, which reloads the list from its first page.
	 */
	private class UploadReciever extends UploadServiceBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
		}

		@Override
		public void onCompleted(String uploadID, int serverResponseCode, String serverResponseMessage) {
			super.onCompleted(uploadID, serverResponseCode, serverResponseMessage);
			refreshLayout.autoRefresh();
		}
	}

	/**
	 * @param albumId
	 *            作品 id
	 * @param isEdit
	 *            是否为编辑模式
	 */
	public static Intent createIntent(Context ctx, int albumId, boolean isEdit) {
		Intent intent = new Intent(ctx, MakeLessonsActivity.class);
		intent.putExtra("albumId", albumId);
		intent.putExtra("isEdit", isEdit);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Falls back to -1 when the extra is missing, which onRightClicked treats like a new album
		// and does not finish.
		albumId = intent.getIntExtra("albumId", -1);
		isEdit = intent.getBooleanExtra("isEdit", false);
		setContentView(R.layout.activity_make_lessons);
		if (!isEdit)
			instance = this;
		initViews();
		initEvents();
	}

	@Override
	public void onDestroy() {
		if (!isEdit)
			instance = null;
		unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.layout_header);
		header.setListener(this);
		header.setDefaultTitle("制作课程", "");
		header.getmLeftBtn().setVisibility(View.VISIBLE);
		if (!isEdit) {
			header.getmLeftBtn().setText("取消");
			header.getmLeftBtn().setCompoundDrawables(null, null, null, null);
		}

		header.getmRightBtn().setVisibility(View.VISIBLE);
		setupRecycler();

		// The label shows count/max, e.g. 3 of 10 gives "(3/10)"; it overwrites the
		// pendingMusics-based text that setupRecycler set just before.
		header.getmRightBtn().setText(
				String.format("下一步(%d/%d)", selectedMusics.size(), MainActivity.albumConfig.musicMax));
		if (isEdit)
			header.getmRightBtn().setText(
					String.format("确定(%d/%d)", selectedMusics.size(), MainActivity.albumConfig.musicMax));
	}

	@Override
	protected void initEvents() {
		uploadReceiver = new UploadReciever();
		// The receiver is registered before the first refresh so completions during that load are
		// seen.
		uploadReceiver.register(this);
		refreshLayout.autoRefresh();
	}

	private void setupRecycler() {
		header.getmRightBtn().setText(
				String.format("下一步(%d/%d)", pendingMusics.size(), MainActivity.albumConfig.musicMax));
		if (isEdit)
			header.getmRightBtn().setText(
					String.format("确定(%d/%d)", pendingMusics.size(), MainActivity.albumConfig.musicMax));

		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
		recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
		// 120 spans with items of 60 gives two works per row; the header and footer use
		// gridLayoutManager.getSpanCount() instead.
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 120);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header at position 0 and the footer in the last slot span all 120 columns,
				// and every other cell takes 60.
				return (adapter.isShowHeader() && position == 0) ? gridLayoutManager.getSpanCount()
						: (adapter.isShowFooter() && (position == adapter.getItemCount() - 1) ? gridLayoutManager.getSpanCount()
								: 60);
			}
		});

		adapter = new RecyclerHeaderFooterAdapter<MusicBean>(this, null, true, gridLayoutManager) {

			@Override
			public int getItemLayoutId(int viewType) {
				return R.layout.list_item_lesson_music;
			}

			@Override
			public void bindData(final BaseViewHolder holder, int position, final MusicBean music) {
				InstrumentedDraweeView photoView = (InstrumentedDraweeView) holder.findView(R.id.photo_wall_item_photo);
				final CheckBox checkBox = (CheckBox) holder.findView(R.id.photo_wall_item_cb);
				ImageView iconImage = holder.getImageView(R.id.icon);
				// The cover comes from img_url, else a vector attachment keyed by a positive img,
				// else the image is cleared for the recycled view.
				if (music.img_url != null)
					PFFrescoUtils.loadImageFromUrl(music.img_url, photoView);
				else if (music.img > 0)
					PFFrescoUtils.loadVectorFromAttachment(String.valueOf(music.img), photoView, context);
				else
					photoView.setController(null);
				// 恢复预选的作品
				checkBox.setOnCheckedChangeListener(null);
				// The old listener is detached above so that checking a recycled row does not
				// change selection through the previous row's listener; each matching pending work
				// is moved into selectedMusics once and removed from pendingMusics, so later binds
				// do not add it again.
				for (int i = 0; i < pendingMusics.size(); i++)
					if (pendingMusics.get(i).id == music.id) {
						checkBox.setChecked(true);
						selectedMusics.add(music);
						pendingMusics.remove(i);
						break;
					}

				photoView.setTag(music);
				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the cover toggles the checkbox, which then runs the selection
						// listener below.
						if (checkBox.isChecked())
							checkBox.setChecked(false);
						else
							checkBox.setChecked(true);
					}
				});
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking removes the work; checking adds it only when it is not
						// already selected and the count is below musicMax, e.g. with a max of 10
						// and 10 selected the toast is shown instead.
						if (!isChecked) {
							// 反选
							if (selectedMusics.contains(music))
								selectedMusics.remove(music);
						} else {
							// 正选
							if (!selectedMusics.contains(music)) {
								// 检查是否超过选取上限
								if (selectedMusics.size() < MainActivity.albumConfig.musicMax)
									selectedMusics.add(music);
								else
									showCustomToast("不能再添加啦");
							}
						}
						header.getmRightBtn().setText(
								String.format("下一步(%d/%d)", selectedMusics.size(), MainActivity.albumConfig.musicMax));
						if (isEdit)
							header.getmRightBtn().setText(
									String.format("确定(%d/%d)", selectedMusics.size(), MainActivity.albumConfig.musicMax));

					}
				});
				// Runs after the listener is attached, but contains() stops an already-selected
				// work from being added a second time.
				if (selectedMusics.contains(music))
					checkBox.setChecked(true);
				else
					checkBox.setChecked(false);

				// A work with video gets the video icon even if it also has audio.
				if (music.video > 0)
					iconImage.setImageResource(R.drawable.icon_shouye_shipin_1);
				else if (music.audio > 0)
					iconImage.setImageResource(R.drawable.icon_shouye_yinpin_1);
			}
		};
		adapter.setOnItemClickListener(this);
		recyclerView.setAutoLayoutManager(gridLayoutManager).setAutoAdapter(adapter);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Clearing pager and lessonPage makes requestMusics build the first-page URL from
				// the pager again.
				pager.clearAll();
				selectedMusics.clear();
				lessonPage = null;
				requestMusics(albumId);
			}
		});
		recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				// Shows the footer while the next page loads; showMusics hides it when nothing
				// more comes back.
				adapter.showFooter();
				requestMusics(albumId);
			}
		});
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
        Log.i("onRightClicked", "" + selectedMusics.size());
		// An empty selection only shows a toast and keeps the screen open.
		if (selectedMusics.size() <= 0)
			showCustomToast("请选择课程");
		else {
			// In edit mode the selection is written straight into OrderLessonsActivity's static
			// list instead of starting a new screen.
			if (isEdit) {
				OrderLessonsActivity.musicList.clear();
				OrderLessonsActivity.musicList.addAll(selectedMusics);
			} else
				startActivity(OrderLessonsActivity.newIntent(this, selectedMusics, albumId, isEdit));
			// Closes after an edit or for an existing album, e.g. a new album with albumId -1
			// outside edit mode stays open underneath the ordering screen.
			if (albumId > 0 || isEdit)
				finish();
		}
	}

	private void requestMusics(int albumId) {
		// The page number is the pager's index plus one; a non-empty URL sent by the server in the
		// last page object takes precedence.
		String url = PFInterface.albumEditMusicsUrl(pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime, albumId);
		if (this.lessonPage != null)
			if (this.lessonPage.url != null && lessonPage.url.length() > 0) {
				url = lessonPage.url;
			}
		// The "freshRequestTag" tag is the one onRequestSuccess checks before handling the
		// response.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, "freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance requestInstance, String result, String urlStr) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Responses with a non-zero errorCode are ignored; malformed JSON is logged and ends loading.
			if (jsonObject.getInt("errorCode") == 0)
				if (requestInstance.getTag().equals("freshRequestTag")) {
					if (!jsonObject.isNull("conf")) {
						Gson gson = new Gson();
						AlbumConfigBean config = gson.fromJson(jsonObject.optJSONObject("conf")
								.toString(), new TypeToken<AlbumConfigBean>() {
						}.getType());
						// The new config replaces the shared one, and musicMax from it drives the
						// selection cap and header labels.
						MainActivity.albumConfig = config;
						header.getmRightBtn().setText(
								String.format("下一步(%d/%d)", selectedMusics.size(), MainActivity.albumConfig.musicMax));
						if (isEdit)
							header.getmRightBtn().setText(
									String.format("确定(%d/%d)", pendingMusics.size(), MainActivity.albumConfig.musicMax));
					}
					if (!jsonObject.isNull("page")) {
						Gson gson = new Gson();
						LessonPageBean lessonPage = gson.fromJson(jsonObject.optJSONObject("page")
								.toString(), new TypeToken<LessonPageBean>() {
						}.getType());
						this.lessonPage = lessonPage;
						TextView lesson_num = (TextView) findViewById(R.id.music_num);
						// Shows the total count sent by the server rather than the number of
						// loaded items.
						lesson_num.setText(String.format("共%s个作品", lessonPage.count));
					}
					if (!jsonObject.isNull("musics")) {
						Gson gson = new Gson();
						ArrayList<MusicBean> musicList = gson.fromJson(jsonObject.optJSONArray("musics")
								.toString(), new TypeToken<List<MusicBean>>() {
						}.getType());
						// The first page replaces the items while later pages are appended; the
						// pager only advances when the page had items, using the server's "time"
						// value.
						if (pager.pageIndex == 0)
							pager.items = musicList;
						else
							pager.items.addAll(musicList);
						if (musicList.size() > 0)
							pager.onPageLoaded(jsonObject.optLong("time"));
						showMusics(pager.items);
					} else
						showMusics(null);
				}

		} catch (JSONException e) {
			e.printStackTrace();
			showMusics(null);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance requestInstance, String urlStr) {
		showCustomToast("作品读取失败,请检查网络...");
		showMusics(null);
	}

	private void showMusics(ArrayList<MusicBean> musicList) {
		// A null list marks failure or the end of the data: the spinner stops, the footer is
		// hidden and the recycler is told that everything is loaded.
		if (musicList == null) {
			if (refreshLayout.isRefreshing())
				refreshLayout.setRefreshing(false);
			if (adapter.isShowFooter())
				adapter.hideFooter();
			recyclerView.notifyAllLoaded();
		} else {
			adapter.setData(musicList);
			adapter.notifyDataSetChanged();
			recyclerView.notifyMoreLoaded();
			if (refreshLayout.isRefreshing())
				refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// Converts an adapter position to an item index, e.g. with the header shown, position 3
		// becomes item 2.
		position -= (adapter.isShowHeader() ? 1 : 0);
		MusicBean music = pager.items.get(position);
	}

	@Override
	public void onItemLongClick(View view, int position) {

	}

	public void recordVideo(View view) {
        // Opens the recorder screen for recording a new video.
        startActivity(MediaRecorderActivity.class);
    }
}
