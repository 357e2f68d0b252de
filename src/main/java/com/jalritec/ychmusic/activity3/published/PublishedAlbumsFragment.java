/*
 * Lists one user's published albums in an auto-loading vertical list, and opens an album's detail
 * screen or its lesson editor on tap. The fragment reads the user id from its arguments in
 * onCreate and builds a PublishedAlbumsPresenter for it in init, which calls refresh. When the
 * list nears its end, the fragment shows a footer and asks the presenter for the next page. Each
 * result arrives in showAlbums as the presenter's whole accumulated list, and the fragment
 * compares that list's size with what it already shows to decide whether loading has finished.
 */
package com.jalritec.ychmusic.activity3.published;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.lessons.PublishLessonsActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.List;
import java.util.Set;

public class PublishedAlbumsFragment extends BaseFragment<PublishedAlbumsPresenter> implements PFHeader.PFHeaderListener, PublishedAlbumsView, OnItemClickListener2 {

	private RecyclerHeaderFooterAdapter<AlbumBean> adapter;

	private AutoLoadMoreRecyclerView recyclerView;
	private View emptyView;

	private int userId;

	/**
	 * The user id travels in the arguments bundle, so it can be read back in onCreate.
	 */
	public static PublishedAlbumsFragment newInstance(int userId) {
		PublishedAlbumsFragment fragment = new PublishedAlbumsFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("INTENT_PARAM_USERID", userId);
		fragment.setArguments(bundle);

		return fragment;
	}

	public PublishedAlbumsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Without arguments userId stays 0, and the presenter is then created for id 0.
			userId = getArguments().getInt("INTENT_PARAM_USERID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_published_albums, container, false);
	}

	@Override
	protected void initViews() {
		recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.chatlist_listview);
		emptyView = findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
		// The adapter starts with null data; rows appear only after showAlbums calls setData.
		adapter = new RecyclerHeaderFooterAdapter<AlbumBean>(this.getActivity(), null) {

			@Override
			public int getItemLayoutId(int viewType) {
				return R.layout.list_item_published_album;
			}

			@Override
			public void bindData(BaseViewHolder holder, int position, final AlbumBean data) {
				TextView tvAlbumTitle = (TextView) holder.findView(R.id.title);
				TextView tvPrice = (TextView) holder.findView(R.id.num_yuedou);
				TextView tvTag = holder.getTextView(R.id.difficulty);
				TextView tvJoinNum = holder.getTextView(R.id.join_num);
				Button editButton = (Button) holder.getViewById(R.id.edit_button);

				// The difficulty block, including the participant count, is shown only when a
				// non-empty tag exists; otherwise the whole block is hidden and the count is not
				// set.
				if (data.difficulty_tag != null && data.difficulty_tag.length() > 0) {
					holder.findView(R.id.difficulty_layout).setVisibility(View.VISIBLE);
					tvTag.setText("难度: " + data.difficulty_tag);
					tvJoinNum.setText(data.join_num + "人参与学习");
				} else {
					holder.findView(R.id.difficulty_layout).setVisibility(View.GONE);
				}
				// The edit button opens the lesson editor for this album, while a tap on the row
				// itself goes through onItemClick to the detail screen.
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PublishedAlbumsFragment.this.getActivity().startActivity(PublishLessonsActivity.newIntentForAlbum(PublishedAlbumsFragment.this.getActivity(), data.id));
					}
				});

				if (!TextUtils.isEmpty(data.title)) {
					tvAlbumTitle.setText(data.title);
				} else {
					tvAlbumTitle.setText("");
				}

				tvPrice.setText("￥" + data.price);
				// The price label is hidden unless the parsed price is above zero.
				tvPrice.setVisibility(Float.valueOf(data.price) > 0 ? View.VISIBLE : View.GONE);

				InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findView(R.id.photo);

				int width = (int) PublishedAlbumsFragment.this.getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);
				// Height is derived as 16:9 of the banner width; for example a width of 320 px
				// gives 320 * 9 / 16 = 180 px.
				int height = width * 9 / 16;
				if (data.cover_url != null) {
					Uri uri = Uri.parse(data.cover_url);
					Set<String> queryParameters = uri.getQueryParameterNames();
					// A size parameter is appended only when the URL has at most one query
					// parameter. The appended value is written back into the bean, so a URL that
					// had one parameter has two on the next bind and is not extended again.
					if (queryParameters.size() <= 1) {
						data.cover_url = data.cover_url + String.format("&size=%dx%d", width, height);
					}
					PFFrescoUtils.loadImageFromUrl(data.cover_url, photo);
				} else {
					PFFrescoUtils.loadSizedImage("" + data.cover, photo, PublishedAlbumsFragment.this.getContext(), width, height);
				}

				// 1.778 is roughly 16:9, matching the requested image size.
				photo.setAspectRatio(1.778f);

				RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
				int space = DensityUtils.dpToPx(PublishedAlbumsFragment.this.getActivity(), 8.0f);
				// Each row gets 8 dp on the top and sides and no bottom margin, so the gap between
				// rows comes from the top margin alone.
				lp.setMargins(space, space, space, 0);
				holder.itemView.setLayoutParams(lp);
			}
		};
		adapter.setOnItemClickListener(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
		recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				// The footer is shown before the request so the user sees progress; showAllLoaded
				// hides it again.
				adapter.showFooter();
				presenter.loadMore();
			}
		});
	}

	@Override
	protected void init() {
		presenter = new PublishedAlbumsPresenter(this, userId);
		presenter.refresh();
	}

	@Override
	public void showAlbums(List<AlbumBean> items) {
		// The presenter always passes its full accumulated list, so a list no larger than the one
		// shown means the last page added nothing. In that case loading is marked finished instead
		// of the data being replaced.
		if (items.size() > adapter.getData().size()) {
			adapter.setData(items);
			recyclerView.notifyMoreLoaded();
		} else {
			showAllLoaded();
		}

		if (items == null || items.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	public void showAllLoaded() {
		if (adapter.isShowFooter()) {
			adapter.hideFooter();
		}
		recyclerView.notifyAllLoaded();
	}

	@Override
	public void onLeftClicked() {

	}

	@Override
	public void onRightClicked() {

	}

	@Override
	public void onItemClick(View view, int position) {
		// Adapter positions count the header row when one is shown, so the index is shifted back
		// by one to address the data list.
		if (adapter.isShowHeader()) {
			position = position - 1;
		}
		AlbumBean album = adapter.getData().get(position);
		Intent intent = new Intent(mContext, CreationRouterActivity.class);
		intent.putExtra("albumId", Integer.valueOf(album.id));
		startActivity(intent);
	}

	@Override
	public void onItemLongClick(View view, int position) {

	}

}
