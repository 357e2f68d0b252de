/*
 * Shows one media item inside a FrameLayout: a purchase overlay when the item is locked, otherwise
 * an audio view driven by Player or a JC video player chosen by the item's mode. bindMedia is the
 * central entry point. It skips repeat binds of the same URL, tears down whatever player view was
 * attached, and then builds the overlay, the audio view or the video view. pause, stop, restart
 * and the click handlers then act on the player state and the mediaEntity that bindMedia left
 * behind. The stave and explain listeners are read only while binding, so they must be set before
 * bindMedia for their buttons to appear. Prepared, complete and button events are forwarded
 * through AppMediaPlayerListener.
 */
package com.jalritec.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalritec.model.MediaDataEntity;
import com.jalritec.player.Player;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.jcplayer.JCMediaPlayerLesson;
import com.jalritec.util.jcplayer.JCMediaPlayerSimple;
import com.jalritec.ychmusic.R;
import com.jalritec.util.DensityUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class AppMediaPlayer extends FrameLayout implements View.OnClickListener {
    /**
     * Kept so later binds can inflate the audio layout and look up the price colour.
     */
    private Context context;
    private View rootView;
    private LinearLayout unlockLayout;
    private TextView unlockDescription;
    private TextView unlockWork;
    private TextView unlockAlbum;
    private RelativeLayout loadingLayout;
    private TextView loadingView;
    /**
     * Inflated on the first audio bind and reused afterwards; the fields from coverImage to
     * tvReplay stay null until that first audio bind.
     */
    private View audioPlayerView;
    /**
     * Created on the first video bind and replaced only when the lesson/non-lesson kind changes;
     * rebinding detaches it but keeps the object.
     */
    private JCVideoPlayerStandard videoPlayer;
    private ImageView backgroundView;
    private ImageLoader imageLoader;
    /**
     * The last bound entity, null until the first bindMedia; restart, setStaveSelected,
     * setExplainSelected and the audio click branches read it without a null check.
     */
    private MediaDataEntity mediaEntity;
    /**
     * Created on the first bind that has an audio URL and no video URL, then reused for every
     * later audio bind.
     */
    private Player player;

    private TextView explainView;
    private TextView staveView;
    private SeekBar progressBar;

    private ImageView coverImage;
    private RelativeLayout pictureLayout;
    private RelativeLayout topBar;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleView;
    private RelativeLayout bottomBar;
    private RelativeLayout bottomInfo;
    private RatingBar difficultyBar;
    private TextView bottomTitle;
    private TextView joinNumView;
    private LinearLayout stopLayout;
    private TextView tvContinue;
    private TextView tvReplay;

    private OnMediaStaveSelectedListener staveListener;
    private OnMediaExplainSelectedListener explainListener;
    /**
     * Receives prepared and complete events from both the audio and the video path, plus the
     * button clicks handled in onClick.
     */
    private AppMediaPlayerListener listener;

    public AppMediaPlayer(Context context) {
        this(context, null);
    }

    public AppMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the inflated children of this FrameLayout.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_app_media_player, this, true);
        backgroundView = (ImageView) rootView.findViewById(R.id.iv_background);
        unlockLayout = (LinearLayout) rootView.findViewById(R.id.ll_unlock);
        unlockDescription = (TextView) rootView.findViewById(R.id.tv_unlock_description);
        unlockWork = (TextView) rootView.findViewById(R.id.tv_unlock_work);
        unlockAlbum = (TextView) rootView.findViewById(R.id.tv_unlock_album);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        loadingView = (TextView) rootView.findViewById(R.id.tv_loading);
        // Registering a listener also makes these views clickable; the loading overlay's branch in
        // onClick is empty, so taps on it are simply absorbed.
        unlockDescription.setOnClickListener(this);
        unlockWork.setOnClickListener(this);
        unlockAlbum.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);
    }

    /**
     * The overlay stays up until the next bindMedia reaches its final step and hides it; free and
     * paid items get different waiting texts.
     */
    public void showLoading(boolean isFree) {
        loadingView.setText(isFree ? "即将开始播放" : "请稍后...");
        loadingLayout.setVisibility(VISIBLE);
    }

    /**
     * Video has no pause step here: the JC player is released, while the audio Player is only
     * paused and so keeps its position for tv_continue.
     */
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (player != null) {
            player.pausePlayback();
        }
    }

    /**
     * Views stay attached and both player objects are kept, so a later bindMedia can reuse them.
     */
    public void stop() {
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (player != null) {
            player.stopPlayback();
        }
    }

    /**
     * Identical to stop; nothing is detached or nulled.
     */
    public void release() {
        stop();
    }

    /** Set by resetPlayer: the next bindMedia binds even the same media again. */
    private boolean rebind;

    /**
     * Pauses playback (the next bindMedia stops it) and has the next bindMedia bind the media
     * again; with showLoading the loading overlay is shown until then. The bound media stays, as
     * the player's pending download, preparation or queued message still reads it.
     */
    public void resetPlayer(boolean showLoading) {
        pause();
        rebind = true;
        if (showLoading) {
            loadingLayout.setVisibility(VISIBLE);
        }
    }

    public void restart() {
        // Video is restarted by releasing the player and pressing its start button, which sets
        // playback up again from the beginning.
        if (videoPlayer != null && !TextUtils.isEmpty(mediaEntity.getVideoUrl())) {
            videoPlayer.release();
            videoPlayer.startButton.performClick();
        }
        // Audio is restarted by seeking to 0 and starting again; the stop overlay is hidden and
        // the bars are put in the same playing layout that onPrepared uses.
        if (player != null && TextUtils.isEmpty(mediaEntity.getVideoUrl())) {
            player.mediaPlayer.seekTo(0);
            player.startPlayback();
            stopLayout.setVisibility(GONE);

            // The playing layout used throughout: in LESSON the bottom bar is shown and the lesson
            // info hidden, and in other modes only the bottom bar is touched.
            if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                bottomBar.setVisibility(VISIBLE);
                bottomInfo.setVisibility(GONE);
            } else {
                bottomBar.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * videoPlayer is never reset to null, so it decides the result only while it is attached to
     * this view.
     */
    public boolean isPlaying() {
        boolean playing = false;
        if (videoPlayer != null && videoPlayer.getParent() == this) {
            playing = videoPlayer.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING;
        } else if (player != null) {
            playing = player.isPlaying();
        }
        return playing;
    }

    /**
     * entity must not be null. Binding the same media again is ignored, so a repeated call does
     * not restart playback; after resetPlayer it binds again.
     */
    public void bindMedia(MediaDataEntity entity) {
        // Repeats are detected by video URL when the bound item has one, otherwise by audio URL,
        // ignoring case. For example, bound audio "x.mp3" and new audio "X.MP3" return early. A
        // change in lock state or price under the same URL is also ignored. If the bound item has
        // neither URL, every call rebinds.
        if (mediaEntity != null && !rebind) {
            if (!TextUtils.isEmpty(mediaEntity.getVideoUrl()) && mediaEntity.getVideoUrl().equalsIgnoreCase(entity.getVideoUrl()))
                return;
            if (TextUtils.isEmpty(mediaEntity.getVideoUrl()) && !TextUtils.isEmpty(mediaEntity.getAudioUrl()) && mediaEntity.getAudioUrl().equalsIgnoreCase(entity.getAudioUrl())) {
                return;
            }
        }
        mediaEntity = entity;
        // Cleared here so that later calls with the same media are ignored again.
        rebind = false;
        // The previous video view is released and detached before anything new is added, so at
        // most one player view is a child at a time.
        if (videoPlayer != null) {
            videoPlayer.release();
            removeView(videoPlayer);
        }

        // A non-null audioPlayerView means its child views were found, so stopLayout exists here;
        // removeView is a no-op if the view was not attached.
        if (audioPlayerView != null) {
            if (player != null) {
                player.stopPlayback();
            }
            removeView(audioPlayerView);
            stopLayout.setVisibility(GONE);
        }
        // Media counts as locked only when it is not unlocked and both prices are non-empty. A
        // missing price lets it play. Only the else branch rebuilds the players torn down above.
        if (!mediaEntity.isUnLocked() && !TextUtils.isEmpty(mediaEntity.getPriceWork()) && !TextUtils.isEmpty(mediaEntity.getPriceAlbum())) {
            unlockLayout.setVisibility(VISIBLE);
            backgroundView.setVisibility(VISIBLE);
            // The cover is loaded by appending the size suffix directly to getCoverUrl(); a null
            // cover URL would format as the text "null" followed by the suffix.
            imageLoader.displayImage(String.format("%s%s", mediaEntity.getCoverUrl(), "&size=600x"), backgroundView, CommonUtils2.createImageOptions());

            // A discount below 1 on either price counts as a member reduction and shows the hint.
            // For example, work 0.8 and album 1 still show it. Values of 1 or more mean no
            // reduction.
            if (mediaEntity.getVipDiscountWork() < 1 || mediaEntity.getVipDiscountAlbum() < 1) {
                showVipHint();
            } else
                unlockDescription.setVisibility(GONE);

            // Three cases. A discount of 0 or less shows the old price next to the members-free
            // text. A discount between 0 and 1 shows the old and the discounted price. A discount
            // of 1 or more shows the plain price only.
            if (mediaEntity.getVipDiscountWork() <= 0)
                setDiscountPriceText(unlockWork, "购买本作品", CommonUtils2.formatPrice(mediaEntity.getPriceWork()), "会员免费");
            else if (mediaEntity.getVipDiscountWork() > 0 && mediaEntity.getVipDiscountWork() < 1) {
                // Example: price "30" with discount 0.8 gives 24.0, formatted as "24.00" before
                // formatPrice. Float.parseFloat throws NumberFormatException for a non-numeric
                // price, but only in this branch.
                String discountWork = String.format("%.2f", Float.parseFloat(mediaEntity.getPriceWork()) * mediaEntity.getVipDiscountWork());
                setDiscountPriceText(unlockWork, "购买本作品", CommonUtils2.formatPrice(mediaEntity.getPriceWork()), CommonUtils2.formatPrice(discountWork));
            } else
                setPriceText(unlockWork, "购买本作品", CommonUtils2.formatPrice(mediaEntity.getPriceWork()));

            // The album price follows the same three discount cases as the work price above.
            if (mediaEntity.getVipDiscountAlbum() <= 0)
                setDiscountPriceText(unlockAlbum, "购买全部", CommonUtils2.formatPrice(mediaEntity.getPriceAlbum()), "会员免费");
            else if (mediaEntity.getVipDiscountAlbum() > 0 && mediaEntity.getVipDiscountAlbum() < 1) {
                String discountAlbum = String.format("%.2f", Float.parseFloat(mediaEntity.getPriceAlbum()) * mediaEntity.getVipDiscountAlbum());
                setDiscountPriceText(unlockAlbum, "购买全部", CommonUtils2.formatPrice(mediaEntity.getPriceAlbum()), CommonUtils2.formatPrice(discountAlbum));
            } else
                setPriceText(unlockAlbum, "购买全部", CommonUtils2.formatPrice(mediaEntity.getPriceAlbum()));

        } else {
            // Unlocked media, or media that lacks a price, hides the purchase overlay and its
            // blurred background before a player is built.
            unlockLayout.setVisibility(GONE);
            backgroundView.setVisibility(GONE);

            // An empty video URL selects the audio view; if the audio URL is empty too, only the
            // cover and toggles are shown and no playback starts.
            if (TextUtils.isEmpty(mediaEntity.getVideoUrl())) {
                if (audioPlayerView == null) {
                    // With a null root the layout's own root params are dropped; addView below
                    // supplies MATCH_PARENT params instead.
                    audioPlayerView = LayoutInflater.from(context).inflate(R.layout.layout_app_audio_player_simple, null);
                    coverImage = (ImageView) audioPlayerView.findViewById(R.id.iv_cover);
                    pictureLayout = (RelativeLayout) audioPlayerView.findViewById(R.id.rl_picture);
                    topBar = (RelativeLayout) audioPlayerView.findViewById(R.id.rl_top_bar);
                    leftImage = (ImageView) audioPlayerView.findViewById(R.id.iv_left);
                    rightImage = (ImageView) audioPlayerView.findViewById(R.id.iv_right);
                    titleView = (TextView) audioPlayerView.findViewById(R.id.tv_title);
                    bottomBar = (RelativeLayout) audioPlayerView.findViewById(R.id.rl_bottom_bar);
                    explainView = (TextView) audioPlayerView.findViewById(R.id.tv_explain);
                    staveView = (TextView) audioPlayerView.findViewById(R.id.tv_stave);
                    progressBar = (SeekBar) audioPlayerView.findViewById(R.id.sb_progress);
                    bottomInfo = (RelativeLayout) audioPlayerView.findViewById(R.id.rl_bottom_info);
                    difficultyBar = (RatingBar) audioPlayerView.findViewById(R.id.rb_difficulty);
                    bottomTitle = (TextView) audioPlayerView.findViewById(R.id.tv_title_bottom);
                    joinNumView = (TextView) audioPlayerView.findViewById(R.id.tv_join_num);
                    stopLayout = (LinearLayout) audioPlayerView.findViewById(R.id.ll_stop);
                    // This listener makes the stop overlay clickable, so taps on it do not reach
                    // audioPlayerView, whose click would pause playback.
                    stopLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    tvContinue = (TextView) audioPlayerView.findViewById(R.id.tv_continue);
                    tvReplay = (TextView) audioPlayerView.findViewById(R.id.tv_replay);
                    // Taps on the audio view go to onClick, where the rl_audio_simple branch
                    // pauses playback while it is playing.
                    audioPlayerView.setOnClickListener(this);
                    leftImage.setOnClickListener(this);
                    rightImage.setOnClickListener(this);
                    tvContinue.setOnClickListener(this);
                    tvReplay.setOnClickListener(this);
                }
                // Added on every audio bind because the teardown above removed it; adding it while
                // it still had a parent would throw IllegalStateException.
                addView(audioPlayerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // SCHEDULE and unknown modes show no top bar or lesson info. SCAN shows only the
                // close icon. LESSON shows the back and share icons, the title and the lesson info
                // with title, difficulty and join count.
                switch (mediaEntity.getMode()) {
                    case SCHEDULE:
                        topBar.setVisibility(GONE);
                        bottomInfo.setVisibility(GONE);
                        break;
                    case SCAN:
                        topBar.setVisibility(VISIBLE);
                        leftImage.setImageResource(R.drawable.selector_close_down);
                        rightImage.setVisibility(GONE);
                        titleView.setVisibility(GONE);
                        bottomInfo.setVisibility(GONE);
                        break;
                    case LESSON:
                        topBar.setVisibility(VISIBLE);
                        leftImage.setImageResource(R.drawable.selector_back_mp);
                        rightImage.setVisibility(VISIBLE);
                        rightImage.setImageResource(R.drawable.selector_share_lesson);
                        titleView.setVisibility(VISIBLE);
                        titleView.setText("练习课程");
                        bottomInfo.setVisibility(VISIBLE);
                        bottomTitle.setText(mediaEntity.getTitle());
                        difficultyBar.setRating(mediaEntity.getDifficulty());
                        joinNumView.setText(String.format("%s人参与", mediaEntity.getJoinNum()));
                        break;
                    default:
                        topBar.setVisibility(GONE);
                        bottomInfo.setVisibility(GONE);
                        break;
                }
                imageLoader.displayImage(String.format("%s%s", mediaEntity.getCoverUrl(), "&size=600x"), coverImage, CommonUtils2.createImageOptions());
                // The button appears only if a stave listener was set before binding and there are
                // stave images. A tap deselects explain, so at most one of the two is selected,
                // then toggles stave and reports the new state. isFastClick drops rapid repeat
                // taps.
                if (staveListener != null && mediaEntity.getStaveImages() != null && mediaEntity.getStaveImages().size() > 0) {
                    staveView.setVisibility(VISIBLE);
                    staveView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DensityUtils.isFastClick()) {
                                explainView.setSelected(false);
                                staveView.setSelected(!staveView.isSelected());
                                staveListener.onMediaStaveSelected(staveView.isSelected());
                            }
                        }
                    });
                } else {
                    staveView.setVisibility(GONE);
                }
                // Mirrors the stave toggle, shown only with an explain listener and a non-empty
                // explain URL; a tap clears the stave selection.
                if (explainListener != null && !TextUtils.isEmpty(mediaEntity.getExplainUrl())) {
                    explainView.setVisibility(VISIBLE);
                    explainView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DensityUtils.isFastClick()) {
                                staveView.setSelected(false);
                                explainView.setSelected(!explainView.isSelected());
                                explainListener.onMediaExplainSelected(explainView.isSelected());
                            }
                        }
                    });
                } else {
                    explainView.setVisibility(GONE);
                }

                // Without an audio URL no Player is created or started, and a Player from an
                // earlier bind is left as it was.
                if (TextUtils.isEmpty(mediaEntity.getAudioUrl())) {
                    bottomBar.setVisibility(GONE);
                } else {
                    if (player == null) {
                        player = new Player();
                    }
                    // In LESSON the bottom bar stays hidden until onPrepared shows it.
                    if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                        bottomBar.setVisibility(GONE);
                    } else {
                        bottomBar.setVisibility(VISIBLE);
                    }
                    // The seek is applied only when the drag ends. The bar's range comes from the
                    // duration given to onPrepared, so its progress is passed to seekTo unchanged.
                    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            player.mediaPlayer.seekTo(seekBar.getProgress());
                        }
                    });
                    // The listener is replaced on each audio bind; its callbacks read the
                    // mediaEntity field at callback time, so they follow the latest bound mode.
                    player.setOnPlayListener(new Player.OnPlayListener() {
                        @Override
                        public void onPrepared(int duration) {
                            // Preparation puts the bars in the playing layout, hides the stop
                            // overlay and resets the bar to 0 with its max set to the duration.
                            if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                                bottomBar.setVisibility(VISIBLE);
                                bottomInfo.setVisibility(GONE);
                            } else {
                                bottomBar.setVisibility(VISIBLE);
                            }
                            stopLayout.setVisibility(GONE);
                            progressBar.setProgress(0);
                            progressBar.setMax(duration);
                            if (listener != null) {
                                listener.onPrepared();
                            }
                        }

                        @Override
                        public void onEnded() {
                            // At the end, LESSON swaps the bottom bar for the lesson info. The
                            // stop overlay then offers only replay, since continue is hidden.
                            if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                                bottomBar.setVisibility(GONE);
                                bottomInfo.setVisibility(VISIBLE);
                            } else {
                                bottomBar.setVisibility(VISIBLE);
                            }
                            tvContinue.setVisibility(GONE);
                            stopLayout.setVisibility(VISIBLE);
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }

                        @Override
                        public void onUpdate(int progress) {
                            progressBar.setProgress(progress);
                        }
                    });
                    player.play(mediaEntity.getAudioUrl(), null, false);
                }

            } else {
                // The subclass is chosen by the mode of the video entity and kept for later binds
                // until a bind needs a lesson player where there is none, or the reverse.
                if (videoPlayer == null || (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) != (videoPlayer instanceof JCMediaPlayerLesson)) {
                    // Example: a SCHEDULE bind followed by a SCAN bind keeps the simple player
                    // built for SCHEDULE, with its earlier type value and listeners, because
                    // neither mode is LESSON.
                    switch (mediaEntity.getMode()) {
                        case SCHEDULE:
                            // The simple player is built the same way for SCHEDULE, SCAN and
                            // unknown modes except for the setType value. Its prepared and
                            // complete callbacks check listener when they fire, so a listener set
                            // after binding still receives them.
                            videoPlayer = new JCMediaPlayerSimple(context);
                            ((JCMediaPlayerSimple) videoPlayer).setType(235);
                            ((JCMediaPlayerSimple) videoPlayer).setOnPreparedListener(new JCMediaPlayerSimple.OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    if (listener != null)
                                        listener.onPrepared();
                                }
                            });
                            ((JCMediaPlayerSimple) videoPlayer).setOnCompleteListener(new JCMediaPlayerSimple.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    if (listener != null)
                                        listener.onComplete();
                                }
                            });
                            break;
                        case SCAN:
                            videoPlayer = new JCMediaPlayerSimple(context);
                            ((JCMediaPlayerSimple) videoPlayer).setType(234);
                            ((JCMediaPlayerSimple) videoPlayer).setOnPreparedListener(new JCMediaPlayerSimple.OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    if (listener != null)
                                        listener.onPrepared();
                                }
                            });
                            ((JCMediaPlayerSimple) videoPlayer).setOnCompleteListener(new JCMediaPlayerSimple.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    if (listener != null)
                                        listener.onComplete();
                                }
                            });
                            break;
                        case LESSON:
                            // The lesson subclass takes no type value; it only forwards its
                            // prepared and complete events.
                            videoPlayer = new JCMediaPlayerLesson(context);
                            ((JCMediaPlayerLesson) videoPlayer).setOnPreparedListener(new JCMediaPlayerLesson.OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    if (listener != null)
                                        listener.onPrepared();
                                }
                            });
                            ((JCMediaPlayerLesson) videoPlayer).setOnCompleteListener(new JCMediaPlayerLesson.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    if (listener != null)
                                        listener.onComplete();
                                }
                            });
                            break;
                        default:
                            videoPlayer = new JCMediaPlayerSimple(context);
                            ((JCMediaPlayerSimple) videoPlayer).setType(233);
                            ((JCMediaPlayerSimple) videoPlayer).setOnPreparedListener(new JCMediaPlayerSimple.OnPreparedListener() {
                                @Override
                                public void onPrepared() {
                                    if (listener != null)
                                        listener.onPrepared();
                                }
                            });
                            ((JCMediaPlayerSimple) videoPlayer).setOnCompleteListener(new JCMediaPlayerSimple.OnCompleteListener() {
                                @Override
                                public void onComplete() {
                                    if (listener != null)
                                        listener.onComplete();
                                }
                            });
                            break;
                    }

                }
                // Re-added on every video bind because the teardown above detached it.
                addView(videoPlayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                videoPlayer.backButton.setOnClickListener(this);
                imageLoader.displayImage(String.format("%s%s", mediaEntity.getCoverUrl(), "&size=600x"), videoPlayer.thumbImageView, CommonUtils2.createImageOptions());
                // Only the simple player carries stave and explain toggles, under the same
                // conditions as the audio view; the lesson player shows neither.
                if (videoPlayer instanceof JCMediaPlayerSimple) {
                    if (staveListener != null && mediaEntity.getStaveImages() != null && mediaEntity.getStaveImages().size() > 0) {
                        ((JCMediaPlayerSimple) videoPlayer).getTVStave().setVisibility(VISIBLE);
                        ((JCMediaPlayerSimple) videoPlayer).setOnStaveSelectedListener(new JCMediaPlayerSimple.OnStaveSelectedListener() {
                            @Override
                            public void onStaveSelected(boolean isSelected) {
                                staveListener.onMediaStaveSelected(isSelected);
                            }
                        });
                    } else {
                        ((JCMediaPlayerSimple) videoPlayer).getTVStave().setVisibility(GONE);
                    }
                    if (explainListener != null && !TextUtils.isEmpty(mediaEntity.getExplainUrl())) {
                        ((JCMediaPlayerSimple) videoPlayer).getTVExplain().setVisibility(VISIBLE);
                        ((JCMediaPlayerSimple) videoPlayer).setOnExplainSelectedListener(new JCMediaPlayerSimple.OnExplainSelectedListener() {
                            @Override
                            public void onExplainSelected(boolean isSelected) {
                                explainListener.onMediaExplainSelected(isSelected);
                            }
                        });
                    } else {
                        ((JCMediaPlayerSimple) videoPlayer).getTVExplain().setVisibility(GONE);
                    }
                }
                // SCHEDULE, SCAN and unknown modes start at once by pressing the start button.
                // LESSON is only set up, with its share icon shown when a share link exists, and
                // waits for a start press or restart.
                switch (mediaEntity.getMode()) {
                    case SCHEDULE:
                        videoPlayer.setUp(mediaEntity.getVideoUrl(), 1, mediaEntity.getTitle());
                        videoPlayer.startButton.performClick();
                        break;
                    case SCAN:
                        videoPlayer.setUp(mediaEntity.getVideoUrl(), 1, mediaEntity.getTitle());
                        videoPlayer.startButton.performClick();
                        break;
                    case LESSON:
                        if (TextUtils.isEmpty(mediaEntity.getShareLink())) {
                            ((JCMediaPlayerLesson) videoPlayer).rightIcon.setVisibility(GONE);
                        } else {
                            ((JCMediaPlayerLesson) videoPlayer).rightIcon.setVisibility(VISIBLE);
                            ((JCMediaPlayerLesson) videoPlayer).rightIcon.setOnClickListener(this);
                        }
                        ((JCMediaPlayerLesson) videoPlayer).setLessonInfo(mediaEntity.getTitle(), mediaEntity.getDifficulty(), mediaEntity.getJoinNum());
                        videoPlayer.setUp(mediaEntity.getVideoUrl(), 1, "练习课程");
                        break;
                    default:
                        videoPlayer.setUp(mediaEntity.getVideoUrl(), 1, mediaEntity.getTitle());
                        videoPlayer.startButton.performClick();
                        break;
                }

            }
        }
        // Reached by every bind that does not return early, locked or not, so this hides whatever
        // showLoading or resetPlayer put up.
        loadingLayout.setVisibility(GONE);
    }

    /**
     * Requires a prior bindMedia. Audio media needs the audio view to have been inflated. For
     * video, only the simple player has a stave toggle; a lesson player ignores the call.
     */
    public void setStaveSelected(boolean isSelected) {
        if (TextUtils.isEmpty(mediaEntity.getVideoUrl())) {
            staveView.setSelected(isSelected);
        } else if (videoPlayer != null && videoPlayer instanceof JCMediaPlayerSimple) {
            ((JCMediaPlayerSimple) videoPlayer).getTVStave().setSelected(isSelected);
        }
    }

    /**
     * Same rules as setStaveSelected, applied to the explain toggle.
     */
    public void setExplainSelected(boolean isSelected) {
        if (TextUtils.isEmpty(mediaEntity.getVideoUrl())) {
            explainView.setSelected(isSelected);
        } else if (videoPlayer != null && videoPlayer instanceof JCMediaPlayerSimple) {
            ((JCMediaPlayerSimple) videoPlayer).getTVExplain().setSelected(isSelected);
        }
    }

    public void setOnMediaExplainSelectedListener(OnMediaExplainSelectedListener explainListener) {
        this.explainListener = explainListener;
    }

    public void setOnMediaStaveSelectedListener(OnMediaStaveSelectedListener staveListener) {
        this.staveListener = staveListener;
    }

    public void setAppMediaPlayerListener(AppMediaPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The hint is plain text followed by an appended span drawn in the price colour.
     */
    private void showVipHint() {
        unlockDescription.setVisibility(VISIBLE);
        unlockDescription.setText("会员享受更多优惠，");
        SpannableString string = new SpannableString("成为会员");
        string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockDescription.append(string);
    }

    /**
     * Example: description, "30" and "24.00" give two lines; the second reads "￥30/" followed by
     * "24.00" in the price colour.
     */
    private void setDiscountPriceText(TextView content, String description, String priceOld, String priceNew) {
        content.setText(String.format("%s\n￥%s/", description, priceOld));
        SpannableString string = new SpannableString(priceNew);
        string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append(string);
    }

    /**
     * Like setDiscountPriceText but with one price: the currency sign ends the first text, and
     * only the price itself is coloured.
     */
    private void setPriceText(TextView content, String description, String price) {
        content.setText(String.format("%s\n￥", description));
        SpannableString string = new SpannableString(price);
        string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append(string);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the unlock, left, right and back events are forwarded only when a
        // listener has been set.
        int viewId = v.getId();
        if (viewId == R.id.tv_unlock_description) {
            if (listener != null)
                listener.onUnlockDescription();
        } else if (viewId == R.id.tv_unlock_work) {
            if (listener != null)
                listener.onUnlockWork();
        } else if (viewId == R.id.tv_unlock_album) {
            if (listener != null)
                listener.onUnlockAlbum();
        } else if (viewId == R.id.rl_loading) {

        } else if (viewId == R.id.rl_audio_simple) {
            // A tap on the audio view pauses only while audio is playing, then shows the stop
            // overlay with both continue and replay. In LESSON the lesson info replaces the bottom
            // bar.
            if (player != null && mediaEntity != null && player.isPlaying()) {
                player.pausePlayback();
                tvContinue.setVisibility(VISIBLE);
                stopLayout.setVisibility(VISIBLE);

                if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                    bottomBar.setVisibility(GONE);
                    bottomInfo.setVisibility(VISIBLE);
                } else {
                    bottomBar.setVisibility(VISIBLE);
                }
            }
        } else if (viewId == R.id.iv_left) {
            if (listener != null)
                listener.onLeft();
        } else if (viewId == R.id.iv_right) {
            if (listener != null)
                listener.onRight();
        } else if (viewId == R.id.ll_stop) {

        } else if (viewId == R.id.tv_continue) {
            // Continue resumes from the paused position without seeking, then restores the playing
            // layout.
            player.startPlayback();
            stopLayout.setVisibility(GONE);

            if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                bottomBar.setVisibility(VISIBLE);
                bottomInfo.setVisibility(GONE);
            } else {
                bottomBar.setVisibility(VISIBLE);
            }
        } else if (viewId == R.id.tv_replay) {
            // Replay seeks to 0 before starting, so playback begins again from the start even
            // after onEnded.
            player.mediaPlayer.seekTo(0);
            player.startPlayback();
            stopLayout.setVisibility(GONE);

            if (mediaEntity.getMode() == MediaDataEntity.Mode.LESSON) {
                bottomBar.setVisibility(VISIBLE);
                bottomInfo.setVisibility(GONE);
            } else {
                bottomBar.setVisibility(VISIBLE);
            }
        } else if (viewId == R.id.back) {
            // The video player's back button reports the same onLeft event as the audio view's
            // left icon.
            if (listener != null)
                listener.onLeft();
        }
    }

    /**
     * Called with the toggle's new selection state from either the audio view's stave button or
     * the simple video player's.
     */
    public interface OnMediaStaveSelectedListener {
        void onMediaStaveSelected(boolean isSelected);
    }

    public interface OnMediaExplainSelectedListener {
        void onMediaExplainSelected(boolean isSelected);
    }

    /**
     * onPrepared and onComplete come from whichever player is bound; the other methods report taps
     * on the icons and on the unlock overlay.
     */
    public interface AppMediaPlayerListener {
        void onComplete();

        void onPrepared();

        void onLeft();

        void onRight();

        void onUnlockDescription();

        void onUnlockWork();

        void onUnlockAlbum();
    }
}
