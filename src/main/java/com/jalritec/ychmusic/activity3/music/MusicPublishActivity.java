/*
 * Edits one recorded work before publishing: its cover, caption, topic, price and location. The
 * work arrives as the serializable "data" extra and is written to the greenDAO table at once, so
 * it always has a row id. Child screens for topic, price, location and cover preview report back
 * through onActivityResult under request codes 233 to 237, and those handlers change only the
 * in-memory work and its views. The header's right button saves the work and starts a multipart
 * upload keyed by its row id. Back asks whether to delete the row or save it as a draft.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SoftKeyBoardUtils;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.util.greendao.gen.WorkEntityDao;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChoseLocationActivity;
import com.jalritec.ychmusic.activity.PriceChooseActivity;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.jalritec.ychmusic.activity2.topic.PFTopicSearchActivity;
import com.yixia.camera.demo.ui.record.MediaPreviewActivity;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

public class MusicPublishActivity extends BaseActivity {
    private PFHeader header;
    private RelativeLayout coverContainer;
    private SimpleDraweeView coverImage;
    private LinearLayout topicContainer;
    private TextView topicText;
    private ImageView topicIcon;
    private TextView priceText;
    private TextView locationText;
    private EditText contentInput;

    /**
     * The single mutable draft read and changed by every handler; edits from child screens reach
     * the database only when publish or the save-draft button runs.
     */
    private WorkEntity work;
    private WorkEntityDao workDao;

    private AccountInfoManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initEvents, because the listeners registered there use header
        // and coverContainer, which initViews assigns.
        setContentView(R.layout.activity_music_publish);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.top_bar);
        coverContainer = (RelativeLayout) findViewById(R.id.rl_cover);
        coverImage = (SimpleDraweeView) findViewById(R.id.dv_cover);
        topicContainer = (LinearLayout) findViewById(R.id.ll_topic);
        topicText = (TextView) findViewById(R.id.tv_topic);
        topicIcon = (ImageView) findViewById(R.id.iv_topic);
        priceText = (TextView) findViewById(R.id.tv_price);
        locationText = (TextView) findViewById(R.id.tv_location);
        contentInput = (EditText) findViewById(R.id.et_content);

        header.setDefaultTitle("新动态", "");
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
        header.getmRightBtn().setText("发布");

        // The DAO is obtained before the work is read because the insert or update just below
        // needs it.
        workDao = DaoManager.getDaoSession(context).getWorkEntityDao();
        accountManager = AccountInfoManager.sharedManager();

        work = (WorkEntity) getIntent().getSerializableExtra("data");
        // Persisting on open means a work passed in without an id gets a row here, and the id
        // returned by insert is stored so later saves update that row instead of inserting a
        // duplicate.
        if (work != null) {
            work.setCreateTime(System.currentTimeMillis());
            if (work.getId() == null) {
                work.setId(workDao.insert(work));
            } else {
                workDao.update(work);
            }

            DraweeLoader.loadImage(String.format("file://%s", work.getCoverPath()), coverImage);

            // A missing topic forces id -1, the same value onTopicTV and the upload use when there
            // is no topic.
            if (TextUtils.isEmpty(work.getTopicName())) {
                work.setTopicId(-1);
            } else {
                topicContainer.setVisibility(View.VISIBLE);
                topicText.setText(String.format("#%s#", work.getTopicName()));
                topicIcon.setSelected(true);
            }
            if (!TextUtils.isEmpty(work.getTitle())) {
                contentInput.setText(work.getTitle());
                // Places the cursor after the restored caption so typing continues at its end.
                contentInput.setSelection(work.getTitle().length());
            }
            if (TextUtils.isEmpty(work.getLocation())) {
                locationText.setText("显示位置");
                locationText.setSelected(false);
            } else {
                locationText.setText(work.getLocation());
                locationText.setSelected(true);
            }
            // Only teachers see the price row; an empty or "0" price is normalized to "0" and
            // shown as blank, unselected text.
            if (accountManager.isTeacher()) {
                priceText.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(work.getPrice()) || "0".equals(work.getPrice())) {
                    work.setPrice("0");
                    priceText.setText("");
                    priceText.setSelected(false);
                } else {
                    priceText.setText(work.getPrice());
                    priceText.setSelected(true);
                }
            } else {
                priceText.setVisibility(View.GONE);
            }
        } else {
            // Without the extra there is nothing to edit, so the screen shows a toast and closes;
            // initEvents still runs after this returns.
            showCustomToast("数据有误，请重试");
            finish();
        }
    }

    @Override
    protected void initEvents() {
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {
                // Saves the current caption and the edits made on this screen, using the same
                // insert-or-update rule as initViews, so the upload id below is the row id.
                work.setTitle(contentInput.getText().toString());
                work.setCreateTime(System.currentTimeMillis());
                if (work.getId() == null) {
                    work.setId(workDao.insert(work));
                } else {
                    workDao.update(work);
                }

                // The request id is the row id as a string, e.g. id 12 gives "12".
                MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, "" + work.getId());
                try {
                    // An empty videoPath marks an audio work, which sends the audio, cover and
                    // score XML. Otherwise the video and cover are sent.
                    if (TextUtils.isEmpty(work.getVideoPath())) {
                        uploadRequest.addParameter("audioPath", work.getAudioPath());
                        uploadRequest.addFileToUpload(work.getAudioPath(), "audio", null, "audio/x-wav");
                        uploadRequest.addFileToUpload(work.getCoverPath(), "picture", null, "image/jpeg");
                        uploadRequest.addFileToUpload(work.getXmlPath(), "xml", null, "application/xml");
                    } else {
                        uploadRequest.addParameter("videoPath", work.getVideoPath());
                        uploadRequest.addFileToUpload(work.getVideoPath(), "video", null, "audio/x-wav");
                        uploadRequest.addFileToUpload(work.getCoverPath(), "picture", null, "image/jpeg");
                    }
                    // These defaults are applied after the database write, so they change only the
                    // in-memory work and the request parameters.
                    if (TextUtils.isEmpty(work.getPrice())) {
                        work.setPrice("0");
                    }
                    uploadRequest.addParameter("price", work.getPrice());
                    uploadRequest.addParameter("title", work.getTitle());
                    if (TextUtils.isEmpty(work.getTopicName())) {
                        work.setTopicName("");
                        work.setTopicId(-1);
                    }
                    uploadRequest.addParameter("topicName", work.getTopicName());
                    uploadRequest.addParameter("topicId", work.getTopicId() + "");
                    // An empty location sends an empty string with lat and lon set to 0, matching
                    // what onActivityResult stores when a location is cleared.
                    if (TextUtils.isEmpty(work.getLocation())) {
                        work.setLocation("");
                        work.setLat(0);
                        work.setLon(0);
                    }
                    uploadRequest.addParameter("location", work.getLocation());
                    uploadRequest.addParameter("lon", work.getLon() + "");
                    uploadRequest.addParameter("lat", work.getLat() + "");
                    uploadRequest.addDuration(work.getDuration());
                    uploadRequest.setNotificationConfig(new UploadNotificationConfig());
                    // Limits the upload library to one retry after a failure.
                    uploadRequest.setMaxRetries(1);
                    uploadRequest.startUpload();
                    // RESULT_OK is set only when startUpload does not throw. finish runs in both
                    // cases, and on failure the row saved above is left in the table.
                    setResult(RESULT_OK);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showCustomToast("草稿数据出错，可长按删除");
                }
                finish();
            }
        });

        // Hides the cover while the keyboard is up, leaving room for the caption, and shows it
        // again when the keyboard closes.
        SoftKeyBoardUtils.attachListener(this, new SoftKeyBoardUtils.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                coverContainer.setVisibility(View.GONE);
            }

            @Override
            public void keyBoardHide(int height) {
                coverContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled child screen leaves the work
        // and views unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 233:
                    if (data != null && data.hasExtra("TOPIC_NAME") && data.hasExtra("TOPIC_ID")) {
                        work.setTopicName(data.getStringExtra("TOPIC_NAME"));
                        // A topic id that is present but empty becomes 0, which is distinct from
                        // the -1 used for no topic.
                        String topicId = data.getStringExtra("TOPIC_ID");
                        if (TextUtils.isEmpty(topicId)) {
                            work.setTopicId(0);
                        } else {
                            work.setTopicId(Integer.parseInt(topicId));
                        }
                        topicContainer.setVisibility(View.VISIBLE);
                        topicText.setText(String.format("#%s#", work.getTopicName()));
                        topicIcon.setSelected(true);
                    }
                    break;
                // Both preview screens, video (234) and audio (235), return a new cover under the
                // same "coverPath" key.
                case 234:
                case 235:
                    if (data != null && data.hasExtra("coverPath")) {
                        work.setCoverPath(data.getStringExtra("coverPath"));
                        DraweeLoader.loadImage(String.format("file://%s", work.getCoverPath()), coverImage);
                    }
                    break;
                case 236:
                    if (data != null && data.hasExtra("city") && data.hasExtra("location")) {
                        // City and place are joined with a full-width comma, e.g. "A" and "B" give
                        // "A，B".
                        work.setLocation(String.format("%s，%s", data.getStringExtra("city"), data.getStringExtra("location")));
                        work.setLon(data.getFloatExtra("lon", 0));
                        work.setLat(data.getFloatExtra("lat", 0));
                        locationText.setSelected(true);
                        locationText.setText(work.getLocation());
                    } else {
                        // An OK result missing either extra clears the location and coordinates
                        // and restores the placeholder text.
                        work.setLocation(null);
                        work.setLon(0);
                        work.setLat(0);
                        locationText.setSelected(false);
                        locationText.setText("显示位置");
                    }
                    break;
                case 237:
                    if (data != null && data.hasExtra("price")) {
                        String price = data.getStringExtra("price");
                        // Uses the same normalization as initViews, so a chosen "0" or empty price
                        // is stored as "0" and shown blank.
                        if (TextUtils.isEmpty(price) || "0".equals(price)) {
                            work.setPrice("0");
                            priceText.setText("");
                            priceText.setSelected(false);
                        } else {
                            work.setPrice(price);
                            priceText.setText(work.getPrice());
                            priceText.setSelected(true);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. Because the dialog is cancelable, dismissing it
        // leaves the screen open with the work unchanged.
        new AlertDialog.Builder(context).setTitle("提示").setMessage("动态尚未发布，是否保存到草稿箱？").setNegativeButton("放弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discard deletes the row that initViews or an earlier save created, along with
                // any edits made on this screen.
                if (work.getId() != null) {
                    workDao.deleteByKey(work.getId());
                }
                setResult(RESULT_OK);
                finish();
            }
        }).setPositiveButton("存草稿", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save-draft stores the caption and edits with the same insert-or-update rule used
                // when publishing.
                work.setTitle(contentInput.getText().toString());
                work.setCreateTime(System.currentTimeMillis());
                if (work.getId() == null) {
                    work.setId(workDao.insert(work));
                } else {
                    workDao.update(work);
                }
                setResult(RESULT_OK);
                finish();
            }
        }).setCancelable(true).show();
    }

    public void onCover(View view) {
        // An audio path takes precedence over a video path; when both are empty, tapping the cover
        // does nothing.
        if (!TextUtils.isEmpty(work.getAudioPath())) {
            Intent intentDisplay = new Intent(context, PFRecordDisplayActivity.class);
            // pass the audio path without its four-character extension
            intentDisplay.putExtra("audioPath", work.getAudioPath().substring(0, work.getAudioPath().length() - 4));
            intentDisplay.putExtra("scorePath", work.getXmlPath());
            intentDisplay.putExtra("duration", work.getDuration());
            intentDisplay.putExtra("previewCoverPath", work.getCoverPath());
            // Request code 235 routes the returned cover into the shared cover case of
            // onActivityResult.
            intentDisplay.putExtra("mode", PFRecordDisplayActivity.Mode.PREVIEW);
            startActivityForResult(intentDisplay, 235);
        } else if (!TextUtils.isEmpty(work.getVideoPath())) {
            Intent intentPreview = new Intent(context, MediaPreviewActivity.class);
            intentPreview.putExtra("videoPath", work.getVideoPath());
            intentPreview.putExtra("duration", work.getDuration());
            intentPreview.putExtra("previewCoverPath", work.getCoverPath());
            intentPreview.putExtra("mode", MediaPreviewActivity.Mode.PREVIEW);
            // Request code 234 is the video counterpart of 235 and is handled the same way.
            startActivityForResult(intentPreview, 234);
        }
    }

    /**
     * Clears the displayed topic and the topic name and id on work.
     */
    public void onTopicTV(View view) {
        work.setTopicName(null);
        work.setTopicId(-1);
        topicContainer.setVisibility(View.GONE);
        topicText.setText("");
        topicIcon.setSelected(false);
    }

    public void onTopicIV(View view) {
        Intent toTopic = new Intent(context, PFTopicSearchActivity.class);
        // The selected topic comes back under code 233 as "TOPIC_NAME" and "TOPIC_ID" strings.
        startActivityForResult(toTopic, 233);
    }

    public void onPrice(View view) {
        Intent choosePrice = new Intent(context, PriceChooseActivity.class);
        // Sends the current price to the chooser, which returns its result under code 237.
        choosePrice.putExtra("price", work.getPrice());
        startActivityForResult(choosePrice, 237);
    }

    public void onLocation(View view) {
        Intent location = new Intent(context, PFChoseLocationActivity.class);
        // The chosen place comes back under code 236 with "city", "location", "lon" and "lat"
        // extras.
        startActivityForResult(location, 236);
    }
}
