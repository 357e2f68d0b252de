/*
 * Shows the picture page of the creation screen: a camera preview for taking a photo, an import
 * button for choosing gallery images, and an optional stave image panel. initViews sets everything
 * up only when the host is CreationContentGenerateActivity, and reads its stave images and
 * layout-mode flag. The CameraPreview is built in onResume when absent and released in onPause;
 * changeLayout(false) also drops it, so the next resume builds a new one. A captured JPEG is
 * written to a file, while imported images are each compressed on the application executor and
 * joined with commas. Both paths then open PublishActivity with a WorkEntity.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CameraPreview;
import com.jalritec.util.banner.ScanModeBannerHolder;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CreationPictureGenerateFragment extends BaseFragment {
    private RelativeLayout topBarLayout;
    private ImageView closeButton;
    private TextView titleView;
    private CheckBox cameraCheckBox;
    private CheckBox flashCheckBox;
    private boolean flashSupported;
    private boolean cameraAvailable;
    private FrameLayout cameraLayout;
    private SurfaceView previewSurface;
    private CameraPreview cameraManager;
    private RelativeLayout controlsLayout;
    private LinearLayout controlsContainer;
    private ImageView controlButton;
    private ImageView deleteButton;
    private ImageView importButton;
    private View blankView;
    private TextView viewStaveText;
    private LinearLayout bannerLayout;
    private ImageView closeStaveButton;
    private RelativeLayout staveLayout;
    private CreationContentGenerateActivity hostActivity;

    /**
     * Output paths of the current import batch. It is created in initViews, so onActivityResult
     * depends on initViews having run with a valid host.
     */
    private List<String> picturePaths;
    /**
     * Counts finished compression callbacks, whether they succeeded or failed, and is compared
     * with the number of selected images to detect when the batch is done.
     */
    private int compressedCount;

    /**
     * get a instance of CreationPictureGenerateFragment
     *
     * @return CreationPictureGenerateFragment
     */
    public static CreationPictureGenerateFragment newInstance() {
        Bundle args = new Bundle();
        CreationPictureGenerateFragment creationPictureGenerateFragment = new CreationPictureGenerateFragment();
        creationPictureGenerateFragment.setArguments(args);
        return creationPictureGenerateFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creation_picture_generate, container, false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled picker leaves state untouched.
        if (resultCode == mActivity.RESULT_OK)
            switch (requestCode) {
                // 233 is the request code onImport passes to the picker.
                case 233:
                    if (data != null && data.hasExtra("paths")) {
                        final ArrayList<String> paths = data.getStringArrayListExtra("paths");
                        if (paths != null && paths.size() > 0) {
                            // Both are reset before any task starts, so paths from an earlier
                            // import cannot leak into this batch.
                            compressedCount = 0;
                            picturePaths.clear();
                            for (int i = 0; i < paths.size(); i++) {
                                Uri uri = Uri.fromFile(new File(paths.get(i)));
                                BitmapCompressTask.CompressListener compressListener = new BitmapCompressTask.CompressListener(){

                                    @Override
                                    public void onResult(BitmapCompressTask.CompressBean compressBean) {
                                        // A null path means that image failed: it still counts
                                        // toward completion but adds no path. Example: with 3
                                        // images selected and 1 failing, the count reaches 3 and
                                        // publishing goes ahead with the 2 paths that remain.
                                        if (compressBean.path != null) {
                                            picturePaths.add(compressBean.path);
                                        }
                                        compressedCount += 1;
                                        //所有图片压缩完成跳转到发布界面
                                        if (compressedCount == paths.size()) {
                                            dismissLoadingDialog();
                                            // When every image failed, only a toast is shown and
                                            // nothing is published.
                                            if (picturePaths.isEmpty()) {
                                                showCustomToast("图片处理失败");
                                                return;
                                            }
                                            WorkEntity item = new WorkEntity();
                                            StringBuilder stringBuilder = new StringBuilder();
                                            for (String path : picturePaths) {
                                                stringBuilder.append(path).append(",");
                                            }
                                            // Drops the trailing comma, so the paths "a" and "b"
                                            // become "a,b". picturePaths is non-empty here, so the
                                            // builder always holds at least one path plus a comma.
                                            item.setPictureArray(stringBuilder.substring(0, stringBuilder.length() - 1));
                                            Intent intent = new Intent(mActivity,
                                                    PublishActivity.class);
                                            intent.putExtra("data", item);
                                            startActivity(intent);
                                        }
                                    }
                                };
                                // Each image gets its own compression task, and picturePaths fills
                                // in the order the callbacks arrive.
                                putAsyncTask(new BitmapCompressTask(compressListener)
                                        .executeOnExecutor(MusicApplication.executor, uri));
                                showLoadingDialog("图片处理中");
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
    }

    @Override
    protected void initViews() {
        // The cast throws ClassCastException under any other host activity, and a detached
        // fragment skips all view setup.
        hostActivity = (CreationContentGenerateActivity) getActivity();
        if (hostActivity != null) {
            picturePaths = new ArrayList<>();
            initTopBar();
            initCameraFrame();
            initControlButtons();
            initBlankView();
            initStaveViews();
        }
    }

    /**
     * Binds a new CameraPreview to the preview surface. When hasDualCamera is true it turns the
     * flash off, moves to the front camera and disables the flash box; otherwise the flash box
     * follows device support. The switch box is enabled only when that check passed, and resume
     * runs last, after this setup.
     */
    private void initCamera() {
        cameraManager = new CameraPreview();
        cameraManager.bindSurfaceHolder(previewSurface.getHolder());
        cameraAvailable = CameraPreview.hasDualCamera();
        if (cameraAvailable) {
            // The flash is turned off before the switch because the front camera leaves the flash
            // box disabled.
            if (flashCheckBox.isChecked()) {
                if (cameraManager != null) {
                    cameraManager.toggleFlash();
                }
                flashCheckBox.setChecked(false);
            }
            if (cameraManager != null && !cameraManager.isFrontCamera()) {
                cameraManager.switchCamera();
            }
            flashCheckBox.setEnabled(false);
        } else {
            flashCheckBox.setEnabled(flashSupported);
        }
        cameraCheckBox.setEnabled(cameraAvailable);
        cameraManager.resume();
    }

    private void initTopBar() {
        topBarLayout = (RelativeLayout) findViewById(R.id.rl_top_bar);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        cameraCheckBox = (CheckBox) findViewById(R.id.cb_camera);
        cameraCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCamera();
            }
        });
        flashCheckBox = (CheckBox) findViewById(R.id.cb_flash);
        // Computed once and reused by initCamera and onCamera to re-enable the flash box when the
        // rear camera is active.
        flashSupported = DeviceUtils.isSupportCameraLedFlash(mActivity.getPackageManager());
        flashCheckBox.setEnabled(flashSupported);
        flashCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlash();
            }
        });
    }

    private void initCameraFrame() {
        cameraLayout = (FrameLayout) findViewById(R.id.fl_camera);
        // Making the frame height equal the screen width gives a square preview; a screen 1080 px
        // wide gets a 1080x1080 frame.
        cameraLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity);
        previewSurface = (SurfaceView) findViewById(R.id.sv_preview);
    }

    private void initControlButtons() {
        controlsLayout = (RelativeLayout) findViewById(R.id.rl_controls);
        controlsContainer = (LinearLayout) findViewById(R.id.ll_controls);
        controlButton = (ImageView) findViewById(R.id.iv_control);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControl();
            }
        });
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelete();
            }
        });
        importButton = (ImageView) findViewById(R.id.iv_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImport();
            }
        });
    }

    private void initBlankView() {
        blankView = findViewById(R.id.v_blank);
    }

    private void initStaveViews() {
        // The stave hint and banner appear only when the host passed a non-empty stave list.
        boolean hasBanner = hostActivity.getStaveImages() != null && hostActivity.getStaveImages().size() > 0;
        viewStaveText = (TextView) findViewById(R.id.tv_view_stave);
        viewStaveText.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        viewStaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both stave buttons only flip the host's flag and re-derive the layout from it,
                // so the mode is stored in the activity, not in this fragment.
                hostActivity.setStaveLayoutMode(true);
                refreshStaveLayout();
            }
        });
        staveLayout = (RelativeLayout) findViewById(R.id.rl_stave);
        viewStaveText.setVisibility(View.GONE);
        bannerLayout = (LinearLayout) findViewById(R.id.ll_banner);
        if (hasBanner) {
            // The banner does not loop, so paging stops at the first and last stave image.
            ConvenientBanner banner = new ConvenientBanner(mActivity);
            banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            banner.setCanLoop(false);
            banner.setPageIndicator(new int[]{R.drawable.btn_common_notclick1_hd, R.drawable.btn_common_normal_hd});
            banner.setcurrentitem(0);
            banner.setPages(new CBViewHolderCreator<ScanModeBannerHolder>() {
                @Override
                public ScanModeBannerHolder createHolder() {
                    return new ScanModeBannerHolder();
                }
            }, hostActivity.getStaveImages());
            // A single popup serves every banner item; showPage picks the tapped index before the
            // popup is shown.
            final PictureDetailPopupWindow popupWindow = new PictureDetailPopupWindow(mActivity,
                    hostActivity.getStaveImages());
            banner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    popupWindow.showPage(position);
                    popupWindow.show();
                }
            });
            // The container is cleared first, so running this setup again replaces the banner
            // instead of adding a second one.
            bannerLayout.removeAllViews();
            bannerLayout.addView(banner);
        }
        closeStaveButton = (ImageView) findViewById(R.id.iv_close_stave);
        closeStaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hostActivity.setStaveLayoutMode(false);
                refreshStaveLayout();
            }
        });
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
    }

    /**
     * 关闭当前界面
     */
    public void close() {
        mActivity.finish();
    }

    @Override
    public void onPause() {
        // Releases the camera but keeps the object, so onResume only resumes it instead of
        // rebuilding it.
        Log.d("YinYueBaTag", "onPausePicture");
        if (cameraManager != null)
            cameraManager.release();
        super.onPause();
    }

    /**
     * Only false releases and drops the camera; true leaves it untouched. The host passes false
     * when the video page is selected.
     */
    public void changeLayout(boolean isAudio) {
        Log.d("YinYueBaTag", "changeLayoutPicture");
        if (!isAudio) {
            if (cameraManager != null) {
                cameraManager.release();
                cameraManager = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("YinYueBaTag", "onResumePicture");
        // Null on the first resume or after changeLayout(false); both cases build a new camera
        // through initCamera.
        if (cameraManager == null) {
            initCamera();
        } else {
            // An existing camera resumes with the flash box cleared.
            flashCheckBox.setChecked(false);
            cameraManager.resume();
        }
        // Re-applies the stave layout from the host flag only when stave images exist.
        if (hostActivity.getStaveImages() != null && hostActivity.getStaveImages().size() > 0) {
            refreshStaveLayout();
        }
    }

    /**
     * Turns the flash off before switching cameras, then disables the flash box if the front
     * camera is now active.
     */
    private void onCamera() {
        if (flashCheckBox.isChecked()) {
            if (cameraManager != null) {
                cameraManager.toggleFlash();
            }
            flashCheckBox.setChecked(false);
        }
        if (cameraManager != null) {
            cameraManager.switchCamera();
        }
        if (cameraManager != null && cameraManager.isFrontCamera()) {
            flashCheckBox.setEnabled(false);
        } else {
            flashCheckBox.setEnabled(flashSupported);
        }
    }

    private void onFlash() {
        if (cameraManager != null) {
            cameraManager.toggleFlash();
        }
    }

    /**
     * Does nothing while no camera is held. The callback saves data only when the picture format
     * is JPEG; other formats, and a failed save that returns null, open nothing.
     */
    private void onControl() {
        if (cameraManager != null) {
            cameraManager.takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Camera.Parameters params = camera.getParameters();
                    if (params.getPictureFormat() == ImageFormat.JPEG) {
                        String path = saveToTempFile(data);
                        if (!TextUtils.isEmpty(path)) {
                            WorkEntity item = new WorkEntity();
                            item.setPictureArray(path);
                            Intent intent = new Intent(mActivity,
                                    PublishActivity.class);
                            intent.putExtra("data", item);
                            startActivity(intent);
                        }

                    }
                }
            });
        }
    }

    /**
     * Writes the bytes to filesDir/audioTemp/<current millis>, a file with no extension. It does
     * not create the audioTemp folder, and any exception, including a missing folder, returns
     * null.
     */
    private String saveToTempFile(byte[] data) {
        String path = String.format("%s/%s", String.format("%s/audioTemp", mActivity.getFilesDir().getAbsoluteFile().getAbsolutePath()), System.currentTimeMillis());
        try {
            File imageFile = new File(path);
            if (!imageFile.exists())
                imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The finally block closes the stream even when write throws.
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }


    /**
     * Delete only closes the host activity, the same as the close button.
     */
    private void onDelete() {
        close();
    }

    private void onImport() {
        // Uses the request code 233 that onActivityResult checks.
        startActivityForResult(PhotoWallActivity.createIntent(mActivity, false, 0, 9), 233);
    }

    /**
     * Rebuilds the layout from the host's stave flag. In stave mode the camera is hidden and the
     * controls become a strip one screen width wide and one third as tall, below the top bar, so a
     * 1080 px screen gives 1080x360. Otherwise the camera shows, the controls fill the height
     * below the blank view, and the blank view sits under the camera.
     */
    private void refreshStaveLayout() {
        if (hostActivity.isStaveLayoutMode()) {
            cameraLayout.setVisibility(View.GONE);
            controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
            controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) / 3;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_top_bar);
            // The params were changed in place, so setting them again makes the view apply the new
            // size and rules.
            controlsLayout.setLayoutParams(layoutParams);
            controlsContainer.setPadding(0, 0, 0, 0);
            ((RelativeLayout.LayoutParams) blankView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.rl_controls);
            viewStaveText.setVisibility(View.GONE);
            staveLayout.setVisibility(View.VISIBLE);
        } else {
            cameraLayout.setVisibility(View.VISIBLE);
            controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
            // -1 is MATCH_PARENT, so the controls take the remaining height.
            controlsLayout.getLayoutParams().height = -1;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.v_blank);
            // RelativeLayout.removeRule needs API level 17 or later.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            controlsLayout.setLayoutParams(layoutParams);
            // The 50 dp top padding is converted to pixels for the current screen density.
            controlsContainer.setPadding(0, DensityUtils.dpToPx(mActivity, 50.0F), 0, 0);
            ((RelativeLayout.LayoutParams) blankView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.fl_camera);
            viewStaveText.setVisibility(View.VISIBLE);
            staveLayout.setVisibility(View.GONE);
        }
    }
}
