/*
 * Lets the user reorder lessons by dragging rows and delete them by sliding a row, then pass the
 * ordered list on. The list lives in the static musicList, which newIntent fills before the screen
 * starts. The drag list, the delete handler and the adapter all read or change that same object.
 * The right header button either opens PublishLessonsActivity with the list (no album and not
 * editing) or copies the list into PublishLessonsActivity.orderedMusics and closes. Outside edit
 * mode the screen stores itself in the static instance and clears the list when the user leaves.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class OrderLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    /**
     * Set only outside edit mode, from onCreate until onDestroy; it is null at all other times.
     */
    public static OrderLessonsActivity instance = null;
    /**
     * Shared by reference with the drag list, the adapter and the delete handler, so a reorder or
     * delete made through any of them is seen by all.
     */
    public static ArrayList<MusicBean> musicList = new ArrayList<>();
    private PFHeader header;
    private SlideAndDragListView listView;
    private MusicAdapter adapter;

    private int albumId = -1;
    private boolean isEditMode = false;

    /**
     * Only albumId and the edit flag go into the Intent. The lessons are copied into the static
     * musicList, replacing its previous contents, so this must be called before the activity
     * starts for the list to be right.
     */
    public static Intent newIntent(Context context, ArrayList<MusicBean> musics, int albumId, boolean isEditMode) {
        Intent intent = new Intent(context, OrderLessonsActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("isEdit", isEditMode);

        musicList.clear();
        musicList.addAll(musics);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 is the default when no album id is passed; onRightClicked treats any value of 0 or
        // less as no album.
        albumId = intent.getIntExtra("albumId", -1);
        isEditMode = intent.getBooleanExtra("isEdit", false);

        setContentView(R.layout.activity_order_lessons);

        if (!isEditMode) {
            instance = this;
        }

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.layout_header);
        header.setListener(this);
        header.setDefaultTitle("调整顺序", "");
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.getmLeftBtn().setText("");
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setText("下一步");

        // In edit mode the right button reads 完成 instead of 下一步, which matches onRightClicked:
        // that method always closes the screen in edit mode instead of moving on.
        if (isEditMode) {
            header.getmRightBtn().setText("完成");
        }

        listView = (SlideAndDragListView) findViewById(R.id.drag_list);
        listView.setOnDragListener(new DragListView.OnDragListener() {
            @Override
            public void onDragViewStart(int beginPosition) {
                Log.i("onDragViewStart", "position = " + beginPosition);
            }

            @Override
            public void onDragViewMoving(int position) {
                Log.i("onDragViewMoving", "position = " + position);
            }

            @Override
            public void onDragViewDown(int position) {
                Log.i("onDragViewDown", "position = " + position);
            }
        }, musicList);
        listView.setOnItemDeleteListener(new SlideAndDragListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(View view, int position) {
                // Removes the item at the row's position from the shared list, then refreshes the
                // adapter so the row disappears.
                musicList.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        Menu menu = new Menu(true, false, 0);
        // Single delete button on the right side
        menu.addItem(new MenuItem.Builder().setWidth(200)
                .setBackground(new ColorDrawable(Color.RED))
                .setText("删除")
                .setTextColor(Color.WHITE)
                .setTextSize(15)
                .setDirection(-1)
                .build());
        listView.setMenu(menu);
        listView.setOnSlideListener(new SlideAndDragListView.OnSlideListener() {
            @Override
            public void onSlideOpen(View view, View parentView, int position, int direction) {
                Log.i("onSlideOpen", "position = " + position + ", direction = " + direction);
            }

            @Override
            public void onSlideClose(View view, View parentView, int position, int direction) {
                Log.i("onSlideClose", "position = " + position + ", direction = " + direction);
            }
        });
        listView.setOnListItemLongClickListener(new SlideAndDragListView.OnListItemLongClickListener() {
            @Override
            public void onListItemLongClick(View view, int position) {
                Log.i("onListItemLongClick", "position = " + position);
            }
        });
        listView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // The right-side delete button returns 2 to remove the item; everything else returns 0
                switch (direction) {
                    // -1 is the direction given to the single delete button built above, and
                    // buttonPosition 0 is that button, since it is the only one.
                    case -1:
                        switch (buttonPosition) {
                            case 0:
                                Log.i("onMenuItemClick", "DIRECTION_RIGHT " + buttonPosition);
                                return 2;
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            }
        });

        adapter = new MusicAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        // The list is discarded on leaving only outside edit mode; in edit mode it is left as it
        // was.
        if (!isEditMode) {
            musicList.clear();
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the left header button, including clearing the list.
        onLeftClicked();
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: only the instance that was not in edit mode clears the static
        // reference.
        if (!isEditMode) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("Size", musicList.size() + "");

        // Redraws from the shared list each time the screen returns, so any changes made to it
        // while the screen was in the background show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRightClicked() {
        // An empty list blocks moving on and shows a prompt instead.
        if (musicList.size() <= 0) {
            showCustomToast("请添加课程");
        } else {
            // Example: albumId -1 outside edit mode opens PublishLessonsActivity with the list.
            // With albumId 5, or in edit mode at all, the list is copied into
            // PublishLessonsActivity.orderedMusics and the screen closes, leaving musicList as it
            // is.
            if (albumId <= 0 && !isEditMode) {
                startActivity(PublishLessonsActivity.newIntentForMusics(OrderLessonsActivity.this, musicList));
            } else {
                PublishLessonsActivity.orderedMusics.clear();
                PublishLessonsActivity.orderedMusics.addAll(musicList);

                finish();
            }
        }
    }

    public void addVideo(View v) {
        // Both lists in MakeLessonsActivity are replaced with the current order before it opens;
        // this screen's album id and true are passed to createIntent.
        MakeLessonsActivity.selectedMusics.clear();
        MakeLessonsActivity.selectedMusics.addAll(musicList);
        MakeLessonsActivity.pendingMusics.clear();
        MakeLessonsActivity.pendingMusics.addAll(musicList);

        startActivity(MakeLessonsActivity.createIntent(this, albumId, true));
    }

    class MusicHolder {
        InstrumentedDraweeView photo;
        TextView title;
    }

    private class MusicAdapter extends BaseAdapter {
        private Context mContext;

        public MusicAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return musicList.size();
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
            MusicHolder holder;
            if (convertView == null) {
                // Inflated with a null parent; the holder is then stored in the tag so that
                // recycled rows skip the findViewById lookups.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_order_music, null);
                holder = new MusicHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_wall_item_photo);
                holder.title = (TextView) convertView.findViewById(R.id.music_title);

                convertView.setTag(holder);
            } else {
                holder = (MusicHolder) convertView.getTag();
            }

            // Each row reads musicList directly by position rather than through getItem.
            MusicBean musicBean = musicList.get(position);

            // A null title leaves in place whatever text a recycled row already had.
            if (musicBean.title != null) {
                holder.title.setText(musicBean.title);
            }

            // The image source is chosen in order: a URL, or else a positive img value passed as a
            // string. Failing both, the controller is cleared so that a recycled row does not keep
            // the previous image.
            if (musicBean.img_url != null) {
                PFFrescoUtils.loadImageFromUrl(musicBean.img_url, holder.photo);
            } else if (musicBean.img > 0) {
                PFFrescoUtils.loadVectorFromAttachment(String.valueOf(musicBean.img), holder.photo, mContext);
            } else {
                holder.photo.setController(null);
            }

            return convertView;
        }
    }
}
