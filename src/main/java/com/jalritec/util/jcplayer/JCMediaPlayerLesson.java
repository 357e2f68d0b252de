/*
 * Extends the JCVideoPlayerStandard player with a lesson layout that adds a bottom info row
 * (title, difficulty rating, participant count), a separate bottom control bar and a right-hand
 * icon. init binds these views, and setUp and setUiWitStateAndScreen change their visibility after
 * the base method has run. The result is that the info row and the control bar take turns in the
 * bottom area. Completion and preparation events from the base player are passed on to optional
 * listeners.
 */
package com.jalritec.util.jcplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class JCMediaPlayerLesson extends JCVideoPlayerStandard {
    /**
     * These public views are assigned in init(context) and stay null until then.
     */
    public LinearLayout bottomController;
    public RelativeLayout bottomInfo;
    public RatingBar difficultyBar;
    public TextView title;
    public TextView joinNum;
    public ImageView rightIcon;
    /**
     * Null by default, which means completion is not passed on.
     */
    private OnCompleteListener completeListener;
    private OnPreparedListener preparedListener;

    public JCMediaPlayerLesson(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JCMediaPlayerLesson(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        // The layout must contain the ids looked up in init, or findViewById returns null and the
        // later setVisibility or setText calls fail.
        return R.layout.layout_jc_media_player_lesson;
    }


    @Override
    public void init(Context context) {
        super.init(context);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        bottomController = (LinearLayout) findViewById(R.id.ll_bottom_controller);
        bottomInfo = (RelativeLayout) findViewById(R.id.rl_bottom_info);
        difficultyBar = (RatingBar) findViewById(R.id.rb_difficulty);
        title = (TextView) findViewById(R.id.tv_title);
        joinNum = (TextView) findViewById(R.id.tv_join_num);
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        // The base setUp lays out the controls on every call, so these are set after it each time.
        backButton.setVisibility(VISIBLE);
        titleTextView.setVisibility(VISIBLE);
        // The right icon is hidden only while currentScreen is 2 and is shown for every other
        // screen value.
        if (currentScreen == 2) {
            rightIcon.setVisibility(GONE);
        } else {
            rightIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        // The listener runs after super.onAutoCompletion() has finished; with no listener set nothing else
        // happens.
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    /**
     * Example: joinNumValue 12 yields "12人参与". All three views come from init, so this must not be
     * called before it.
     */
    public void setLessonInfo(String title, float difficulty, int joinNumValue) {
        this.title.setText(title);
        this.difficultyBar.setRating(difficulty);
        joinNum.setText(String.format("%s人参与", Integer.valueOf(joinNumValue)));
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        // This follows the same pattern as onAutoCompletion: the base handling runs first, then
        // the optional listener.
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    public void setOnCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        // This switches on the currentState field as left by the base call, not on the state
        // argument. States not listed keep whatever the base class and earlier calls set.
        switch (currentState) {
            case 0:
                topContainer.setVisibility(VISIBLE);
                bottomContainer.setVisibility(VISIBLE);
                bottomController.setVisibility(GONE);
                bottomInfo.setVisibility(VISIBLE);
                break;
            case 2:
                bottomController.setVisibility(VISIBLE);
                bottomInfo.setVisibility(GONE);
                break;
            case 5:
            case 6:
                // For states 5 and 6 the control bar is shown only while currentScreen is 2;
                // otherwise the info row replaces it.
                if (!(currentScreen == 2)) {
                    bottomController.setVisibility(GONE);
                    bottomInfo.setVisibility(VISIBLE);
                } else {
                    bottomController.setVisibility(VISIBLE);
                    bottomInfo.setVisibility(GONE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Invoked from onAutoCompletion after the base completion handling.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

}
