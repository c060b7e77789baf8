/*
 * Static shortcut that reads the stored alarm volume, which defaults to 7.
 */
package app.storage;

import android.content.Context;

public abstract class AlarmVolumes {
    public static int getAlarmVolume(Context context) {
        return AlarmSettings.getInstance(context).getAlarmVolume();
    }
}
