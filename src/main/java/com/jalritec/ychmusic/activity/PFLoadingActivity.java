/*
 * Splash screen that copies a soundfont asset into internal storage, starts application init, then
 * opens MainActivity with the launch extras it was given. The handler is passed to
 * MusicApplication.init. When it receives a message it runs launchMain, delayed so that the screen
 * stays up for at least 500 ms after startTime.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

public class PFLoadingActivity extends Activity {
    private String localLink;

    private String attach;

    private int appId;

    private long startTime;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pfloading);
        super.onCreate(savedInstanceState);
        localLink = getIntent().getStringExtra("localLink");
        attach = getIntent().getStringExtra("attach");
        appId = getIntent().getIntExtra("appId", 0);

        // startTime is read after this copy, so the copy's duration does not count toward the 500
        // ms minimum.
        CommonUtils2.copyAsset(getAssets(), "merlin_gold_plus.sf2", String.format("%s/merlin_gold_plus.sf2",getFilesDir().getPath()));

        startTime = System.currentTimeMillis();
        // Init starts 300 ms after onCreate rather than within it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicApplication.getInstance().init(handler, PFLoadingActivity.this);
            }
        }, 300);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // keep the loading screen up for at least 500 ms
            long timeGap = System.currentTimeMillis() - startTime;
            // For example, a message at 320 ms schedules the launch 180 ms later.
            if( timeGap < 500)
                handler.postDelayed(launchMain, 500 - timeGap);
            else
                handler.post(launchMain);
        }
    };

    Runnable launchMain = new Runnable() {
        @Override
        public void run() {
            Intent it = new Intent(PFLoadingActivity.this,MainActivity.class);
            it.putExtra("localLink", localLink);
            it.putExtra("attach", attach);
            it.putExtra("appId", appId);
            startActivity(it);
            // finish also runs the shrink-out transition set in the override above.
            finish();
        }
    };
}
