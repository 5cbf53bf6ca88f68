package androidx.activity.result;

/**
 * Stand-in for the Activity Result API launcher (androidx.activity 1.2+; the build has 1.0.0). It
 * launches the image cropper, which is not in the build (see com.canhub.cropper.CropImageOptions):
 * launching opens nothing and gives no result, so the image stays as it is.
 */
public class ActivityResultLauncher<I> {

    public void launch(I input) {
    }
}
