/*
 * Shows a three-step overlay of tips that advances on view clicks: each step hides the previous
 * tip and shows the next, and the last one closes the screen. The content view is pushed down by a
 * top padding in pixels, taken from the "padingTop" extra or 300 when the extra is absent.
 */
package com.jalritec.ychmusic.activity2.director;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.jalritec.ychmusic.R;

/**
 * 首页分步操作提示
 */
public class MainTipsActivity extends Activity {
    private View firstTip;
    private View secondTip;
    private View thirdTip;
    private int paddingTop = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_main_tips,null);
        setContentView(contentView);

        paddingTop = getIntent().getIntExtra("padingTop",paddingTop);
        contentView.setPadding(0,paddingTop,0,0);

        initTips();
        initData();
    }

    /**
     * Must run before the showTip methods, which use these views.
     */
    protected void initTips(){
        firstTip = findViewById(R.id.tips1);
        secondTip = findViewById(R.id.tips2);
        thirdTip = findViewById(R.id.tips3);
    }

    protected void initData(){
    }

    public void showTip_2(View v){
        firstTip.setVisibility(View.GONE);
        secondTip.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the second tip, so it expects showTip_2 to have run first.
     */
    public void showTip_3(View v){
        secondTip.setVisibility(View.GONE);
        thirdTip.setVisibility(View.VISIBLE);
    }

    public void finishTips(View v){
        finish();
    }
}
