/*
 * Stand-in for the baoyz ActionSheet library (not served): a sheet of buttons that slides up from
 * the bottom of the activity, above a dimmed backdrop, with a cancel button below the others.
 * It is a support Fragment, so it is shown through the activity's fragment manager.
 */
package com.baoyz.actionsheet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Shows a sheet of buttons: the Builder fills the fields of one new sheet, and show() adds that
 * sheet as a fragment without a view of its own. onCreateView builds an overlay of a tappable
 * dimmed backdrop, one button per other title and a cancel button at the bottom, then attaches it
 * to the activity's decor view and returns null. Each tap goes through dismiss(), which removes
 * the fragment once. onDestroyView detaches the overlay, and onDestroy reports onDismiss with a
 * cancelled flag that stays true unless one of the other buttons was tapped. A sheet restored
 * after the activity is recreated dismisses itself.
 */
public class ActionSheet extends Fragment {

    /** Told which button was tapped (index among the other buttons) and when the sheet goes. */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private static final String TAG = "actionSheet";

    private String cancelTitle = "取消";
    private String[] otherTitles = new String[0];
    private boolean cancelableOnTouchOutside = true;
    private ActionSheetListener listener;
    private FrameLayout overlay;
    private boolean dismissed;
    private boolean cancelled = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /** Collects the sheet's buttons and listener, then shows it. */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private final ActionSheet sheet = new ActionSheet();

        public Builder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherTitles = titles == null ? new String[0] : titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            fragmentManager.beginTransaction().add(sheet, TAG).commitAllowingStateLoss();
            return sheet;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Brought back after the activity was recreated: its buttons and listener are gone.
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (dismissed) {
            return null;
        }
        Activity activity = getActivity();
        overlay = new FrameLayout(activity);
        View backdrop = new View(activity);
        backdrop.setBackgroundColor(0x88000000);
        backdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });
        overlay.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int gap = dp(8);
        panel.setPadding(gap, gap, gap, gap);
        panel.setClickable(true);
        for (int i = 0; i < otherTitles.length; i++) {
            final int index = i;
            Button button = makeButton(activity, otherTitles[i], Color.rgb(0x00, 0x7a, 0xff));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = false;
                    dismiss();
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            params.topMargin = i == 0 ? 0 : 1;
            panel.addView(button, params);
        }
        Button cancel = makeButton(activity, cancelTitle, Color.rgb(0xff, 0x3b, 0x30));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        cancelParams.topMargin = otherTitles.length == 0 ? 0 : gap;
        panel.addView(cancel, cancelParams);
        overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(200);
        backdrop.startAnimation(fade);
        TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        slide.setDuration(200);
        panel.startAnimation(slide);
        return null;
    }

    /** Takes the sheet away; the listener hears whether it went without a button choice. */
    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissed = true;
        if (listener != null) {
            listener.onDismiss(this, cancelled);
        }
    }

    private Button makeButton(Context context, String title, int textColor) {
        Button button = new Button(context);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setBackground(new ColorDrawable(Color.WHITE));
        return button;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
