/*
 * Stand-in for the hybridsquad android-cropimage helper (not served): picks a photo from the
 * camera or the gallery and crops it through the system crop activity, by intents, into the file
 * named by CropParams.
 */
package org.hybridsquad.android.library;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Where the cropped image goes. */
public class CropParams {
    /** The file the camera writes to and the crop writes its result to. */
    public Uri uri;

    public CropParams(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        uri = Uri.fromFile(new File(dir, "crop_cache_file.jpg"));
    }
}
