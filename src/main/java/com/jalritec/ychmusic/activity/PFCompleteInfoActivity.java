/*
 * Lets the user finish a profile by choosing a gender and a portrait, then submits both. A
 * portrait taken with the camera or picked from the gallery is cropped by CropHelper, which calls
 * onPhotoCropped to set portraitPath. The complete button checks gender and then the portrait,
 * uploads the image file to Qiniu, stores the returned id in portraitId and posts the profile.
 * onRequestSuccess then refreshes the stored account data and finishes with result 200. The
 * loading dialog opened for the upload stays up until the profile request ends or a step fails.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFCompleteInfoActivity extends BaseActivity
        implements View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface, CropHandler
{
    private RadioGroup genderGroup;
    private InstrumentedDraweeView portraitView;
    private String portraitPath;
    private String portraitId;
    private Button completeButton;
    private PFHeader header;

    /**
     * Built once with the application instance. Its uri is the camera's capture target and the
     * file cleared in onDestroy.
     */
    CropParams cropParams = new CropParams(MusicApplication.getInstance());

    /**
     * 显示页面
     *
     * @param bundle Bundle
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_complete);
        initViews();
        initEvents();
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews()
    {
        header = (PFHeader) findViewById(R.id.completeActivity_header);
        header.setDefaultTitle("完善信息", "");
        header.getmRightBtn().setVisibility(View.GONE);
        completeButton = (Button) findViewById(R.id.button_complete_activity_main);
        genderGroup = (RadioGroup) findViewById(R.id.radio_complete_activity);
        portraitView = (InstrumentedDraweeView) findViewById(R.id.image_complete_activity_portrait);
    }

    /**
     * 初始化事件
     */
    @Override
    protected void initEvents()
    {
        header.setListener(this);
        completeButton.setOnClickListener(this);
        portraitView.setOnClickListener(this);
    }

    /**
     * 上传头像
     */
    private void uploadPortrait()
    {
        // This dialog is dismissed here only when the upload fails; on success submitProfile shows
        // its own.
        showLoadingDialog("上传头像");

        UploadManager uploadManager = CommonUtils2.createUploadManager(context);
        String mime = "image/jpeg";
        // Declares the uploaded file as JPEG.
        UploadOptions options = new UploadOptions(null, mime, true, null, null);
        // portraitPath is the cropped file's path, which onClick has checked is non-empty.
        uploadManager.put(portraitPath, null, QiniuTokenProvider.getImageUploadToken(), new UpCompletionHandler()
        {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response)
            {
                if (info.isOK())
                {
                    Log.i("qiniu", response.toString());
                    // If the response has no id, optString gives "". Integer.valueOf in
                    // submitProfile then throws, and its catch turns that into the failure toast.
                    portraitId = response.optString("id");
                    submitProfile();
                }
                else
                {
                    dismissLoadingDialog();
                    showCustomToast("上传失败，请重试");
                }
            }
        }, options);
    }

    /**
     * 点击事件
     *
     * @param view 所需控件
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.image_complete_activity_portrait)
        {
            showPhotoSourceDialog();
        }
        else
        {
            int id = genderGroup.getCheckedRadioButtonId();
            // When no button is checked, the ID is -1, which matches neither option.
            boolean genderChecked = (id == R.id.radiobutton_girl_complete_activity) || (id == R.id.radiobutton_boy_complete_activity);
            if (!genderChecked)
            {
                showAlertDialog("提示", "请设置性别");
            }
            else if (!TextUtils.isEmpty(portraitPath))
            {
                uploadPortrait();
            }
            else
            {
                showAlertDialog("提示", "请上传头像");
            }
        }
    }


    /**
     * 左键点击
     */
    @Override
    public void onLeftClicked()
    {
        onBackPressed();
    }

    /**
     * 右键点击
     */
    @Override
    public void onRightClicked()
    {

    }

    /**
     * 提交个人资料
     */
    private void submitProfile()
    {
        // The new message replaces the upload dialog while the profile request runs.
        showLoadingDialog("正在上传,请稍后...");
        try
        {
            // Girl maps to 0 and anything else to 1. The check in onClick ensures one of the two
            // buttons is checked.
            int genderNumber = (genderGroup.getCheckedRadioButtonId() == R.id.radiobutton_girl_complete_activity) ? 0 : 1;

            String url = PFInterface.userModifyProfileUrl();
            JSONObject json = new JSONObject();
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("gender", genderNumber);
            // portrait is sent as a number, and album as a one-element array holding the same id
            // as a string.
            json.put("portrait", Integer.valueOf(portraitId));
            JSONArray albumJSONArray = new JSONArray();
            albumJSONArray.put(portraitId);
            json.put("album", albumJSONArray);
            Log.i("jsondata", "json:" + json.toString());
            // onRequestSuccess matches this tag to recognise the profile response.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFCompleteInfoActivity.this, url, json.toString(), "profileRequestTag", PFCompleteInfoActivity.this));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            dismissLoadingDialog();
            showCustomToast("上传失败，请重试");
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr)
    {
        // runOnUiThread runs the dismiss at once on the UI thread and posts it otherwise, so it
        // works from any callback thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissLoadingDialog();
            }
        });

        try
        {
            JSONObject root = new JSONObject(result);
            int state = root.optInt("errorCode");

            // errorCode 0 is success, and 5 is ignored after the dialog has been dismissed. Any
            // other code, or unparsable JSON, goes to onRequestFailed with urlStr.
            if (state == 0)
            {
                String requestTag = instance.getTag();
                if (requestTag.equalsIgnoreCase("profileRequestTag"))
                {
                    // The account data is reloaded and saved from the response before the screen
                    // closes.
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    AccountInfoManager.sharedManager().reloadUserProfile();
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(root);

                    // Result code 200 tells the caller that the profile was saved.
                    setResult(200);
                    finish();
                }
            }
            else if (state == 5)
            {
            }
            else
            {
                onRequestFailed(instance, urlStr);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            onRequestFailed(instance, urlStr);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, final String urlStr)
    {
        // Also reached from onRequestSuccess for unexpected codes or bad JSON, so every failure
        // closes the dialog and shows the same toast.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    /***
     * 选择上传图片源
     */
    private void showPhotoSourceDialog()
    {
        // The theme is set before the sheet is built so that the sheet uses the
        // ActionSheetStyleIOS7 style.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener()
        {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel)
            {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index)
            {
                switch (index)
                {
                    // Option 0 takes a photo into cropParams.uri and option 1 picks one from the
                    // gallery. Their request codes, 128 and 129, come back through
                    // onActivityResult.
                    case 0:
                        Intent getCameraImage = CropHelper.buildCaptureIntent(
                                cropParams.uri);
                        startActivityForResult(getCameraImage,
                                128);
                        break;
                    case 1:
                        Intent getImageByalbum = CropHelper.buildGalleryIntent(cropParams);
                        startActivityForResult(getImageByalbum,
                                129);
                        break;
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to CropHelper with this activity as the CropHandler, which leads
        // to onPhotoCropped, onCropCancel or onCropFailed.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Deletes the cached crop file before the activity is torn down.
        if (getCropParams() != null)
        {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
        super.onDestroy();
    }

    @Override
    public void onPhotoCropped(Uri uri)
    {
        portraitView.setImageURI(uri);
        // Only a successful crop sets portraitPath, which the complete button needs to start the
        // upload. Cancel and failure leave it unchanged.
        portraitPath = uri.getPath();
    }

    @Override
    public void onCropCancel()
    {

    }

    @Override
    public void onCropFailed(String message)
    {

    }

    @Override
    public CropParams getCropParams()
    {
        return cropParams;
    }

    /**
     * Gives CropHelper this activity through the CropHandler interface.
     */
    @Override
    public Activity getContext()
    {
        return this;
    }
}
