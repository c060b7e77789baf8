package app.storage;

import com.bugfender.sdk.Bugfender;

/** Wraps the Bugfender calls behind a simple global access. */
public abstract class SpyderLog {

    public static void debug(String message) {
        if(!isEnabled()) return;
        Bugfender.d("SPYDER", message);
    }

    public static void error(String message) {
        if(!isEnabled()) return;
        Bugfender.e("SPYDER", message);
    }

    /**
     * This always returns false, so debug and error never reach Bugfender.
     */
    private static boolean isEnabled() {
        return false;
    }
}
