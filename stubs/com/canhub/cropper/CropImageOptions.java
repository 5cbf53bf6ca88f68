package com.canhub.cropper;

/**
 * Stand-in for the image cropper's options (com.vanniktech:android-image-cropper). The served
 * versions need appcompat 1.5+ and activity 1.6+, whose resources do not link against the API-29
 * framework used here, so this package stands in for the cropper. Only the defaults are used.
 */
public class CropImageOptions {
}
