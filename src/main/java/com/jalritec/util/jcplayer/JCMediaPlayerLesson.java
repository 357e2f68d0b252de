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

/**
 * Player variant with an extra bottom info strip (title, difficulty, join count) that takes turns
 * with the bottom controller, depending on state and on n.
 */
public class JCMediaPlayerLesson extends JCVideoPlayerStandard {
    public LinearLayout bottomController;
    public RelativeLayout bottomInfo;
    public RatingBar difficultyBar;
    public TextView title;
    public TextView joinNum;
    public ImageView rightIcon;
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
        return R.layout.layout_jc_media_player_lesson;
    }


    @Override
    public void a(Context context) {
        super.a(context);
        // setLessonInfo and setUiWitStateAndScreen use these fields without null checks, so each
        // id must exist in the lesson layout.
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        bottomController = (LinearLayout) findViewById(R.id.ll_bottom_controller);
        bottomInfo = (RelativeLayout) findViewById(R.id.rl_bottom_info);
        difficultyBar = (RatingBar) findViewById(R.id.rb_difficulty);
        title = (TextView) findViewById(R.id.tv_title);
        joinNum = (TextView) findViewById(R.id.tv_join_num);
    }

    @Override
    public boolean a(String url, int screen, Object... objects) {
        boolean result = super.a(url, screen, objects);
        // Views are changed only when super.a(...) returns true; on false they keep their previous
        // visibility.
        if (result) {
            W.setVisibility(VISIBLE);
            ac.setVisibility(VISIBLE);
            // The right icon is hidden only when n is 2.
            if (n == 2) {
                rightIcon.setVisibility(GONE);
            } else {
                rightIcon.setVisibility(VISIBLE);
            }
        }
        return result;
    }

    @Override
    public void a() {
        super.a();
        // The listener runs after super.a() has finished; with no listener set nothing else
        // happens.
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    public void setLessonInfo(String title, float difficulty, int joinNumValue) {
        this.title.setText(title);
        this.difficultyBar.setRating(difficulty);
        // The count is boxed and printed with %s, so 12 gives "12人参与".
        joinNum.setText(String.format("%s人参与", Integer.valueOf(joinNumValue)));
    }

    @Override
    public void b() {
        super.b();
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
        // This reads m after the base class has updated the UI. Only 0, 2, 5 and 6 change the
        // bottom rows; other values leave them as they were.
        switch (m) {
            case 0:
                B.setVisibility(VISIBLE);
                C.setVisibility(VISIBLE);
                bottomController.setVisibility(GONE);
                bottomInfo.setVisibility(VISIBLE);
                break;
            case 2:
                bottomController.setVisibility(VISIBLE);
                bottomInfo.setVisibility(GONE);
                break;
            case 5:
            case 6:
                // In 5 and 6 the controller is shown when n is 2, and the info strip is shown
                // otherwise.
                if (!(n == 2)) {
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

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

}
