/*
 * Shows one album as a list of its tracks under a header with cover, title and description.
 * onCreate reads the album id from the launching intent, builds the views, then gives the id to
 * AlbumDetailPresenter and starts loading. The presenter answers through showAlbum, which fills
 * the header, and showMusicList, which fills the adapter and enables the list. A tapped track
 * opens CreationRouterActivity with its id. initViews must run before loadDetail, because both
 * callbacks write into views it looks up.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.AlbumMusicAdapter;
import com.jalritec.ychmusic.presenter.AlbumDetailPresenter;

import java.util.List;

public class MusicAlbumActivity extends BaseActivity<AlbumDetailPresenter> implements PFHeader.PFHeaderListener, AlbumView {

    private ListView listView;
    int albumId;
    InstrumentedDraweeView coverView;
    TextView titleView;
    TextView descriptionView;
    View descriptionLine;
    AlbumMusicAdapter albumAdapter;
    private PFHeader header = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_album);
        Intent intent = getIntent();
        // Without the extra, albumId stays 0, and 0 is what the presenter receives.
        if (intent.hasExtra("ALBUM_ID")) {
            albumId = intent.getIntExtra("ALBUM_ID", 0);
        }
        initViews();
        initEvents();
        presenter = new AlbumDetailPresenter(this, albumId);
        presenter.loadDetail();
    }

    @Override
    protected void initViews() {
        listView = (ListView) findViewById(R.id.lv_content);
        // Taps are ignored until showMusicList has supplied tracks; that method re-enables the
        // list.
        listView.setEnabled(false);
        // The adapter starts with no data; showMusicList fills it.
        albumAdapter = new AlbumMusicAdapter(this, null);
        listView.setAdapter(albumAdapter);
        View headerLine = LayoutInflater.from(this).inflate(R.layout.layout_album_header, null);
        listView.addHeaderView(headerLine);
        coverView = (InstrumentedDraweeView) findViewById(R.id.app_cover);
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        descriptionLine = findViewById(R.id.description_line);
        header = (PFHeader) findViewById(R.id.header);
        header.setDefaultTitle("音乐专题", "");
        header.setListener(this);
    }

    @Override
    protected void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a header added, the list wraps the adapter, so position already counts the
                // header; the header row yields a null item, which the check below skips.
                MusicBean musicBean = (MusicBean) parent.getAdapter().getItem(position);
                if (musicBean != null) {
                    Intent intent = new Intent(MusicAlbumActivity.this.context, CreationRouterActivity.class);
                    intent.putExtra("musicId", musicBean.id);
                    startActivity(intent);
                }
            }
        });
    }



    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void showMusicList(List<MusicBean> musicBeen) {
        albumAdapter.setData(musicBeen);
        listView.setEnabled(true);
    }

    @Override
    public void showAlbum(AlbumBean albumBean) {
        titleView.setText(albumBean.title);
        // The description and its divider are only ever made visible here, never hidden, so for
        // empty text their state comes from the layout.
        if (!TextUtils.isEmpty(albumBean.description)) {
            descriptionView.setText(albumBean.description);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);
        }
        // Concatenating with "" turns the cover value into a String for the loader.
        PFFrescoUtils.loadBannerFromAttachment(""+albumBean.cover,coverView,this);
    }
}
