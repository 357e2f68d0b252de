package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.provider.MediaStore;

import com.baoyz.actionsheet.ActionSheet;

/**
 * Action sheet handler offering two image sources. Each one starts an activity under the request
 * code that onActivityResult routes to a compression step.
 */
class PFPublishActivity$10 implements ActionSheet.ActionSheetListener {

	final PFPublishActivity activity;

	PFPublishActivity$10(PFPublishActivity activity) {
		this.activity = activity;
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            case 0:
                    Intent takeInt1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera saves the full image to captureUri, which is the file
                    // compressCapturedImage later reads.
                    takeInt1.putExtra(MediaStore.EXTRA_OUTPUT, activity.captureUri);
                    activity.startActivityForResult(takeInt1, activity.captureRequestCode);
                break;

            case 1:
                Intent takeInt2 = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Restricts the gallery pick to images, and the result resolves to a file path in
                // compressPickedImage.
                takeInt2.setType("image/*");
                activity.startActivityForResult(
                        Intent.createChooser(takeInt2, "相册"), activity.pickRequestCode);
                break;
            default:
                break;
        }
    }
}
