/*
 * Declares the callbacks ControlService and its device thread make: call-state codes, device
 * status, and arrays of ECG samples.
 */
package com.valdavio.server;

import android.os.RemoteException;

/**
 * What ControlService and its device thread report back to SpyderService.
 */
public interface CallListener {
    void notifyCallState(int what);

    /**
     * This is the only callback that declares RemoteException, so implementers may throw it.
     */
    void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion) throws RemoteException;

    void receivedEcgData(int[] ecgData);

    /**
     * Base for listeners handed to RemoteService.registerListener.
     */
    abstract class CallListenerStub implements CallListener {
    }
}
