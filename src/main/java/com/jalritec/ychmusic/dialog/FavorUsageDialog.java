/*
 * Builds a single-button notice dialog. The Builder setters store the title, content, button text
 * and listener on one FavorUsageDialog, and create() inflates the layout and copies them into its
 * views. Unlike the confirmation dialog, a null or empty title still leaves its view visible, and
 * both the back key and an outside touch close the dialog.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * 亲密度说明等提示：标题、说明文字和一个按钮
 */
public class FavorUsageDialog extends Dialog {
    private CharSequence title;
    private CharSequence content;
    private CharSequence btnText;
    private CustomDialogInterface btnSingleOnClickListener;

    /**
     * Private so that instances come only from Builder, with the shared dialog theme.
     */
    private FavorUsageDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private FavorUsageDialog dialog;

        public Builder(Context context) {
            dialog = new FavorUsageDialog(context, R.style.qq_dialog_style);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            dialog.content = content;
            return this;
        }

        /**
         * The button closes the dialog, then calls listener if there is one.
         */
        public Builder setSingleButton(CharSequence text, CustomDialogInterface listener) {
            dialog.btnText = text;
            dialog.btnSingleOnClickListener = listener;
            return this;
        }

        /**
         * Call once, after all setters: values set later are not copied into the views.
         */
        public FavorUsageDialog create() {
            dialog.setContentView(R.layout.favor_usage_dialog);
            ((TextView) dialog.findViewById(R.id.favor_title)).setText(dialog.title);
            ((TextView) dialog.findViewById(R.id.favor_content)).setText(dialog.content);
            Button button = (Button) dialog.findViewById(R.id.btnSingle);
            button.setText(dialog.btnText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first lets the listener open another dialog without this one
                    // still showing.
                    dialog.dismiss();
                    if (dialog.btnSingleOnClickListener != null) {
                        dialog.btnSingleOnClickListener.onClick(v);
                    }
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
