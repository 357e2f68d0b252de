/*
 * Builds an AlertDialog with a title, a message and up to three buttons. show hands every argument
 * to createDialog and then displays the result, while createDialog returns the dialog without
 * showing it.
 */
package com.jalritec.yinyueba.common.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class DialogUtils {
    /*
     * 显示对话框
     * 
     * @param activity
     * 
     * @param title
     * 
     * @param msg
     * 
     * @param textPossitive 确定按钮文字
     * 
     * @param listenerPossitive 确定按钮监听
     * 
     * @param textNegative 取消按钮文字
     * 
     * @param listenerNegative 取消按钮监听
     */
    public static void show(Activity activity, String title, String msg, String textPossitive,
            DialogInterface.OnClickListener listenerPossitive, String textNegative,
            DialogInterface.OnClickListener listenerNegative, final String textNeutral,
            final DialogInterface.OnClickListener listenerNeutral) {
        AlertDialog dialog = createDialog(activity, title, msg, textPossitive, listenerPossitive, textNegative,
                listenerNegative, textNeutral, listenerNeutral);
        dialog.show();
    }

    public static AlertDialog createDialog(Activity activity, String title, String msg, String textPossitive,
            DialogInterface.OnClickListener listenerPossitive, String textNegative,
            DialogInterface.OnClickListener listenerNegative, final String textNeutral,
            final DialogInterface.OnClickListener listenerNeutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The positive button is always set, even when its text is null or empty.
        builder.setPositiveButton(textPossitive, listenerPossitive);
        // TextUtils.isEmpty treats null and "" alike, so a missing negative text leaves out both
        // the button and its listener; for example textNegative "" with a listener still gives a
        // dialog without a negative button.
        if (!TextUtils.isEmpty(textNegative)) {
            builder.setNegativeButton(textNegative, listenerNegative);
        }
        // The neutral button follows the same rule, so the dialog ends up with one, two or three
        // buttons.
        if (!TextUtils.isEmpty(textNeutral))
            builder.setNeutralButton(textNeutral, listenerNeutral);
        return builder.create();
    }

}
