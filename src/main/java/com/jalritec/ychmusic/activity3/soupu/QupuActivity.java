/*
 * Shows one score either as swipeable pages or as a grid of cover images, with a QupuPresenter
 * deciding what to display through the QupuView methods this activity implements. onCreate reuses
 * a presenter saved in the instance state or builds one from the "data" intent extra, then
 * attaches this activity as its view. onResume refreshes the presenter and briefly shows the
 * overlay controls. A shared Handler and hideRunnable hide the controls three seconds after the
 * last page touch, swipe or page change. The methods that take a View forward to the presenter or
 * change the screen orientation.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.jalritec.common.HackyViewPager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.QupuBean;
import com.jalritec.model.QupuLocal;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.CoverAdapter;
import com.jalritec.ychmusic.adapter.QupuPageAdapter;
import com.jalritec.ychmusic.presenter.QupuPresenter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

public class QupuActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        PFHeader.PFHeaderListener, QupuView, QupuPageAdapter.IQupuPageAdapter {
    /**
     * resId is ignored, and no "data" extra is added, so on a fresh start onCreate passes null to
     * presenter.setQupu.
     */
    public static Intent createIntent(Context context, int resId) {
        return new Intent(context, QupuActivity.class);
    }

    /**
     * The score goes under "data", the key onCreate reads when it has no saved presenter.
     */
    public static Intent createIntentWithBean(Context context, QupuBean qupu) {
        Intent intent = new Intent(context, QupuActivity.class);
        intent.putExtra("data", qupu);
        return intent;
    }

    ViewPager viewPager;
    GridView gridView;

    /**
     * Called by the page adapter on any touch; the controls stay up and the three-second hide
     * delay starts again.
     */
    @Override // QupuPageAdapter
    public void onInteraction() {
        showControls();
        scheduleHide();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // Opens the list of downloaded scores behind the header's right button.
        startActivity(QupuListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qupu);
        initViews();
        initEvents();

        // A restored presenter skips the intent, so the extra is read only when there is no saved
        // state or the saved value is null.
        if(savedInstanceState != null){
            presenter = savedInstanceState.getParcelable("presenter");
        }
        if(presenter == null){
            presenter = new QupuPresenter();
            QupuBean qupu = getIntent().getParcelableExtra("data");
            presenter.setQupu(qupu);
        }
        // Runs in both branches, so a restored presenter is pointed at this new activity instance.
        presenter.setView(this);
        // Keeps the screen on while the score is open.
        getWindow ().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // After refresh, the controls are shown and will hide after three seconds, but only if the
        // pager is visible.
        presenter.refresh();
        showControls();
        scheduleHide();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // Right header button labelled "已下载", handled by onRightClicked.
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setText("已下载");
        header.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
        // The layout view is a HackyViewPager; it is stored as a plain ViewPager.
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        gridView = (GridView) findViewById(R.id.view_grid);
        btnView = (ImageButton) findViewById(R.id.btn2view);
        btnDownload = (ImageButton) findViewById(R.id.btn2download);
        btnShare = (ImageButton) findViewById(R.id.btn2share);
        downloadLoading = findViewById(R.id.btn2download_loading);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator_default);
        buttonLayout = findViewById(R.id.button_layout);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        viewPager.setOnPageChangeListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter must be Parcelable; onCreate reads it back under the same "presenter" key.
        outState.putParcelable("presenter", presenter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the requested orientation, not newConfig: landscape gives 4 grid columns, and any
        // other value gives 2.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(2);
        }
    }

    QupuPresenter presenter;
    private PFHeader header;
    private ImageButton btnView;
    private ImageButton btnDownload;
    private ImageButton btnShare;
    private View downloadLoading;
    private CirclePageIndicator indicator;
    private View buttonLayout;

    /**
     * handler and hideRunnable are shared by showControls, scheduleHide and changeViewStyle.
     */
    Handler handler = new Handler();
    /**
     * Hides only the overlay (mode button, button row, indicator); the pager itself stays visible.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            btnView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
    };

    /**
     * Nothing is posted in grid mode. Callers call showControls first, and its removeCallbacks
     * drops any earlier post, so repeated touches restart the 3000 ms delay instead of stacking
     * posts.
     */
    public void scheduleHide() {
        if(viewPager.getVisibility() == View.VISIBLE) {
            handler.postDelayed(hideRunnable, 3000);
        }
    }

    /**
     * Same visibility check as scheduleHide: in grid mode the controls are left as they are.
     */
    public void showControls() {
        if(viewPager.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideRunnable);
            btnView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles between landscape and portrait; any requested value other than landscape, such as
     * unspecified, becomes landscape.
     */
    public void changeOrientation(View v) {
        setRequestedOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    public void download(View v) {
        presenter.download(this);
    }
    public void share(View v) {
        presenter.initShare(this);
    }

    /**
     * Cancels the pending hide, then passes the mode to presenter.setDownloaded and swaps the mode
     * button image; this method does not change view visibility itself, which changes only in
     * showPages.
     */
    public void changeViewStyle(View v) {
        handler.removeCallbacks(hideRunnable);
        if (viewPager.getVisibility() == View.GONE) {
            presenter.setDownloaded(false);
            btnView.setBackgroundResource(R.drawable.btn_moshi_0);
        } else {
            presenter.setDownloaded(true);
            btnView.setBackgroundResource(R.drawable.btn_moshi_1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        changeViewStyle(null);
        viewPager.setCurrentItem(position);
    }

    QupuPageAdapter pageAdapter;
    CoverAdapter gridAdapter;

    @Override
    public void showPages(String[] urls, boolean isGrid) {
        // In grid mode the pager and indicator are hidden. In page mode the indicator is shown
        // only for more than one page, e.g. a single-page score gets no dots.
        if(isGrid) {
            viewPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.GONE);
            if(urls.length > 1) {
                indicator.setVisibility(View.VISIBLE);
            }
            viewPager.setVisibility(View.VISIBLE);
        }
        // The adapters are built and bound once, including the indicator binding; later calls only
        // swap the urls.
        if(pageAdapter == null) {
            pageAdapter = new QupuPageAdapter(this, urls);
            viewPager.setAdapter(pageAdapter);
            indicator.setViewPager(viewPager);
            // The indicator is given this as its page listener as well, so page changes still
            // reach onPageSelected.
            indicator.setOnPageChangeListener(this);
            pageAdapter.setListener(this);
        } else {
            pageAdapter.setUrls(urls);
            pageAdapter.notifyDataSetChanged();
        }
        if(gridAdapter == null) {
            gridAdapter = new CoverAdapter(this, Arrays.asList(urls));
            gridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.setData(Arrays.asList(urls));
        }
        // The presenter is registered as the download listener each time pages are shown.
        PFQupuDownloadUtil.setDownloadListener(presenter);
    }

    @Override
    public void showTitle(String title) {
        header.setDefaultTitle(title, title);
    }

    @Override
    public void showDownloadState(int downloadState) {
        // The loading view shows only while downloading; the three states select three different
        // download icons, and any other value gets the not-downloaded icon.
        downloadLoading.setVisibility(downloadState == QupuLocal.DOWNLOADSTATE_DOWNLOADING ? View.VISIBLE : View.GONE);
        if(downloadState == QupuLocal.DOWNLOADSTATE_DOWNLOADED) {
            btnDownload.setBackgroundResource(R.drawable.btn_xiazai_2);
        }else if (downloadState == QupuLocal.DOWNLOADSTATE_DOWNLOADING) {
            btnDownload.setBackgroundResource(R.drawable.btn_xiazai_1_1);
        }else {
            btnDownload.setBackgroundResource(R.drawable.btn_xiazai_0);
        }
    }

    @Override
    public void setShareVisible(boolean visible) {
        btnShare.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showControls();
        scheduleHide();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any scroll state change, including start and end of a drag, keeps the controls up.
        showControls();
        scheduleHide();

    }

    @Override
    public void onSaveImageWithUrl(String url) {
        presenter.saveImage(this, url);
    }

    @Override
    public void onImageloadError(String msg) {
        showCustomToast(msg);
    }
}
