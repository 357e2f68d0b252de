/*
 * Shows the summary screen at the end of a training session: the album title, today's date, an
 * optional comment and the total time, all read from the launching Intent in initViews. The screen
 * reports back to its caller with result codes: closing or pressing back sets 233, and resetting
 * sets 234. Publishing opens PublishActivity with a WorkEntity built from the album id and time,
 * then closes the same way as back. Every exit goes through the overridden finish, so the
 * slide-out animation plays on each of them.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.jalritec.model.WorkEntity;
import com.jalritec.util.DateFormats;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PublishActivity;

public class OnTrainEndActivity extends BaseActivity {

    private long albumId;
    private float totalTime;
    private String albumTitle;
    private String commentStr;

    private TextView trainNameView;
    private TextView dateView;
    private TextView resultView;
    private TextView totalTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the exit animation set in finish, which reverses this transition.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
        setContentView(R.layout.activity_on_train_end);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        trainNameView = (TextView) findViewById(R.id.tv_train_name);
        dateView = (TextView) findViewById(R.id.tv_date);
        resultView = (TextView) findViewById(R.id.tv_result);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);

        Intent intent = getIntent();
        // Missing extras default to 0 for the id and the time and to null for the strings; the
        // isEmpty checks below handle the null strings.
        albumId = intent.getLongExtra("albumId", 0);
        totalTime = intent.getFloatExtra("totalTime", 0);
        albumTitle = intent.getStringExtra("albumTitle");
        commentStr = intent.getStringExtra("commentStr");

        if (TextUtils.isEmpty(albumTitle)) {
            trainNameView.setText("完成练习");
        } else {
            trainNameView.setText(String.format("完成练习 %s", albumTitle));
        }
        // The date shown is the device's current time when the screen opens, not a time passed in
        // by the caller.
        dateView.setText(DateFormats.DATE_FORMAT.format(System.currentTimeMillis()));

        if (TextUtils.isEmpty(commentStr)) {
            // GONE rather than INVISIBLE, so an empty comment takes no layout space.
            resultView.setVisibility(View.GONE);
        } else {
            resultView.setVisibility(View.VISIBLE);
            resultView.setText(commentStr);
        }

        showTotalTime();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onBackPressed() {
        // The result is set before super so that the caller receives 233 whether the user taps
        // close or presses back.
        setResult(233);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish so that it replaces the default closing
        // transition.
        overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
    }

    public void onClose(View v) {
        onBackPressed();
    }

    public void onReset(View v) {
        setResult(234);
        finish();
    }

    public void onPublish(View v) {
        WorkEntity entity = new WorkEntity();
        entity.setTotalTime(totalTime);
        entity.setAlbumId(albumId);
        entity.setType("album_training");

        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra("data", entity);
        startActivity(intent);

        // Closes through the back path, so the caller also receives result 233 after publishing.
        onClose(null);
    }

    // Shows the total time in minutes (or seconds under a minute) with the number highlighted
    private void showTotalTime() {
        // Cleared first because the rest of the method builds the text with append; without this a
        // second call would add to the old text.
        totalTimeView.setText("");

        String text;
        String unit;
        // Whole minutes are shown from 60 seconds up, truncated, and seconds below that: 150.0
        // gives 2 分钟 and 59.9 gives 59 秒.
        if (totalTime >= 60f) {
            text = String.valueOf((int) (totalTime / 60f));
            unit = "分钟";
        } else {
            text = String.valueOf((int) totalTime);
            unit = "秒";
        }

        // The color, bold and 1.5x size spans cover only the number; the unit is appended
        // afterwards as plain text.
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan color = new ForegroundColorSpan(context.getResources().getColor(R.color.state_red));
        spannableString.setSpan(color, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(bold, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan pSize = new RelativeSizeSpan(1.5f);
        spannableString.setSpan(pSize, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalTimeView.append(spannableString);

        totalTimeView.append(unit);
    }
}
