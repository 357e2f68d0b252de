/*
 * Builds a themed confirmation dialog. The Builder setters write the title, content, button texts
 * and listener straight into one ConfirmDialog instance. create() then inflates the layout, binds
 * those values to the views and applies the back-key and outside-touch setting, so every setter
 * must be called before create(). The confirm button always dismisses and then calls the optional
 * listener. The cancel button, shown only for non-empty text, just dismisses.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * 带标题、内容、确认按钮和可选取消按钮的自定义弹出框
 */
public class ConfirmDialog extends Dialog {
    private CharSequence title;
    private CharSequence content;
    /**
     * 确认按钮的文字和监听
     */
    private CharSequence btnText;
    private CustomDialogInterface btnSingleOnClickListener;
    /**
     * 取消按钮的文字，为空时不显示取消按钮
     */
    private CharSequence cancelText;
    /**
     * 是否可以通过返回键取消
     */
    private boolean cancelAble = true;

    /**
     * Private so that dialogs are only obtained through Builder, which fixes the theme.
     */
    private ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        // Skipping super when cancelAble is false keeps the back key from closing the dialog.
        if (cancelAble) {
            super.onBackPressed();
        }
    }

    /**
     * 内部静态构建builder类
     */
    public static class Builder {
        /**
         * Held on the builder and copied to the dialog only in create(), so setCancelAble may be
         * called in any order with the other setters.
         */
        private boolean cancelAble = true;
        private ConfirmDialog dialog;

        public Builder(Context context) {
            dialog = new ConfirmDialog(context, R.style.qq_dialog_style);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            dialog.content = content;
            return this;
        }

        public Builder setSingleButton(CharSequence text, CustomDialogInterface listener) {
            dialog.btnText = text;
            dialog.btnSingleOnClickListener = listener;
            return this;
        }

        public Builder setCancelButton(CharSequence text) {
            dialog.cancelText = text;
            return this;
        }

        public Builder setCancelAble(boolean cancelAble) {
            this.cancelAble = cancelAble;
            return this;
        }

        public ConfirmDialog create() {
            dialog.setContentView(R.layout.confirm_dialog);
            TextView titleView = (TextView) dialog.findViewById(R.id.confirm_title);
            TextView contentView = (TextView) dialog.findViewById(R.id.confirm_content);
            Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            titleView.setText(dialog.title);
            // A null or empty title hides the title view; the content view is always shown, even
            // with no text.
            titleView.setVisibility(TextUtils.isEmpty(dialog.title) ? View.GONE : View.VISIBLE);
            contentView.setText(dialog.content);
            btnSingle.setText(dialog.btnText);
            btnSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 先关闭再回调，回调里可以再次弹出对话框
                    dialog.dismiss();
                    if (dialog.btnSingleOnClickListener != null) {
                        dialog.btnSingleOnClickListener.onClick(v);
                    }
                }
            });
            if (TextUtils.isEmpty(dialog.cancelText)) {
                btnCancel.setVisibility(View.GONE);
            } else {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(dialog.cancelText);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            // One flag drives the back key, cancel and outside touch; e.g. setCancelAble(false)
            // with no cancel text leaves the confirm button as the only way to close the dialog.
            dialog.setCancelable(cancelAble);
            dialog.setCanceledOnTouchOutside(cancelAble);
            dialog.cancelAble = cancelAble;
            return dialog;
        }
    }
}
