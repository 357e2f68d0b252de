/*
 * Shows locally stored works from greenDAO in a pull-to-refresh list and tracks their uploads
 * through broadcasts from the upload service. The works list is shared by reference with the
 * adapter and the upload receiver, and musicIds maps list positions to server music ids learned
 * when an upload completes. A tap or long press is routed by the work's progress: finished,
 * uploading or draft. initViews must run before initEvents, since the adapter and the receiver use
 * the collections it creates.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jalritec.model.WorkEntity;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.util.greendao.gen.WorkEntityDao;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.LocalWorkAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLocalWorksFragment extends BaseFragment
{

	private SrlListView listView;
	private LocalWorkAdapter adapter;
	/**
	 * Mutated in place only, never replaced, so the adapter keeps seeing the current items.
	 */
	private List<WorkEntity> works;
	private UploadReceiver uploadReceiver;
	private WorkEntityDao workDao;
	private View emptyView;
	/**
	 * Filled only by onCompleted; get returns 0 for a missing position, which the click handlers
	 * treat as no known id.
	 */
	private SparseIntArray musicIds;
	private LinearLayout container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_pflocal_works, container,
				false);

		return view;
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the register call in initViews.
		uploadReceiver.unregister(mContext);
		super.onDestroy();
	}

	@Override
	protected void initViews()
	{
		musicIds = new SparseIntArray();
		works = new ArrayList<WorkEntity>();
		workDao = DaoManager.getDaoSession(mContext).getWorkEntityDao();
		uploadReceiver = new UploadReceiver();
		uploadReceiver.register(mContext);
		emptyView = findViewById(R.id.chatlist_emptyview);
		container = (LinearLayout) findViewById(R.id.ll_list);
		// The list is built in code and added to the ll_list container, not taken from the layout.
		listView = new SrlListView(mContext, false);
		container.addView(listView);

	}

	@Override
	protected void initEvents()
	{
		adapter = new LocalWorkAdapter(mContext, works);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Progress 100 or more opens the work if its music id is known, 1 to 99 shows an
				// uploading toast, and 0 or less opens PublishActivity for the draft.
				if (position >= 0 && position < works.size())
				{
					WorkEntity workEntity = works.get(position);
					if (workEntity.getProgress() >= 100)
					{
						int musicId = musicIds.get(position);
						if (musicId != 0)
						{
							Intent intent = new Intent(mContext,
									CreationRouterActivity.class);
							intent.putExtra("musicId", musicId);
							startActivity(intent);
						}

					}
					else if (workEntity.getProgress() > 0)
					{
						showCustomToast("作品上传中");
					}
					else
					{
						Intent intent = new Intent(mContext,
								PublishActivity.class);
						intent.putExtra("data", workEntity);
						// Request code 233 is matched in onActivityResult to reload the list after
						// publishing.
						startActivityForResult(intent, 233);
					}

				}

			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				// Returning false for an out-of-range position leaves the long press unconsumed.
				boolean activate = position >= 0 && position < works.size();

				if (activate)
				{
					final WorkEntity data = works.get(position);

					if (data.getProgress() >= 100)
					{
						int musicId = musicIds.get(position);
						if (musicId != 0)
						{
							Intent intent = new Intent(mContext,
									CreationRouterActivity.class);
							intent.putExtra("musicId", musicId);
							startActivity(intent);
						}

					}
					else if (data.getProgress() > 0)
					{
						showCustomToast("作品上传中");
					}
					else
					{
						// Only drafts, with progress 0 or less, can be deleted, and only after the
						// user confirms.
						showDoubleButtonDialog(mActivity, "提示", "删除草稿？", "确认",
								"取消", new CustomDialogInterface()
								{

									@Override
									public void onClick(View view)
									{
										deleteWork(data.getId(), position);

									}
								});
					}
				}

				return activate;
			}
		});

		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{

				reloadWorks();
			}
		});

		listView.autoRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for request 233 reloads; other results are ignored.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode)
			{
			case 233:
				reloadWorks();
				break;

			default:
				break;
			}

	}

	@Override
	protected void init()
	{
	}

	/**
	 * The only loader of works, reached from the refresh listener and after request 233.
	 */
	private void reloadWorks()
	{
		works.clear();
		// Positions change on reload, so music ids learned from earlier uploads are dropped with
		// them.
		musicIds.clear();
		// Oldest first, by CreateTime.
		works.addAll(workDao.queryBuilder()
				.orderAsc(WorkEntityDao.Properties.CreateTime).list());
		adapter.notifyDataSetChanged();
		listView.stopRefreshing();

		if (works.size() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Deletes the row and the list item, then shifts musicIds keys above the position down by one
	 * so the ids stay aligned with the list. For example, keys {1:10, 3:30} after deleting
	 * position 2 become {1:10, 2:30}.
	 */
	private void deleteWork(long id, int position)
	{
		workDao.deleteByKey(id);
		works.remove(position);
		musicIds.delete(position);
		SparseIntArray shifted = new SparseIntArray();
		for (int i = 0; i < musicIds.size(); i++)
		{
			int key = musicIds.keyAt(i);
			shifted.put(key > position ? key - 1 : key, musicIds.valueAt(i));
		}
		musicIds = shifted;
		adapter.notifyDataSetChanged();
	}

	private class UploadReceiver extends UploadServiceBroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			super.onReceive(context, intent);
			// Every upload broadcast redraws the list so progress changes made in the callbacks
			// below show up.
			adapter.notifyDataSetChanged();

		}

		@Override
		public void onCompleted(String uploadId, int musicId,
				String serverResponse)
		{
			super.onCompleted(uploadId, musicId, serverResponse);
			for (WorkEntity entity : works)
			{
				// Matches by parsing uploadId as the work's numeric id; a non-numeric uploadId
				// makes parseLong throw NumberFormatException.
				if (entity.getId() == Long.parseLong(uploadId))
				{
					int indexOf = works.indexOf(entity);
					// The upload service reports the server's status code; the new work's id is in
					// the server's answer.
					try {
						musicIds.put(indexOf, new JSONObject(serverResponse).getJSONObject("music").getInt("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Progress becomes 100 even when no id could be read, and such an item then
					// does nothing on tap because musicIds has no entry for it.
					entity.setProgress(100);
					showCustomToast("作品上传成功");
					break;
				}
			}
		}

		@Override
		public void onCancelled(String uploadId)
		{
			super.onCancelled(uploadId);
			for (WorkEntity entity : works)
			{
				if (entity.getId() == Long.parseLong(uploadId))
				{
					// Cancel and error reset progress to 0, which turns the item back into a draft
					// that can be published again or deleted.
					entity.setProgress(0);
					break;
				}
			}
		}

		@Override
		public void onProgress(String uploadId, int progress)
		{
			super.onProgress(uploadId, progress);
			for (WorkEntity entity : works)
			{
				if (entity.getId() == Long.parseLong(uploadId))
				{
					entity.setProgress(progress);
					break;
				}
			}
		}

		@Override
		public void onError(String uploadId, Exception exception)
		{
			super.onError(uploadId, exception);
			for (WorkEntity entity : works)
			{
				if (entity.getId() == Long.parseLong(uploadId))
				{
					entity.setProgress(0);
					break;
				}
			}
		}
	}

}
