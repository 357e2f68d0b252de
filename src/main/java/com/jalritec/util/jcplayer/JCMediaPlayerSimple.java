package com.jalritec.util.jcplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.yinyueba.common.utils.DensityUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * Player variant whose controls depend on type (233 by default, or 234 or 235). It also has two
 * toggle labels, stave and explain, of which at most one is selected.
 */
public class JCMediaPlayerSimple extends JCVideoPlayerStandard {

    private TextView staveView;

    private TextView explainView;

    private OnCompleteListener completeListener;

    private OnPreparedListener preparedListener;

    private OnStaveSelectedListener staveListener;

    private OnExplainSelectedListener explainListener;

    /**
     * 233 uses the default branch in a(...) and is the only value handled in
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
    public void a(Context context) {
        super.a(context);
        staveView = (TextView) findViewById(R.id.tv_stave);
        // explainView is assigned below, but it is only read when a click happens, after
        // a(context) has returned.
        staveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fast repeat clicks are dropped, and with no listener set the toggle does not
                // change.
                if (DensityUtils.isFastClick() || staveListener == null) {
                    return;
                }
                // The other label is cleared first, so stave and explain are never both selected;
                // the listener gets the new state.
                explainView.setSelected(false);
                staveView.setSelected(!staveView.isSelected());
                staveListener.onStaveSelected(staveView.isSelected());
            }
        });
        explainView = (TextView) findViewById(R.id.tv_explain);
        explainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
    public boolean a(String url, int screen, Object... objects) {
        boolean result = super.a(url, screen, objects);
        if (result) {
            // type must be set before this call. Any value other than 234 or 235 takes the default
            // branch.
            switch (type) {
                case 234:
                    W.setImageResource(R.drawable.selector_close_down);
                    W.setVisibility(VISIBLE);
                    if (n == 2) {
                        ac.setVisibility(VISIBLE);
                    } else {
                        ac.setVisibility(INVISIBLE);
                    }
                    break;
                case 235:
                    if (n == 2) {
                        B.setVisibility(VISIBLE);
                    } else {
                        B.setVisibility(INVISIBLE);
                    }
                    break;
                default:
                    B.setVisibility(VISIBLE);
                    ac.setVisibility(VISIBLE);
                    if (n == 2) {
                        W.setVisibility(VISIBLE);
                    } else {
                        W.setVisibility(INVISIBLE);
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        // Only type 233 adds changes here. B and C are forced visible in states 0 and 3, and in
        // all other cases the base class result stands.
        switch (type) {
            case 233:
                switch (m) {
                    case 0:
                    case 3:
                        B.setVisibility(View.VISIBLE);
                        C.setVisibility(View.VISIBLE);
                        break;

                    default:
                }
                break;
        }
    }

    @Override
    public void a() {
        super.a();
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void b() {
        super.b();
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    /**
     * Affects only later calls to a(...) and setUiWitStateAndScreen; views already shown are not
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
     * Null until a(context) has run.
     */
    public TextView getTVExplain() {
        return explainView;
    }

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
        void onStaveSelected(boolean selected);
    }

    public interface OnExplainSelectedListener {
        void onExplainSelected(boolean selected);
    }

}
