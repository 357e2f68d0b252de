/*
 * Stand-in for the hybridsquad android-cropimage helper (not served): picks a photo from the
 * camera or the gallery and crops it through the system crop activity, by intents, into the file
 * named by CropParams.
 */
package org.hybridsquad.android.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class CropHelper {
    private static final String TAG = "CropHelper";

    private static final String IMAGE_TYPE = "image/*";
    /** Size in pixels of the square the image is cropped to. */
    private static final int OUTPUT_SIZE = 300;

    /** Request code of the crop that follows a camera shot. */
    private static final int REQUEST_CROP = 127;
    /** Request code the app uses for the camera intent. */
    private static final int REQUEST_CAMERA = 128;
    /** Request code the app uses for the gallery intent. */
    private static final int REQUEST_GALLERY = 129;

    /** A camera intent that stores the photo at uri. */
    public static Intent buildCaptureIntent(Uri uri) {
        clearCachedCropFile(uri);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
    }

    /** A gallery pick that crops the chosen image into params.uri. */
    public static Intent buildGalleryIntent(CropParams params) {
        clearCachedCropFile(params.uri);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(IMAGE_TYPE);
        return putCropExtras(intent, params);
    }

    /** A crop of the image at source into params.uri. */
    private static Intent buildCropFromUriIntent(Uri source, CropParams params) {
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(source, IMAGE_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return putCropExtras(intent, params);
    }

    /**
     * Follows a result of the camera, gallery or crop request on to the handler: a camera shot
     * goes on to the crop; a finished crop, or a gallery pick that was cropped, reports the image.
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null) {
            return;
        }
        if (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCropCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onCropFailed("Crop failed, result code " + resultCode);
            return;
        }
        CropParams params = handler.getCropParams();
        if (params == null) {
            handler.onCropFailed("No crop parameters");
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                try {
                    handler.getContext().startActivityForResult(buildCropFromUriIntent(params.uri, params), REQUEST_CROP);
                } catch (ActivityNotFoundException e) {
                    // No crop activity: the photo is used as it was taken.
                    Log.w(TAG, "no crop activity", e);
                    handler.onPhotoCropped(params.uri);
                }
                break;
            case REQUEST_GALLERY:
                if (new File(params.uri.getPath()).length() > 0) {
                    handler.onPhotoCropped(params.uri);
                } else if (data != null && data.getData() != null) {
                    // The gallery returned the image without cropping it: crop it now.
                    try {
                        handler.getContext().startActivityForResult(buildCropFromUriIntent(data.getData(), params), REQUEST_CROP);
                    } catch (ActivityNotFoundException e) {
                        handler.onCropFailed("No crop activity");
                    }
                } else {
                    handler.onCropFailed("No image returned");
                }
                break;
            default:
                if (new File(params.uri.getPath()).length() > 0) {
                    handler.onPhotoCropped(params.uri);
                } else {
                    handler.onCropFailed("No cropped image");
                }
                break;
        }
    }

    /** Deletes the cached image file at uri, if there is one. */
    public static boolean clearCachedCropFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        File file = new File(uri.getPath());
        return file.exists() && file.delete();
    }

    private static Intent putCropExtras(Intent intent, CropParams params) {
        return intent.putExtra("crop", "true")
                .putExtra("scale", true)
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", OUTPUT_SIZE)
                .putExtra("outputY", OUTPUT_SIZE)
                .putExtra("return-data", false)
                .putExtra("outputFormat", "JPEG")
                .putExtra("noFaceDetection", true)
                .putExtra("scaleUpIfNeeded", true)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }
}
