/*
 * Carries a Bluetooth device's MAC address and name, plus a bid that DatabaseHelper uses as the
 * bluetooth table key, and can be passed through an Android Parcel. Parceling writes and reads the
 * address and name as a two-element string array in that order, so both sides must keep that
 * order.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothDevice2 implements Parcelable {
    String macAddress = null;
    String deviceName = null;
    /**
     * Stays 1 unless package code assigns it, and is not written to the parcel, so a copy rebuilt
     * from a Parcel has bid 1 again.
     */
    int bid = 1;

    public BluetoothDevice2() {
    }

    /**
     * Constructor
     * @param macAddress
     * @param deviceName
     */
    public BluetoothDevice2(String macAddress,String deviceName) {
        this.macAddress=macAddress;
        this.deviceName=deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
    public String getMacAddress() {
        return macAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName=deviceName;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress=macAddress;
    }

    public BluetoothDevice2(Parcel in) {
        String[] data = new String[2];

        in.readStringArray(data);
        this.macAddress = data[0];
        this.deviceName = data[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] { this.macAddress,
                this.deviceName});
    }

    public static final Parcelable.Creator<BluetoothDevice2> CREATOR = new Parcelable.Creator() {
        public BluetoothDevice2 createFromParcel(Parcel in) {
            return new BluetoothDevice2(in);
        }

        public BluetoothDevice2[] newArray(int size) {
            return new BluetoothDevice2[size];
        }
    };



}
