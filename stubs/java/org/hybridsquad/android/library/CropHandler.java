/*
 * Stand-in for the hybridsquad android-cropimage helper (not served): picks a photo from the
 * camera or the gallery and crops it through the system crop activity, by intents, into the file
 * named by CropParams.
 */
package org.hybridsquad.android.library;

import android.app.Activity;
import android.net.Uri;

/** The screen that asked for a crop: told how it ended. */
public interface CropHandler {
    void onPhotoCropped(Uri uri);

    void onCropCancel();

    void onCropFailed(String message);

    CropParams getCropParams();

    Activity getContext();
}
