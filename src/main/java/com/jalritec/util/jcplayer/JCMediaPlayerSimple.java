/*
 * Extends JCVideoPlayerStandard with its own layout and two toggle labels, stave and explain, that
 * work as an exclusive pair. A click on either one clears the other, flips its own selected state
 * and reports the new state to its listener. The type field decides how setUp arranges the back
 * button, title and top container. setUiWitStateAndScreen adds extra handling only for type 233.
 * Completion and preparation events from the base player go to optional listeners after the base
 * handling.
 */
package com.jalritec.util.jcplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.util.DensityUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class JCMediaPlayerSimple extends JCVideoPlayerStandard {

    /**
     * The selected state is toggled by clicks. After each handled click, at most one of staveView
     * and explainView is selected.
     */
    private TextView staveView;

    private TextView explainView;

    private OnCompleteListener completeListener;

    private OnPreparedListener preparedListener;

    /**
     * While this is null, clicks on the stave view are ignored and its selection does not change.
     */
    private OnStaveSelectedListener staveListener;

    private OnExplainSelectedListener explainListener;

    /**
     * 233 uses the default branch in setUp(...) and is the only value handled in
     * setUiWitStateAndScreen.
     */
    private int type = 233;

    public JCMediaPlayerSimple(Context context) {
        super(context);
    }

    public JCMediaPlayerSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_jc_media_player_simple;
    }


    @Override
    public void init(Context context) {
        super.init(context);
        staveView = (TextView) findViewById(R.id.tv_stave);
        // explainView is assigned below, but it is only read when a click happens, after
        // init(context) has returned.
        staveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When DensityUtils.isFastClick() returns true, the click is dropped. Example:
                // with explain selected and stave not, a click here sets explain to false and
                // stave to true, and the listener gets true. A second click sets stave back to
                // false, and the listener gets false.
                if (DensityUtils.isFastClick() || staveListener == null) {
                    return;
                }
                explainView.setSelected(false);
                staveView.setSelected(!staveView.isSelected());
                staveListener.onStaveSelected(staveView.isSelected());
            }
        });
        explainView = (TextView) findViewById(R.id.tv_explain);
        explainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This mirrors the stave handler, with the roles of the two views swapped.
                if (DensityUtils.isFastClick() || explainListener == null) {
                    return;
                }
                staveView.setSelected(false);
                explainView.setSelected(!explainView.isSelected());
                explainListener.onExplainSelected(explainView.isSelected());
            }
        });
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        // Types 234 and 235 have their own branches. Every other value, including 233, uses the
        // default branch. Each branch reads currentScreen as set by the base setUp.
        switch (type) {
            case 234:
                // In this type the back button shows a different image and is always visible, and
                // the title appears only when currentScreen is 2.
                backButton.setImageResource(R.drawable.selector_close_down);
                backButton.setVisibility(VISIBLE);
                if (currentScreen == 2) {
                    titleTextView.setVisibility(VISIBLE);
                } else {
                    titleTextView.setVisibility(INVISIBLE);
                }
                break;
            case 235:
                // This type changes only the top container and leaves the back button and title as
                // the base setUp set them.
                if (currentScreen == 2) {
                    topContainer.setVisibility(VISIBLE);
                } else {
                    topContainer.setVisibility(INVISIBLE);
                }
                break;
            default:
                topContainer.setVisibility(VISIBLE);
                titleTextView.setVisibility(VISIBLE);
                if (currentScreen == 2) {
                    backButton.setVisibility(VISIBLE);
                } else {
                    backButton.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        // Only type 233 adds anything here. For currentState 0 or 3 it re-shows both containers
        // after the base call; all other combinations keep the base result.
        switch (type) {
            case 233:
                switch (currentState) {
                    case 0:
                    case 3:
                        topContainer.setVisibility(View.VISIBLE);
                        bottomContainer.setVisibility(View.VISIBLE);
                        break;

                    default:
                }
                break;
        }
    }

    @Override
    public void onAutoCompletion() {
        // The listener runs after the base completion handling.
        super.onAutoCompletion();
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    /**
     * Affects only later calls to setUp(...) and setUiWitStateAndScreen; views already shown are not
     * refreshed.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setOnCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnStaveSelectedListener(OnStaveSelectedListener staveListener) {
        this.staveListener = staveListener;
    }

    public void setOnExplainSelectedListener(OnExplainSelectedListener explainListener) {
        this.explainListener = explainListener;
    }

    /**
     * Null until init(context) has run.
     */
    public TextView getTVExplain() {
        return explainView;
    }

    /**
     * Like getTVExplain, this is null before init(context). Calling setSelected on it directly
     * does not notify staveListener.
     */
    public TextView getTVStave() {
        return staveView;
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnStaveSelectedListener {
        /**
         * Receives the stave view's selected state after the toggle, so true means it has just
         * become selected.
         */
        void onStaveSelected(boolean selected);
    }

    public interface OnExplainSelectedListener {
        void onExplainSelected(boolean selected);
    }

}
