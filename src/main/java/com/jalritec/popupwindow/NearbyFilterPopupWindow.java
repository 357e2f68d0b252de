/*
 * Shows a full-screen filter popup with a gender choice and two check boxes that the caller reads
 * back after the submit callback. Tapping the root layout dismisses without a callback. The submit
 * button dismisses first and then calls the inherited click listener, so the caller reads the
 * choices with getGender, isTeacherChecked and isAroundChecked while the views still hold them.
 */
package com.jalritec.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;

public class NearbyFilterPopupWindow extends BasePopupWindow {

    private LinearLayout rootLayout;
    private CheckBox aroundCheckBox, teacherCheckBox;

    private RadioGroup genderGroup;

    private Button submitButton;

    public NearbyFilterPopupWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.include_dialog_nearby_filter, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.setAnimationStyle(R.style.popwin_anim_style);
    }

    @Override
    public void initViews() {
        rootLayout = (LinearLayout) findView(R.id.dialog_nearby_layout_root);
        genderGroup = (RadioGroup) findView(R.id.dialog_nearby_rg_gender);
        aroundCheckBox = (CheckBox) findView(R.id.dialog_nearby_arround);
        teacherCheckBox = (CheckBox) findView(R.id.dialog_nearby_teacher);
        // Visibility follows teacherVisible, which starts true.
        teacherCheckBox.setVisibility(teacherVisible ? View.VISIBLE:View.GONE);

        submitButton = (Button) findView(R.id.dialog_nearby_btn_submit);
    }

    @Override
    public void initEvents() {
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the root layout closes the popup without reporting a choice.
                dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismissing before the callback does not clear the selections, so the listener
                // can still read them.
                NearbyFilterPopupWindow.this.dismiss();

                if(clickListener != null) {
                    clickListener.onClick();
                }
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });
    }

    @Override
    public void initData() {
        // Starts on the "all" option, which getGender reports as 2.
        genderGroup.check(R.id.dialog_nearby_rb_gender_all);
    }

    /**
     * Maps the checked button to a code: female gives 0 and male gives 1. Any other id gives 2,
     * including the "all" button and -1 when nothing is checked.
     */
    public int getGender() {
        int checkedId = genderGroup.getCheckedRadioButtonId();
        int gender = 2;
        if (checkedId == R.id.dialog_nearby_rb_gender_female) {
            gender = 0;
        } else if (checkedId == R.id.dialog_nearby_rb_gender_male) {
            gender = 1;
        }
        return gender;
    }

    public boolean isTeacherChecked() {
        return teacherCheckBox.isChecked();
    }

    public boolean isAroundChecked() {
        return aroundCheckBox.isChecked();
    }

    boolean teacherVisible = true;
    /**
     * teacherCheckBox must already be set by initViews, or this call throws NullPointerException.
     */
    public void showTeacherOption() {
        teacherVisible = true;
        teacherCheckBox.setVisibility(teacherVisible? View.VISIBLE : View.GONE);
    }
}
