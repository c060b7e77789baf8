/*
 * Exposes MarkerDialogs.MarkerDialogBuilder as the subclass MarkerDialogOptions, which adds
 * nothing but a constructor.
 */
package com.valdavio;

import android.content.Context;
import android.os.Handler;

/**
 * The event-marker dialog under the name SpyderHelper.addPatientMarker uses.
 */
public final class MarkerDialogFactory {
    /**
     * The class only holds a nested type, so it is never instantiated.
     */
    private MarkerDialogFactory() {
    }

    public static class MarkerDialogOptions extends MarkerDialogs.MarkerDialogBuilder {
        public MarkerDialogOptions(Context context, Handler handler) {
            super(context, handler);
        }
    }
}
