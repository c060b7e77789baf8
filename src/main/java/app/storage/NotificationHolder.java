/*
 * Holds a NotificationManager. cancelNotification cancels notification id 1 if a manager is set,
 * then clears the reference, so repeat calls do nothing.
 */
package app.storage;

import android.app.NotificationManager;
import android.os.Build;

public final class NotificationHolder {

    NotificationManager notificationManager;
    int code = 19830512;
    int sdkVersion = Build.VERSION.SDK_INT;

    public void cancelNotification() {
        if (notificationManager != null) notificationManager.cancel(1);
        notificationManager = null;
    }
}
