/*
 * Disc-style control that shows a name, a background image, a VIP badge, and either a play button
 * or a progress spinner while it moves through CDState values. Tapping the button in PLAYING or
 * STOP switches it to PREPARE and notifies the CDStateLisener. downloadAndPlay picks the
 * attachment URL, or overrideUrl when set. When the file is not stored locally, it downloads it on
 * a worker thread. It then posts 0 or 1 to the handler, which sets PLAYING or STOP on the thread
 * that created the view. attachmentId must hold integer text before downloadAndPlay or getFile is
 * called.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class PFCDStyleButton extends RelativeLayout {
    public interface CDStateLisener {
        public void onStateChaged(PFCDStyleButton cdStyleButton, CDState state);
    }

    public enum CDState {
        STATE_STOP,
        STATE_PREPARE,
        STATE_PLAYING,
        STATE_SELECTED,
        STATE_UNSELETED
    }

    /**
     * True hides the VIP badge; change it through setFree so the badge follows.
     */
    public boolean free = true;
    CDStateLisener stateListener;
    private ImageView bgImage;
    public ImageView button;
    public InstrumentedDraweeView bgDraweeView;
    private TextView nameView;
    private TextView vipIcon;
    /**
     * Parsed with Integer.valueOf, which throws NumberFormatException for non-integer text.
     */
    public String attachmentId;
    /**
     * When non-null, downloadAndPlay uses this URL instead of the one built from attachmentId;
     * getFile always uses the attachmentId URL.
     */
    public String overrideUrl;
    public CDState state;
    private ProgressBar progressBar;
    private int stopResource = R.drawable.btn_stop_hd;
    private int playResource = R.drawable.btn_play_hd;

    public PFCDStyleButton(Context context) {
        this(context, null);
    }

    public PFCDStyleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFCDStyleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.common_cd_layout, this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        nameView = (TextView) findViewById(R.id.name);
        bgDraweeView = (InstrumentedDraweeView) findViewById(R.id.bg_img_draw);
        vipIcon = (TextView) findViewById(R.id.vip_icon);
        button = (ImageView) findViewById(R.id.button);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps in PREPARE, SELECTED or UNSELETED do nothing. The tap only shows the
                // spinner and notifies the listener; it does not start a download.
                if (state == CDState.STATE_PLAYING || state == CDState.STATE_STOP) {
                    setState(CDState.STATE_PREPARE);
                }
            }
        });

        bgImage = (ImageView) findViewById(R.id.bg_img);
        initAttributes(attrs, defStyleAttr);
        // Assigned directly rather than through setState, so construction triggers no listener
        // call or visibility change.
        state = CDState.STATE_STOP;
        overrideUrl = null;
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reads cd_name, with empty text when it is missing, and cd_drawable, defaulting to
        // btn_yuansheng_normal; the TypedArray is recycled once both are read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PFCDStyleButton, defStyleAttr, 0);
        String name = a.getString(R.styleable.PFCDStyleButton_cd_name);
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else {
            nameView.setText("");
        }

        int cdImageResId = a.getResourceId(R.styleable.PFCDStyleButton_cd_drawable, R.drawable.btn_yuansheng_normal);
        bgImage.setBackgroundResource(cdImageResId);

        a.recycle();
    }

    public CDState getState() {
        return this.state;
    }

    /**
     * The listener fires on a real change, and also on every STOP even when already stopped; e.g.
     * a failed download while in STOP still reports STOP. Only PREPARE shows the spinner; every
     * other state shows the button.
     */
    public void setState(CDState state) {
        boolean stateChanged = false;
        if (this.state != state) {
            stateChanged = true;
        }

        this.state = state;

        if (state == CDState.STATE_PREPARE) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }

        if (stateListener != null && (stateChanged  || state == CDState.STATE_STOP)) {
            stateListener.onStateChaged(this, state);
        }
    }

    public void setCdImageDrawable(int res) {
        this.bgImage.setBackgroundResource(res);
    }

    /**
     * Null or empty names leave the current text as it is, whereas initAttributes clears it.
     */
    public void setCDName(String name) {
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        }
    }

    public void setLisener(CDStateLisener listener) {
        this.stateListener = listener;
    }

    /**
     * Asks PFInterface for an 80 by 80 image URL for the given attachment and loads it with
     * Fresco. The old controller and the view's listener are reused, and animated images play on
     * their own.
     */
    public void setCdDraweeViewUri(String url) {
        String imageUrl = PFInterface.imageAttachmentUrl(url, new PFInterface.Size(80, 80));
        Uri uri = Uri.parse(imageUrl);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(bgDraweeView.getController())
                .setControllerListener(bgDraweeView.getListener())
                .setAutoPlayAnimations(true)
                .build();

        bgDraweeView.setController(controller);
    }

    public void downloadAndPlay() {
        String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(attachmentId));
        if (overrideUrl != null) {
            url = overrideUrl;
        }

        // The local name comes from the final URL, so a file fetched through overrideUrl is stored
        // apart from the attachmentId one.
        String localfileName = FileDownloader.getLocalFileName(url);
        String path = MusicApplication.getInstance().getFileStreamPath(localfileName).getAbsolutePath();
        // A missing file shows PREPARE and downloads on a new thread, and the result goes back
        // through the handler because setState changes views. An existing file posts 0 at once, so
        // the state goes straight to PLAYING without PREPARE.
        if (!FileDownloader.fileExists(path)) {
            setState(CDState.STATE_PREPARE);
            final String downloadUrl = url;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileDownloader downloader = new FileDownloader(MusicApplication.getInstance());
                    if (downloader.download(downloadUrl, FileDownloader.getLocalFileName(downloadUrl))) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Returns the local path for the attachmentId URL whether or not that file exists yet.
     */
    public String getFile() {
        String url = PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(attachmentId));
        String localfileName = FileDownloader.getLocalFileName(url);
        String path = MusicApplication.getInstance().getFileStreamPath(localfileName).getAbsolutePath();
        FileDownloader.fileExists(path);
        return path;
    }

    public void setFree(boolean free) {
        this.free = free;

        if (this.free) {
            vipIcon.setVisibility(View.GONE);
        } else {
            vipIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setRes_stop(int res) {
        this.stopResource = res;

        if (state == CDState.STATE_PLAYING) {
        } else {
        }
    }

    public void setRes_play(int res) {
        this.playResource = res;

        if (state == CDState.STATE_STOP) {
        } else {
        }
    }

    /**
     * Selection shows only through the button image; state is left as it is.
     */
    public void setSelected() {
        this.button.setImageResource(R.drawable.bianyin_kuang_0);
    }

    public void setUnSelected() {
        // Resource 0 clears the image.
        this.button.setImageResource(0);
    }

    /**
     * Created while the view is constructed, so the no-argument Handler binds to that thread's
     * Looper. what 0 means a file is ready and sets PLAYING; 1 means the download failed and sets
     * STOP; other values are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setState(CDState.STATE_PLAYING);
                    break;
                case 1:
                    setState(CDState.STATE_STOP);
                    break;
            }
        }
    };
}
