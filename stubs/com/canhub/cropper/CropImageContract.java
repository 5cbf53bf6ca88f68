package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the image cropper's activity-result contract (see CropImageOptions): the intent
 * that opens CropImageActivity, and the cropped image's uri read back from its result.
 */
public class CropImageContract {

    public Intent createIntent(Context context, CropImageContractOptions input) {
        return new Intent(context, CropImageActivity.class).setData(input.uri);
    }

    /** The cropped image, or null when the crop was cancelled. */
    public Uri parseResult(int resultCode, Intent intent) {
        // Gives a bare uri, or null on cancel, where the real contract returns a CropResult object
        // in both cases.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
