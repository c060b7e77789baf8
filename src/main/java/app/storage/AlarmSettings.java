/*
 * Reads and writes the alarm volume as an int under "alarm_volume" in the private "SETTING_Pref"
 * preferences. Each getInstance call builds a new wrapper over the given context, so nothing is
 * cached between calls.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the alarm settings (volume) in the preferences. */
public class AlarmSettings {
    private Context context;

    private AlarmSettings(Context context) {
        this.context = context;
    }

    public static AlarmSettings getInstance(Context context) {
        return new AlarmSettings(context);
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("SETTING_Pref", Context.MODE_PRIVATE);
    }

    public int getAlarmVolume() {
        SharedPreferences preference = this.getPreferences();
        if (preference == null) {
            return 7;
        } else {
            // Falls back to 7 when no volume was ever stored.
            return preference.getInt("alarm_volume", 7);
        }
    }

    public void setAlarmVolume(int volume) {
        SharedPreferences preferences = this.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so a following getAlarmVolume already sees the new value.
        editor.putInt("alarm_volume", volume).commit();
    }
}
