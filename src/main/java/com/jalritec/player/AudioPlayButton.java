/*
 * Builds a play/pause control from a time label, an icon and a spinner, and tracks it in
 * playState: 0 idle, 1 loading, 2 playing. setRecource picks the audio url, shows or hides the
 * control and installs a click listener. When the state is 0 the listener asks the application's
 * shared Player to play this button's url; otherwise it asks the Player to pause. The Player then
 * calls showLoading, onStart, showPlayIcon and clearState to move the control between states.
 */
package com.jalritec.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class AudioPlayButton extends RelativeLayout {
    private ImageView button;
    private TextView time;
    private ProgressBar progressBar;
    /**
     * Read by the click listener: zero starts playback of audioUrl, any other value pauses the
     * player.
     */
    public int playState;

    /**
     * readAttributes replaces both icons during construction with the styled values or their
     * fallback drawables.
     */
    private int resPlayIcon = R.drawable.btn_bofang_zuopin_0_hd;
    private int resPauseIcon = R.drawable.btn_bofang_zuopin_1_hd;
    private int resLoadingProgress;

    public ImageView getButton() {
        return button;
    }

    public TextView getTime() {
        return time;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public AudioPlayButton(Context context) {
        this(context, null);
    }

    public AudioPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes must be read before layoutButton and resetState, because both of them apply
        // resPlayIcon.
        readAttributes(attrs, defStyle);

        button = new ImageView(context);
        time = new TextView(context);
        progressBar = new ProgressBar(context);

        // Fixed ids let the RIGHT_OF rules in layoutButton and layoutProgressBar refer to the time
        // label as id 20.
        button.setId(10);
        time.setId(20);
        progressBar.setId(30);

        this.setGravity(Gravity.CENTER);

        // The button and the spinner share the same centred spot right of the label; the state
        // methods show only one of them at a time.
        layoutTime();
        layoutButton();
        layoutProgressBar();
        resetState();
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // When the play_drawable or stop_drawable attribute is missing, the given drawables are
        // used; the TypedArray is recycled once both ids are read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PFAudioPlayButton, defStyle, 0);
        int unionClipId = a.getResourceId(
        R.styleable.PFAudioPlayButton_play_drawable, R.drawable.btn_luyin_bofang_1);
        int repeatId = a.getResourceId(
        R.styleable.PFAudioPlayButton_stop_drawable, R.drawable.btn_luyin_zhanting_1);
        setResPlayIcon(unionClipId);
        setResPauseIcon(repeatId);
        a.recycle();
    }

    public void setResPlayIcon(int resId) {
        resPlayIcon = resId;
    }

    public void setResPauseIcon(int resId) {
        resPauseIcon = resId;
    }

    public void setResLoadingProgress(int resId) {
        resLoadingProgress = resId;
    }

    private void layoutButton() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, 20);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.setLayoutParams(params);
        button.setImageResource(resPlayIcon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.addView(button);
    }

    private void layoutTime() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = 4;
        time.setLayoutParams(params);
        addView(time);
        // The size is in raw pixels, so the text does not scale with screen density.
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.0F);
        time.setTextColor(Color.WHITE);
    }

    private void layoutProgressBar() {
        // The spinner is a fixed 35 by 35 pixel square, also not scaled by density.
        int height = 35;
        LayoutParams params = new LayoutParams(height, height);
        params.addRule(RelativeLayout.RIGHT_OF, 20);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        addView(progressBar);
    }

    /**
     * Returns to idle (state 0): spinner hidden, button visible with the play icon.
     */
    public void resetState() {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setImageResource(resPlayIcon);
        playState = 0;
    }

    /**
     * Loading (state 1): the spinner replaces the button.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        playState = 1;
    }

    /**
     * Playing (state 2): the spinner is hidden and the button shows the pause icon.
     */
    public void onStart() {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setImageResource(resPauseIcon);
        playState = 2;
    }

    /**
     * Only swaps the icon and zeroes the state; the visibility of the button and spinner is left
     * as it was.
     */
    public void showPlayIcon() {
        button.setImageResource(resPlayIcon);
        playState = 0;
    }

    public void clearState() {
        resetState();
    }

    /**
     * Set by setRecource and read from the clicked view when the click happens.
     */
    public String audioUrl;

    /**
     * Only the first entry of audios is used; a remote entry becomes a download url through
     * PFInterface, and a local one is used as given.
     */
    public void setRecource(String[] audios, final boolean isLocal) {
        if (audios != null && audios.length > 0) {
            if (this.getVisibility() != View.VISIBLE) {
                this.setVisibility(View.VISIBLE);
            }
            if (isLocal) {
                audioUrl = audios[0];
            } else {
                audioUrl = PFInterface.attachmentDownloadUrlNoSize(audios[0]);
            }

            // If the shared player is already on this url, the current state is kept instead of
            // reset, so the control goes on showing that playback's state.
            Player player = MusicApplication.getInstance().mp;
            if (player != null) {
                String currUrl = player.getCurrentUrl();
                if (currUrl != null && currUrl.equals(audioUrl)) {
                    Log.d("test_4", "cancel_click"+playState);
                    setClick(isLocal);
                    return;
                }
            }
        } else {
            if (this.getVisibility() != View.GONE) {
                this.setVisibility(View.GONE);
            }
        }

        // Otherwise the control returns to idle before the listener is installed.
        this.resetState();
        Log.d("test_4", "set click"+playState);
        setClick(isLocal);
    }

    /**
     * Each call replaces the previous listener; isLocal is captured and passed to Player.play,
     * which uses it to choose between a direct data source and the download cache.
     */
    private void setClick(final boolean isLocal) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("test_4", "state="+playState);
                Player player = MusicApplication.getInstance().mp;
                if (playState != 0) {
                    Log.d("test_4", "state_pause="+playState);
                    player.pausePlayback();
                } else {
                    Log.d("test_4", "state_start="+playState+audioUrl);
                    // The url comes from the clicked view at click time, so a later setRecource
                    // call changes what plays.
                    player.play(((AudioPlayButton)v).audioUrl, (AudioPlayButton)v, isLocal);
                }
            }
        });
    }
}
