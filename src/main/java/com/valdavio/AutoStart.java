/*
 * Broadcast receiver whose onReceive does nothing with the intent it receives.
 */
package com.valdavio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
