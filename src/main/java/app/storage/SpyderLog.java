package app.storage;

import com.bugfender.sdk.Bugfender;

/** Encapsule l'appel Bugfender derrière un accès global simple. */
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
