/*
 * Shows and edits a teacher certification application in a list with a status header and an
 * agreement footer, filled from a GET of the logged-in user's certification. The server reply sets
 * the shared certification object and the certificates list. The adapter reads both to draw each
 * row, and submitApplication compares them with the text inputs to find changes. Submitting runs
 * as a chain of callbacks: the front ID image, then the back ID image, then the certificate
 * photos, then postApplication, and each step passes to the next when it has nothing to upload.
 * Text typed into the rows is copied into draft fields before another screen opens and is written
 * back when the rows are drawn again, so refreshes and child screens keep it.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFTeacherModifyActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Gson fills this from the "certification" JSON object by matching field names. The initial
     * values stay for any key the server leaves out, so the string comparisons in
     * submitApplication and the Integer.valueOf calls on teach_age have a value to work with
     * before the first load or after a partial reply.
     */
    public static class Certification implements Serializable {
        public String id = "";
        public String user_id = "";
        public String teach_tags = "";
        public String id_card_f = "";
        public String id_card_b = "";
        public String wx_id = "";
        /**
         * Kept as a decimal string. The default "0" parses in submitApplication and in getView,
         * where a value of 0 or less leaves the age field empty.
         */
        public String teach_age = "0";
        /**
         * Comma-separated list of uploaded certificate ids. It is split into certificates after
         * each server reply and rebuilt from that list in postApplication.
         */
        public String more_photos = "";

        public String remark = "";
        public String review_remark = "";
        public String status = ""; // APPLY ACCEPTED REJECTED

        public String agreement_version = "";
        public String create_time = "";
    }

    private PFHeader headerView;
    private SrlListView listView;
    HashMap<Integer, String> positionTexts = new HashMap<Integer, String>();
    private TeacherModifyAdapter adapter;

    private String agreementVersion;
    private String agreementLink;

    private String tips = "";

    /**
     * Certificate photo entries in display order. After a load they are server ids; after the
     * certificate screen returns they may mix ids with local paths containing ".jpg".
     * uploadCertificates replaces each local path in place with its returned id.
     */
    public ArrayList<String> certificates = new ArrayList<String>();
    private CheckBox hasReadBox = null;
    private Button uploadButton = null;
    /**
     * Last certification received from the server, replaced as a whole on each successful load or
     * submit. The upload callbacks also write the new image ids into id_card_f and id_card_b
     * before postApplication reads them.
     */
    private Certification certification = new Certification();
    /**
     * Front and back ID image paths picked on the ID screen and not yet loaded back from the
     * server. An empty value means the server's id_card_f or id_card_b is used instead. Both are
     * cleared after each successful load.
     */
    public String idCardFrontPath = "";
    public String idCardBackPath = "";

    private TextView protocolText = null;
    private HtmlView remarkView = null;

    private ImageView statusIcon = null;
    private TextView rejectText = null;
    private TextView acceptText = null;

    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private int idCardRequestCode = 1;
    private int certificateRequestCode = 2;
    private String tipsText;
    /**
     * Unsaved text of the tags, WeChat id and teaching-age inputs, captured before another screen
     * opens or the activity pauses. getView applies a non-empty draft over the server value, so
     * drawing the rows again keeps what the user typed.
     */
    private String draftTeachTags = "";
    private String draftWxId = "";
    private String draftTeachAge = "";

    /**
     * Passed to setResult when leaving through the left button. It becomes RESULT_OK only after a
     * submit succeeds.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    /**
     * Set from the certificate screen's "photoChanged" extra. submitApplication counts it as a
     * modification even when no text changed, and a successful submit clears it.
     */
    boolean photoChanged = false;

    /**
     * Recomputed only inside submitApplication and cleared after a successful post. While it is
     * true, leaving through the header buttons or back asks for confirmation first, so a failed
     * upload or post keeps that prompt active.
     */
    private boolean modified = false;
    /**
     * These point at the EditText of adapter rows 2, 3 and 6 and are assigned in getView, so they
     * stay null until those rows have been drawn once. updateUploadButton and onPause check them
     * for null first.
     */
    private EditText teachTagsInput;
    private EditText wxIdInput;
    private EditText teachAgeInput;
    /**
     * Optional extra appended to the certification URL after an "&". When it is null the URL is
     * left unchanged.
     */
    private String attachId = null;

    /**
     * Used for the two ID image uploads. uploadCertificates creates its own local manager.
     */
    private UploadManager uploadManager;

    /**
     * Builds the launch intent with the attach id under the "attach" extra, which onCreate reads
     * back. Registration mode is chosen separately, through a "MODE" extra equal to "REGIST_MODE".
     */
    public static Intent newIntent(Context context, String attachId) {
        Intent intent = new Intent(context, PFTeacherModifyActivity.class);
        intent.putExtra("attach", attachId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_modify);

        attachId = getIntent().getStringExtra("attach");

        uploadManager = CommonUtils2.createUploadManager(this.context);


        // initEvents sets the adapter and listeners on the listView that initViews looks up, so
        // this order is required.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        headerView = (PFHeader) findViewById(R.id.chatlist_header);
        // Outside registration mode only the left button shows. In registration mode the right
        // button becomes a skip action and the left one is hidden, so the user leaves through
        // onRightClicked or the back key.
        if (!isRegistMode()) {
            headerView.getmRightBtn().setVisibility(View.GONE);
        } else {
            headerView.getmRightBtn().setText("跳过");
            headerView.getmLeftBtn().setVisibility(View.GONE);
        }
        headerView.setDefaultTitle("老师认证", "");
        headerView.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        // The status header and the agreement footer are added as list header and footer views, so
        // they scroll with the rows. The header also shifts every click position by one compared
        // with the adapter index.
        View topLayout = getLayoutInflater().inflate(R.layout.common_status_header, null);
        topLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(topLayout);
        View bottomLayout = getLayoutInflater().inflate(R.layout.upload_foot_layout, null);
        bottomLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addFooterView(bottomLayout);

        hasReadBox = (CheckBox) bottomLayout.findViewById(R.id.has_read);
        uploadButton = (Button) bottomLayout.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitApplication();
            }
        });

        protocolText = (TextView) bottomLayout.findViewById(R.id.text_protocol);
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the three inputs before the agreement page opens. Returning calls
                // onResume, whose notifyDataSetChanged draws the rows again from these drafts.
                draftTeachTags = teachTagsInput.getText().toString();
                draftWxId = wxIdInput.getText().toString();
                draftTeachAge = teachAgeInput.getText().toString();
                Intent intent = WebViewActivity.buildIntent(PFTeacherModifyActivity.this, agreementLink);
                startActivity(intent);
            }
        });
        remarkView = (HtmlView) bottomLayout.findViewById(R.id.modify_remark);

        statusIcon = (ImageView) topLayout.findViewById(R.id.status_icon);
        acceptText = (TextView) topLayout.findViewById(R.id.status_text_accept);
        rejectText = (TextView) topLayout.findViewById(R.id.status_text_reject);
        // Both status texts start hidden; onRequestSuccess shows one of them depending on the
        // certification status.
        acceptText.setVisibility(View.GONE);
        rejectText.setVisibility(View.GONE);
    }

    /**
     * True only when the launch intent carries MODE set to REGIST_MODE. In that mode every exit
     * path in this class reports result code 500.
     */
    private boolean isRegistMode() {
        if (getIntent().hasExtra("MODE")) return "REGIST_MODE".equals(getIntent().getExtras().getString("MODE"));
        return false;
    }

    @Override
    protected void initEvents() {
        adapter = new TeacherModifyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captures the drafts before a child screen opens, because its result triggers
                // notifyDataSetChanged, and getView would otherwise put back the server values.
                draftTeachTags = teachTagsInput.getText().toString();
                draftWxId = wxIdInput.getText().toString();
                draftTeachAge = teachAgeInput.getText().toString();

                // Click positions include the list header at position 0. Position 2 is therefore
                // adapter row 1 (the ID image summary), and position 6 is adapter row 5 (the
                // certificate photos).
                switch (position) {
                    case 2:
                        // Passes the local path when one was picked and the server image id
                        // otherwise, so the ID screen starts from the current pictures.
                        String frontImage = certification.id_card_f != null ? certification.id_card_f : "";
                        String backImage = certification.id_card_b != null ? certification.id_card_b : "";
                        String iconFront = !idCardFrontPath.isEmpty() ? idCardFrontPath : frontImage;
                        String iconBack = !idCardBackPath.isEmpty() ? idCardBackPath : backImage;

                        startActivityForResult(PFUploadIDActivity.newIntent(context, iconFront, iconBack), idCardRequestCode);
                        break;

                    case 6:
                        // Hands over the current entries, server ids or local paths, as an array.
                        String[] pathArray = new String[certificates.size()];
                        startActivityForResult(PFUploadCertificateActivity.createIntent(context, certificates.toArray(pathArray)), certificateRequestCode);
                        break;
                }
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestCertification();
            }
        });
        listView.autoRefresh();
    }

    /**
     * Fetches the logged-in user's certification. This activity is passed as the callback, so the
     * reply arrives in onRequestSuccess or onRequestFailed. Example: with attachId "x", the URL
     * becomes the base URL followed by "&x".
     */
    private void requestCertification() {
        String url = PFInterface.teacherCertificationUrl(AccountInfoManager.sharedManager().loginUserId());
        if (attachId != null) {
            url = String.format("%s&%s", url, attachId);
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFTeacherModifyActivity.this, url, false, "", 0, PFTeacherModifyActivity.this));
    }

    /**
     * Checks the inputs in a fixed order and shows one toast for the first failure: the agreement
     * box, the front image, the back image, the teaching subjects, the WeChat id, then a numeric
     * teaching age. Each image and text check passes if either the new input or the stored
     * certification value is non-empty.
     */
    private void submitApplication() {
        if (hasReadBox.isChecked()) {
            Log.i("PFTeacherModifyActivity", "array size = " + certificates.size());
            if (this.idCardFrontPath.isEmpty() && certification.id_card_f.isEmpty()){
                showCustomToast("请选择身份证正面照");
            } else if (this.idCardBackPath.isEmpty() && certification.id_card_b.isEmpty()) {
                showCustomToast("请选择身份证反面照");
            } else if (this.teachTagsInput.getText().toString().isEmpty() && certification.teach_tags.isEmpty()) {
                showCustomToast("请填写教学科目");
            } else if (this.wxIdInput.getText().toString().isEmpty() && certification.wx_id.isEmpty()) {
                showCustomToast("请填写微信号");
            } else {
                // Only an empty age or one that parses as an int passes. For example, "1a" stops
                // here with the range toast.
                if (!this.teachAgeInput.getText().toString().isEmpty()) {
                    try {
                        Integer.parseInt(this.teachAgeInput.getText().toString());
                    } catch (NumberFormatException e) {
                        showCustomToast("教龄范围在 0 ~ 99 内");
                        return;
                    }
                }
                // A submission with nothing new is turned away. Any of these counts as a change: a
                // new local .jpg ID image, tags or WeChat text that differ from the stored values,
                // a different numeric age, or a changed photo set. Example: stored teach_age "5"
                // and input "05" both parse to 5, so that alone is not a change.
                if (certification != null) {
                    modified = false;

                    if (idCardFrontPath.contains(".jpg") || this.idCardBackPath.contains(".jpg")) {
                        modified = true;
                    }
                    if (!this.teachTagsInput.getText().toString().equals(certification.teach_tags)) {
                        modified = true;
                    }
                    if (!this.wxIdInput.getText().toString().equals(certification.wx_id)) {
                        modified = true;
                    }
                    if (!this.teachAgeInput.getText().toString().isEmpty() &&
                            Integer.valueOf(this.teachAgeInput.getText().toString()).intValue() != Integer.valueOf(certification.teach_age).intValue()) {
                        modified = true;
                    }

                    if (photoChanged) {
                        modified = true;
                    }

                    if (!modified) {
                        showCustomToast("无任何修改");
                        return;
                    }
                }

                // A filled-in age must be from 1 to 99. && binds tighter than ||, so the test
                // reads (filled and at most 0) or (filled and above 99); an empty field skips it.
                if (!this.teachAgeInput.getText().toString().isEmpty() &&
                        Integer.valueOf(this.teachAgeInput.getText().toString()) <= 0 ||
                        !this.teachAgeInput.getText().toString().isEmpty() && Integer.valueOf(this.teachAgeInput.getText().toString()) > 99) {
                    showCustomToast("教龄范围在 0 ~ 99 内");
                } else {
                    // Starts the upload chain at the first step that has work. Each upload's
                    // success callback moves on to the later steps, so postApplication runs only
                    // after the uploads it depends on.
                    showLoadingDialog("上传图片");
                    if (idCardFrontPath.contains(".jpg")) {
                        uploadFrontImage(idCardFrontPath);
                    } else if (this.idCardBackPath.contains(".jpg")) {
                        uploadBackImage(this.idCardBackPath);
                    } else if (certificates.size() > 0) {
                        uploadCertificates();
                    } else {
                        postApplication();
                    }
                }


            }
        } else {
            showCustomToast("请先阅读申请协议");
        }
    }

    /**
     * Uploads the bytes of the front ID file with the image upload token and stores the returned
     * "id" as certification.id_card_f. It then continues with the back image, the certificates or
     * the post. A path that parses as an integer is not uploaded. A file that can't be read ends
     * the chain with a failure toast.
     */
    private void uploadFrontImage(String workImagePath) {
        new HashMap<String, String>();
        // Sends the data with MIME type image/jpeg; the true argument turns on the library's CRC
        // check.
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);

        Log.i("qiniu", "workImagePath = " + workImagePath);
        boolean formal = true;
        // Integer.valueOf succeeds only for a plain decimal number such as "42". A path like
        // "/sdcard/a.jpg" throws, which marks the value as a local file to upload.
        try {
            int res_id = Integer.valueOf(workImagePath).intValue();
        } catch (Exception e) {
            formal = false;
        }
        if (!formal) {
            String token = QiniuTokenProvider.getImageUploadToken();
            File recordFile = new File(workImagePath);
            if (recordFile.exists()) {
                Log.i("qiniu", "record File Exists");
            }
            byte[] cipheredRecordData = readFileBytes(recordFile);
            if (cipheredRecordData == null) {
                dismissLoadingDialog();
                showCustomToast("图片上传失败,请稍后重试");
                return;
            }
            // The key argument is null, so the storage service assigns the key. The "id" field of
            // the JSON reply is what gets kept, not the key.
            uploadManager.put(cipheredRecordData, null, token, new UpCompletionHandler() {
                                    @Override
                                     public void complete(final String key, final ResponseInfo info, final JSONObject res) {
                                         Log.i("qiniu", info.toString());
                                        if (info.isOK())
                                        {
                                            Log.i("qiniu", res.toString());
                                            // 第一张身份证图片
                                            certification.id_card_f = res.optString("id");
                                            // Continues the chain in the same order as
                                            // submitApplication. The back image is uploaded only
                                            // if a new local .jpg was picked for it.
                                            if (idCardBackPath.contains(".jpg")) {
                                                uploadBackImage(idCardBackPath);
                                            } else if (certificates.size() > 0) {
                                                uploadCertificates();
                                            } else {
                                                postApplication();
                                            }
                                        }
                                        else {
                                            dismissLoadingDialog();
                                            showCustomToast("图片上传失败,请稍后重试");
                                        }
                                     }

                                 }
            , options);
        }

    }

    /**
     * Same steps as uploadFrontImage for the back image. It stores the reply id in
     * certification.id_card_b, then uploads the certificates or posts. A failed upload shows an
     * alert dialog instead of a toast.
     */
    private void uploadBackImage(String workImagePath) {
        new HashMap<String, String>();
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);

        Log.i("qiniu", "workImagePath = " + workImagePath);
        boolean formal = true;
        try {
            int res_id = Integer.valueOf(workImagePath).intValue();
        } catch (Exception e) {
            formal = false;
        }
        if (!formal) {
            String token = QiniuTokenProvider.getImageUploadToken();
            File recordFile = new File(workImagePath);
            if (recordFile.exists()) {
                Log.i("qiniu", "record File Exists");
            }
            byte[] cipheredRecordData = readFileBytes(recordFile);
            if (cipheredRecordData == null) {
                dismissLoadingDialog();
                showCustomToast("图片上传失败,请稍后重试");
                return;
            }
            uploadManager.put(cipheredRecordData, null, token, new UpCompletionHandler() {
                                    @Override
                                     public void complete(final String key, final ResponseInfo info, final JSONObject res) {
                                         Log.i("qiniu", info.toString());
                                        if (info.isOK())
                                        {
                                            Log.i("qiniu", res.toString());
                                            // 背面身份证照片
                                            certification.id_card_b = res.optString("id");
                                            if(certificates.size() > 0) {
                                                uploadCertificates();
                                            } else {
                                                postApplication();
                                            }
                                        }
                                        else {
                                            showAlertDialog("提示", "图片上传失败");
                                            dismissLoadingDialog();
                                        }
                                     }

                                 }
            , options);
        }
    }

    /**
     * Number of certificate uploads started that have not yet succeeded. The upload that brings it
     * down to zero posts the application.
     */
    private int pendingUploads = 0;
    /**
     * Starts one upload for each entry that contains ".jpg" and is not a plain integer, and leaves
     * server ids untouched. Each success swaps the local path at its original index for the
     * returned id, so the order sent in morePhotos matches the order shown. Example: ["11",
     * "/a.jpg", "/b.jpg"] starts two uploads; once both succeed with ids 21 and 22, the list is
     * ["11", "21", "22"] and postApplication runs.
     */
    private void uploadCertificates() {
        showLoadingDialog("上传照片");
        pendingUploads = 0;

        UploadManager uploadManager = CommonUtils2.createUploadManager(this.context);

        new HashMap<String, String>();
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);

        int length = certificates.size();
        for (int i = 0; i < length; i++) {
            String workImagePath = certificates.get(i);
            if (workImagePath.contains(".jpg")) {

                boolean formal = true;
                try {
                    int res_id = Integer.valueOf(workImagePath).intValue();
                } catch (Exception e) {
                    formal = false;
                }
                if (!formal) {
                    final int index = i;
                    pendingUploads++;
                    String token = QiniuTokenProvider.getImageUploadToken();
                    // Uploads by file path, unlike the ID images, which are first read into bytes.
                    // A failed upload shows a toast and leaves pendingUploads above zero, so
                    // nothing is posted.
                    uploadManager.put(workImagePath, null, token, new UpCompletionHandler() {
                                @Override
                                public void complete(final String key, final ResponseInfo info, final JSONObject res) {
                                    Log.i("qiniu", info.toString());
                                    if (info.isOK())
                                    {
                                        Log.i("qiniu", res.toString());
                                        // Calling remove and then add at the same index replaces
                                        // the entry without shifting the others.
                                        certificates.remove(index);
                                        certificates.add(index, res.optString("id"));
                                        pendingUploads--;
                                        if(pendingUploads <= 0) {
                                            dismissLoadingDialog();
                                            postApplication();
                                        }
                                    }
                                    else {
                                        dismissLoadingDialog();
                                        showCustomToast("图片上传失败,请稍后重试");
                                    }
                                }

                            }
                            , options);
                }
            }
        }

        // No local file needed uploading, so the application is posted straight away.
        if (pendingUploads == 0 ) {
            postApplication();
        }
    }

    /**
     * Reads the whole file into memory in 1000-byte chunks. It returns null for a null file or on
     * any IOException, and the callers treat that as an upload failure. The finally block closes
     * the stream when reading threw before the explicit close.
     */
    public static byte[] readFileBytes(File fileName){
        byte[] buff=null;
        if(fileName!=null){
            FileInputStream fis=null;
            try {
                fis=new FileInputStream(fileName);
                ByteArrayOutputStream bos=new ByteArrayOutputStream(1000);
                byte[] bbyte=new byte[1000];
                int len=0;
                while((len=fis.read(bbyte))!=-1){
                    bos.write(bbyte,0,len);
                }
                fis.close();
                bos.close();
                buff=bos.toByteArray();
            } catch (IOException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return buff;
    }

    /**
     * Posts the form as JSON. The text fields come from the inputs, the image ids from
     * certification (set by the uploads or the last load), and the photos from certificates. On
     * success the reply's certification replaces the local one, the drafts and change flags are
     * reset, and the certification is fetched again.
     */
    private void postApplication() {
        dismissLoadingDialog();
        String url = PFInterface.teacherApplyUrl(AccountInfoManager.sharedManager().loginUserId());
        JSONObject params = new JSONObject();
        try {
            params.put("userId", AccountInfoManager.sharedManager().loginUserId());
            params.put("teachTags", this.teachTagsInput.getText().toString());
            params.put("idCardF", certification.id_card_f);
            params.put("idCardB", certification.id_card_b);
            params.put("wxId", this.wxIdInput.getText().toString());
            // An empty age is left out of the request entirely.
            if (!this.teachAgeInput.getText().toString().isEmpty()) {
                params.put("teachAge", teachAgeInput.getText().toString());
            }

            // Joins the entries with commas, so ["21", "22"] becomes "21,22". An empty list falls
            // back to the stored more_photos string.
            if (certificates.size() > 0) {
                String photos = certificates.get(0);
                if (certificates.size() > 1) {
                    for (int i = 1; i < certificates.size(); i++) {
                        photos = photos + "," + certificates.get(i);
                    }
                }
                params.put("morePhotos", photos);
            } else {
                params.put("morePhotos", certification.more_photos);
            }

            params.put("agreementVersion", agreementVersion);
            // The existing id is sent only while an application is pending, that is, while the
            // status is APPLY.
            if (certification.status != null && certification.status.equals("APPLY") ) {
                params.put("id", certification.id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramString = params.toString();
        if (paramString.equals("")) {
            showCustomToast("数据生成错误");
        } else {
            showLoadingDialog("保存中");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFTeacherModifyActivity.this, url, paramString, "",
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String url) {
                            Log.i("PFTeacherModifyActivity", result);
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.optInt("errorCode") == 0) {
                                    Gson gson = new Gson();


                                    // Parses the reply the same way as onRequestSuccess, so the
                                    // list reflects it at once. requestCertification below then
                                    // reloads everything, including the tips and status.
                                    if (!json.isNull("certification")) {
                                        certification = gson.fromJson(json.optJSONObject("certification").toString(), new TypeToken<Certification>() {
                                        }.getType());
                                    }
                                    certificates.clear();
                                    if (certification.more_photos != null) {
                                        String[] pathArray = certification.more_photos.split(",");
                                        Collections.addAll(certificates, pathArray);
                                        for (int i = 0; i < certificates.size(); i++) {
                                            String path = certificates.get(i);
                                            if (path == null || path.isEmpty() ) {
                                                certificates.remove(i--);
                                            }
                                        }

                                    }

                                    draftTeachTags = "";
                                    draftWxId = "";
                                    draftTeachAge = "";
                                    photoChanged = false;
                                    modified = false;

                                    requestCertification();
                                    // Records that something was submitted, so a later exit
                                    // through the left button reports RESULT_OK.
                                    resultCode = Activity.RESULT_OK;

                                    if (isRegistMode()) {
                                        // In registration mode the success dialog's button
                                        // finishes with result 500, the same code the skip paths
                                        // use.
                                        showSingleButtonDialog("资料上传成功,等待审核", "如需修改,请到“我”-老师认证,", new CustomDialogInterface() {
                                            @Override
                                            public void onClick(View v) {
                                                setResult(500);
                                                finish();
                                            }
                                        });
                                    } else {
                                        showCustomToast("提交成功");
                                    }
                                } else {

                                    showCustomToast("提交失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance request, String url) {
                            dismissLoadingDialog();
                            showCustomToast("提交失败");
                        }
                    }
            ));
        }
    }

    /**
     * Only RESULT_OK is handled. The ID screen returns "path_f" and "path_b", and a missing one
     * keeps the previous path. The certificate screen returns the full comma-separated
     * "morePhotos" list, which replaces certificates, together with the "photoChanged" flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == idCardRequestCode) {
                if (data.getStringExtra("path_f") != null) {
                    idCardFrontPath = data.getStringExtra("path_f");
                }
                if (data.getStringExtra("path_b") != null) {
                    idCardBackPath = data.getStringExtra("path_b");
                }
                updateUploadButton();
            } else if (requestCode == certificateRequestCode) {
                String morePhotos = data.getStringExtra("morePhotos");
                photoChanged = data.getBooleanExtra("photoChanged", false);
                String[] pathArray = morePhotos.split(",");
                certificates.clear();
                for(int i = 0; i < pathArray.length; i++) {
                    certificates.add(pathArray[i]);
                }
            }
            // Draws the rows again so the ID count and the photos label update; the drafts keep
            // the typed text.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves with resultCode. It asks first only when the last submit attempt found changes that
     * have not yet been posted successfully.
     */
    @Override
    public void onLeftClicked() {
        if (!modified) {
            setResult(resultCode);
            finish();
        } else {
            showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
                @Override
                public void ensure(boolean ok) {
                    if (ok) {
                        setResult(resultCode);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The back key is consumed here so it goes through the same discard check as the left button,
     * or, in registration mode, through onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRegistMode()) onBackPressed(); else onLeftClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The right button acts only in registration mode, where it is the skip button. It finishes
     * with result 500, after a confirmation when modified is set.
     */
    @Override
    public void onRightClicked() {
        if (isRegistMode()) {
            if (!modified) {
                setResult(500);
                finish();
            } else {
                showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean ok) {
                        if (ok) {
                            setResult(500);
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * In registration mode this behaves like the skip button. Otherwise the default back handling
     * runs, and no result is set here.
     */
    @Override
    public void onBackPressed() {
        if (isRegistMode()) {
            if (!modified) {
                setResult(500);
                finish();
            } else {
                showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean ok) {
                        if (ok) {
                            setResult(500);
                            finish();
                        }
                    }
                });
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the certification GET reply. With errorCode 0 it takes the tips, certification,
     * agreement version and link, rebuilds certificates from more_photos, loads the tips HTML and
     * sets the status header. The refresh indicators stop and the rows are drawn again whether or
     * not parsing succeeded.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String url) {
        try {
            JSONObject json = new JSONObject(result);
            // optInt returns 0 when errorCode is absent, so a reply without it is handled as a
            // success.
            if (json.optInt("errorCode") == 0) {
                if (!json.isNull("tips")) {
                    tips = json.getString("tips");
                }

                Gson gson = new Gson();
                if (!json.isNull("certification")) {
                    certification = gson.fromJson(json.optJSONObject("certification").toString(), new TypeToken<Certification>() {
                    }.getType());
                }
                if (!json.isNull("tips")) {
                    tipsText = json.optString("tips");
                }
                if (!json.isNull("agreement_version")) {
                    agreementVersion = json.optString("agreement_version");
                }
                if (!json.isNull("agreement_link")) {
                    agreementLink = json.optString("agreement_link");
                }
                // Splits on commas and then drops the empty pieces. For example, "11,,12" gives
                // ["11", "", "12"]; remove(i--) deletes the empty entry and checks the same index
                // again, leaving ["11", "12"]. An empty string leaves the list empty.
                certificates.clear();
                if (certification.more_photos != null) {
                    String[] pathArray = certification.more_photos.split(",");
                    Collections.addAll(certificates, pathArray);

                    Log.i("PFTeacherModifyActivity", "certificates size = " + certificates.size());
                    for (int i = 0; i < certificates.size(); i++) {
                        String path = certificates.get(i);
                        if (path == null || path.isEmpty() ) {
                            certificates.remove(i--);
                        }
                    }
                }

                if (null != tipsText) {
                    // unescapeHtml4 turns entities back into markup, e.g. "&lt;b&gt;" becomes
                    // "<b>".
                    String html = "" + tipsText;
                    remarkView.loadHtml(StringEscapeUtils.unescapeHtml4(html));
                }

                // ACCEPTED locks the form: row clicks, the submit button and the agreement box are
                // disabled here, and getView disables the text inputs.
                if (certification.status.equals("ACCEPTED")) {
                    listView.setOnItemClickListener(null);
                    uploadButton.setEnabled(false);
                    hasReadBox.setEnabled(false);
                    hasReadBox.setChecked(true);
                    statusIcon.setVisibility(View.VISIBLE);
                    acceptText.setVisibility(View.GONE);
                    rejectText.setVisibility(View.GONE);
                } else if (certification.status.equals("REJECTED")) {
                    if (certification.review_remark != null) {
                        String remark = certification.review_remark;
                        rejectText.setText(remark);
                        statusIcon.setVisibility(View.GONE);
                        acceptText.setVisibility(View.GONE);
                        rejectText.setVisibility(View.VISIBLE);
                    }
                } else if (certification.status.equals("APPLY")) {
                    acceptText.setText("认证申请中");
                    statusIcon.setVisibility(View.GONE);
                    acceptText.setVisibility(View.VISIBLE);
                    rejectText.setVisibility(View.GONE);
                }

                // Local picks still pending are dropped, so the ID row and the checks fall back to
                // the server's image ids.
                idCardFrontPath = "";
                idCardBackPath = "";

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listView.stopRefreshing();
        listView.finishLoadMore();
        adapter.notifyDataSetChanged();

        // The inputs may still be null if the rows haven't been drawn yet; updateUploadButton
        // skips those checks in that case.
        updateUploadButton();
    }

    /**
     * Only the refresh indicators stop; the data already shown stays on screen.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * Draws one row for each entry of the teacher_modify_string array, with hints taken from
     * teacher_modify_empty_string at the same index. The positions are fixed: 1 is the ID image
     * summary, 2 edits teach_tags, 3 edits wx_id, 5 is the certificate photos and 6 edits
     * teach_age. Rows 0 and 4 only get a gray title.
     */
    class TeacherModifyAdapter extends BaseAdapter {
        String[] itemsString = getResources().getStringArray(R.array.teacher_modify_string);
        String[] subString = getResources().getStringArray(R.array.teacher_modify_empty_string);
        LayoutInflater mInflater = LayoutInflater.from(PFTeacherModifyActivity.this);

        public TeacherModifyAdapter() {

        }

        @Override
        public int getCount() {
            return itemsString.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TeacherModifyItemHolder holder = null;
            // A view is reused only when it carries a holder tag. Each new view gets the shared
            // textWatcher once, so typing in any row checks the submit button again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_teacher_modify_edit, null);
                holder = new TeacherModifyItemHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.editText = (EditText) convertView.findViewById(R.id.edit);
                holder.editText.addTextChangedListener(textWatcher);
            } else {
                holder = (TeacherModifyItemHolder) convertView.getTag();
            }

            // The title and subtitle colors and the title typeface are reset on every call,
            // because a recycled view keeps what an earlier position set.
            holder.title.setText(itemsString[position]);
            holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
            holder.title.setTypeface(Typeface.DEFAULT);
            holder.title.setTextColor(getResources().getColor(R.color.body_text_2));

            switch (position) {
                case 0:
                    holder.title.setTextColor(getResources().getColor(R.color.gray_light));
                    break;
                case 4:
                    holder.title.setTextColor(getResources().getColor(R.color.gray_light));
                    break;
                case 3:
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                    holder.editText.setHint(subString[position]);
                    // An accepted certification shows the stored value read-only.
                    if (certification.status.equals("ACCEPTED")) {
                        holder.editText.setEnabled(false);
                    }
                    // Each call points the field at the EditText that currently shows this row,
                    // which is how the activity reads the value later.
                    wxIdInput = holder.editText;
                    if (certification.wx_id != null) {
                        holder.editText.setText(certification.wx_id);
                        holder.editText.setTextColor(getResources().getColor(R.color.body_text_2));
                    }

                    // A non-empty draft overrides the stored value. For example, draft "abc" over
                    // server "xyz" keeps "abc" after notifyDataSetChanged.
                    if (!draftWxId.isEmpty()) {
                        holder.editText.setText(draftWxId);
                    }

                    break;
                case 1:
                    holder.arrow.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setText(subString[position]);
                    if ((certification.id_card_b != null && !certification.id_card_b.isEmpty()) || (certification.id_card_f != null && !certification.id_card_f.isEmpty()) ||
                            !idCardFrontPath.isEmpty() || !idCardBackPath.isEmpty()) {
                        // Counts each side that has either a server id or a new local path. A
                        // server front image plus a newly picked back image gives "已上传(2/2)".
                        int count = 0;
                        if ((certification.id_card_f != null && !certification.id_card_f.isEmpty()) || !idCardFrontPath.isEmpty()) {
                            count ++;
                        }
                        if ((certification.id_card_b != null && !certification.id_card_b.isEmpty()) || !idCardBackPath.isEmpty()) {
                            count ++;
                        }
                        String desc = String.format("已上传(%d/2)", count);
                        holder.subTitle.setText(desc);
                        holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
                    }
                    break;
                case 6:
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                    holder.editText.setHint(subString[position]);
                    holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    teachAgeInput = holder.editText;
                    if (certification.status.equals("ACCEPTED")) {
                        holder.editText.setEnabled(false);
                    }
                    // A stored age of 0 or less leaves the field empty, so its hint shows.
                    if (certification.teach_age != null && Integer.valueOf(certification.teach_age) > 0) {
                        holder.editText.setText(certification.teach_age);
                    }

                    if (!draftTeachAge.isEmpty()) {
                        holder.editText.setText(draftTeachAge);
                    }

                    break;
                case 2:
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                    holder.editText.setHint(subString[position]);
                    if (certification.status.equals("ACCEPTED")) {
                        holder.editText.setEnabled(false);
                    }
                    teachTagsInput = holder.editText;
                    if (certification.teach_tags != null) {
                        holder.editText.setText(certification.teach_tags);
                        holder.editText.setTextColor(getResources().getColor(R.color.body_text_2));
                    }
                    if (!draftTeachTags.isEmpty()) {
                        holder.editText.setText(draftTeachTags);
                    }

                    break;
                case 5:
                    holder.arrow.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setText(subString[position]);
                    // Any entry, whether a server id or a local path, switches the subtitle to
                    // "已添加".
                    if (certificates.size() > 0) {
                        holder.subTitle.setText("已添加");
                        holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
                    }
                    break;
                default:
                    convertView.setBackgroundResource(R.drawable.selector_list_item);
                    holder.subTitle.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                    holder.editText.setHint(subString[position]);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Row views cached as the row's tag, so getView does not look them up again.
     */
    class TeacherModifyItemHolder {
        TextView title;
        TextView subTitle;
        ImageView arrow;
        EditText editText;
    }


    /**
     * Only afterTextChanged matters here, since it checks the submit button again; the other two
     * methods just log.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //这里不断检测字符串的变化
            Log.d("textwatch", "onTextChanged is: s is " + s + ",start is " + start + ",before is " + before + ",count is " + count);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //主要检测字符串变化前的状态
            Log.d("textwatch", "beforeTextChanged is: s is " + s + ",start is " + start + ",count is " + count + ",after is " + after);
        }

        @Override
        public void afterTextChanged(Editable s) {

            updateUploadButton();

        }
    };

    /**
     * Draws the rows again on return from any screen, and getView puts back the drafts saved
     * before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves whatever is typed, so rows drawn later show it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (teachTagsInput != null) draftTeachTags = teachTagsInput.getText().toString();
        if (wxIdInput != null) draftWxId = wxIdInput.getText().toString();
        if (teachAgeInput != null) draftTeachAge = teachAgeInput.getText().toString();
    }

    /**
     * Enables submit when both ID images exist, locally or on the server, and the tags and WeChat
     * inputs are non-empty. An input that has not been drawn yet does not block it, and the
     * teaching age is not checked. submitApplication repeats similar checks with toasts.
     */
    private void updateUploadButton() {

        boolean isOK = true;
        if (TextUtils.isEmpty(idCardFrontPath) && TextUtils.isEmpty(certification.id_card_f)) {
            isOK = false;
        }

        if (TextUtils.isEmpty(idCardBackPath) &&  TextUtils.isEmpty(certification.id_card_b)) {
            isOK = false;
        }

        if (teachTagsInput != null && TextUtils.isEmpty(teachTagsInput.getText().toString())) {
            isOK = false;
        }

        if (wxIdInput != null && TextUtils.isEmpty(wxIdInput.getText().toString())) {
            isOK = false;
        }
        uploadButton.setEnabled(isOK);

    }
}
