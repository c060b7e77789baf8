/*
 * Declares the commands SpyderService sends to ControlService. RemoteServiceStub registers itself
 * under the interface's class name, so asInterface can return the same object directly, without
 * going through a proxy.
 */
package com.valdavio.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.ecg.EcgBuffer;

/**
 * The calls SpyderService makes on ControlService once bound.
 */
public interface RemoteService extends IInterface {
    EcgBuffer getBuffer() throws RemoteException;

    void registerListener(CallListener listener) throws RemoteException;

    void unregisterListener() throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void restartDevice(boolean restart) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void runUploadPass() throws RemoteException;

    void restartRecording() throws RemoteException;

    void toggleDeviceMode() throws RemoteException;

    void performFirmwareUpdate() throws RemoteException;

    void reloadParameters() throws RemoteException;

    /**
     * The binder ControlService returns from onBind.
     */
    abstract class RemoteServiceStub extends Binder implements RemoteService {
        /**
         * The interface's class name serves as the binder descriptor.
         */
        private static final String DESCRIPTOR = RemoteService.class.getName();

        public RemoteServiceStub() {
            // Registers this object under the descriptor, so that queryLocalInterface in
            // asInterface finds it.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The service runs in the caller's process, so the binder hands back the service's own
         * object.
         */
        public static RemoteService asInterface(IBinder service) {
            // queryLocalInterface returns null for a binder from another process or with another
            // descriptor, and the cast then gives null.
            return (RemoteService) service.queryLocalInterface(DESCRIPTOR);
        }
    }
}
