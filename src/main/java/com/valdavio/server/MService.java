/*
 * A BaseService subclass that does no work of its own and refuses to be bound.
 */
package com.valdavio.server;

import android.content.Intent;
import android.os.IBinder;

import app.ecg.BaseService;

/**
 * Started by SpyderService and left running; it does no work of its own.
 */
public class MService extends BaseService {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService callers get no interface from this service.
        return null;
    }
}
