package com.valdavio.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import app.ecg.EcgBuffer;

/**
 * The calls SpyderService makes on ControlService once bound.
 */
public interface RemoteService {
    EcgBuffer getInfo() throws RemoteException;

    void registerListener(CallListener listener) throws RemoteException;

    void unregisterListener() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void setMuted(boolean muted) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void prepare() throws RemoteException;

    void release() throws RemoteException;

    void reset() throws RemoteException;

    /**
     * The binder ControlService returns from onBind.
     */
    abstract class RemoteServiceStub extends Binder implements RemoteService {
        /**
         * The service runs in the caller's process, so the binder is the service object itself.
         */
        public static RemoteService asInterface(IBinder service) {
            return (RemoteService) service;
        }
    }
}
