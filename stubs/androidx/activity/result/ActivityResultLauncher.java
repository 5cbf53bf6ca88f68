package androidx.activity.result;

/**
 * Stand-in for the Activity Result API launcher (androidx.activity 1.2+; the build has 1.0.0,
 * which AppCompat 1.1.0 needs). The activity that makes one starts the activity for its result.
 */
public abstract class ActivityResultLauncher<I> {

    /**
     * Only launch(input) is declared here; the androidx class also has launch with options and
     * unregister.
     */
    public abstract void launch(I input);
}
