package app.storage;

import android.content.Context;

import java.util.Objects;

/** Centralise la construction du chemin de base utilisé par les traces et fichiers Spyder2. */
public abstract class StoragePaths {

    /**
     * The result ends with a separator, so callers append names directly, as in base + "log".
     */
    public static String getBasePath(Context context) {
        return Objects.requireNonNull(context.getFilesDir()).getAbsolutePath() + "//Spyder2//";
    }
}
