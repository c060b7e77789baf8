package app.storage;

import android.content.Context;

import java.util.Objects;

/** Builds, in one place, the base path used by the Spyder2 logs and files. */
public abstract class StoragePaths {

    /**
     * The result ends with a separator, so callers append names directly, as in base + "log".
     */
    public static String getBasePath(Context context) {
        return Objects.requireNonNull(context.getFilesDir()).getAbsolutePath() + "//Spyder2//";
    }
}
