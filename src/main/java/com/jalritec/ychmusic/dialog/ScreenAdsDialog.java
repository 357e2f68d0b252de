/*
 * Builds, through the nested Builder, a dialog that shows a caller-supplied banner view above a
 * single button. The Builder creates the dialog up front, stores the banner, and writes the button
 * text and listener straight onto the dialog's fields. create then inflates the layout and applies
 * the cancel setting. That one flag governs both outside touches and the back key.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.jalritec.ychmusic.R;

/**
 * 带单按钮和轮播图的自定义弹出框
 */
public class ScreenAdsDialog extends Dialog {
    /**
     * 单个按钮的信息
     */
    private CharSequence btnText;
    /**
     * 监听单个按钮的监听
     */
    private CustomDialogInterface btnSingleOnClickListener;
    /**
     * 是否可以通过返回键取消
     */
    private boolean cancelAbe = true;

    @Override
    public void onBackPressed() {
        // The back key closes the dialog only when cancelling is allowed; otherwise the press is
        // ignored.
        if (cancelAbe) {
            super.onBackPressed();
        }
    }

    private ScreenAdsDialog(Context context) {
        super(context);
    }

    /**
     * @param context
     * @param theme   单独传递自定义显示的样式
     */
    private ScreenAdsDialog(Context context, int theme) {
        super(context, theme);

    }

    /**
     * 内部静态构建builder类
     */
    public static class Builder<T> {
        private Context context;
        private ConvenientBanner<T> banner;
        /**
         *默认可以取消
         */
        private boolean cancelAble = true;
        /**
         * 自定义dialog
         */
        private ScreenAdsDialog dialog;

        public Builder(Context context) {
            this.context = context;
            // The dialog exists from construction, so setSingleButton can write to its fields
            // before create.
            dialog = new ScreenAdsDialog(context,
                    R.style.qq_dialog_style);
        }

        /**
         * 设置轮播图
         *
         * @param ban
         * @return Builder
         */
        public Builder setBanner(ConvenientBanner<T> ban) {
            this.banner = ban;
            return this;
        }

        public Builder setSingleButton(CharSequence text, CustomDialogInterface listener) {
            // These are only stored here. initView reads them during create, so this must be
            // called before create to take effect.
            dialog.btnText = text;
            dialog.btnSingleOnClickListener = listener;
            return this;
        }

        public ScreenAdsDialog create() {
            // initView runs before the dialog is returned, because it sets the content view and
            // wires the button.
            initView();
            dialog.setCanceledOnTouchOutside(cancelAble);
            dialog.cancelAbe = cancelAble;
            return dialog;
        }

        public Builder setCancelAble(boolean cancleAble) {
            this.cancelAble = cancleAble;
            return this;
        }

        /**
         * 初始化View
         */
        private void initView() {
            dialog.setContentView(R.layout.creen_ads_dialog);
            //初始化控件属性
            final Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);
            btnSingle.setText(dialog.btnText);
            btnSingle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The listener runs and the dialog is dismissed when the finger lifts.
                    // Returning false still lets the button's own touch handling process the
                    // event.
                    if (v.getId() == R.id.btnSingle && MotionEvent.ACTION_UP == event.getAction()) {
                        //抬起时回调按钮的点击事件并关闭dialog
                        if (dialog.btnSingleOnClickListener != null) {
                            dialog.btnSingleOnClickListener.onClick(v);
                        }
                        dialog.dismiss();
                        return false;
                    }
                    return false;
                }
            });
            //放入轮播图
            RelativeLayout rl_banner = (RelativeLayout) dialog.findViewById(R.id.rl_banner);
            // Clears whatever the layout placed in the container before the banner goes in.
            rl_banner.removeAllViews();
            // With no banner set, the container is left empty.
            if(banner!=null){
                // A view can have only one parent, and addView throws if it already has one.
                // Detaching the banner first therefore lets the same banner instance be placed
                // into a new dialog.
                if (banner.getParent() instanceof ViewGroup) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
                rl_banner.addView(banner);
            }
        }
    }

}
