package com.canhub.cropper;

import android.net.Uri;

/**
 * Stand-in for the image cropper's launch input: the image to crop and the options (see
 * CropImageOptions).
 */
public class CropImageContractOptions {
    public final Uri uri;
    public final CropImageOptions cropImageOptions;

    public CropImageContractOptions(Uri uri, CropImageOptions cropImageOptions) {
        this.uri = uri;
        this.cropImageOptions = cropImageOptions;
    }
}
