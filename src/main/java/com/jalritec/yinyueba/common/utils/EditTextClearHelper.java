/*
 * Makes an EditText clearable. A text watcher puts a clean drawable at the field's right edge
 * while it holds text and removes it once the field is empty. A touch listener clears the text
 * when a finger lifts inside the rightmost 36dp while text is present, then opens the soft
 * keyboard again.
 */
package com.jalritec.yinyueba.common.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.R;

public class EditTextClearHelper {
    public static void addClearButton(final Context context, final EditText etCleanable) {

        // 输入框添加文字变化事件监听
        etCleanable.addTextChangedListener(new TextWatcher() {

          // Remembers whether the drawable is set, so the compound drawables change only when the
          // text moves between empty and non-empty, not on every keystroke; it starts false.
          boolean isCleanBtnShowing;

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

          @Override
          public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
              if (isCleanBtnShowing) {
                etCleanable.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                isCleanBtnShowing = false;
              }
            } else {
              if (!isCleanBtnShowing) {
                etCleanable.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_clean, 0);
                isCleanBtnShowing = true;
              }
            }
          }
        });

        // 设置清除按钮点击清除事件
        etCleanable.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_UP:
                int x = (int) event.getX();
                if (!TextUtils.isEmpty(etCleanable.getText())) {
                  // The hit zone is measured back from the view's right edge: on a 1000px-wide
                  // field where 36dp is 108px, any release with x above 892 clears the text.
                  if (x > v.getWidth() - DensityUtils.dip2px(context, 36f)) {
                    etCleanable.setText("");
                    DensityUtils.showSoftInput(context, etCleanable);
                    // Returning true consumes the release; every other event returns false and
                    // gets the EditText's normal handling.
                    return true;
                  }
                }
                break;
            }
            return false;
          }
        });
  }
}
