/*
 * Holds one systempara_option row in memory. DatabaseHelper.loadSystemParams fills every field
 * from the row with sid 1, and saveSystemParams writes every field back in one UPDATE keyed by
 * sid, so a field left unset is stored as 0 or SQL NULL over whatever the row held.
 */
package app.bluetooth;

/**
 * System parameters: the systempara_option object
 */
public class SystemParams {
    /**
     * Defaults to 1, the only row DatabaseCreator seeds and the row loadSystemParams and
     * updateDeviceName use; saving with another sid changes no row unless one with that sid
     * exists.
     */
    int sid = 1;
    String deviceName;
    String spyder;
    int isMarker;
    String ipAddress;
    /**
     * Seeded as 443; like the other int fields it is written into the UPDATE unquoted.
     */
    int port;
    /**
     * Text fields reach SQL through sqlTextOrNull, so a null value is saved as SQL NULL and read
     * back as null.
     */
    String timezone;
    String updateDatetime;
    int updateOffset;
    int updateStatus;
    int uploadLogStatus;

    public void setIsMarker(int isMarker) {
        this.isMarker = isMarker;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }


    public void setUpdateOffset(int updateOffset) {
        this.updateOffset = updateOffset;
    }

    public int getSid() {
        return sid;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public int getUpdateOffset() {
        return updateOffset;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public int getUploadLogStatus() {
        return uploadLogStatus;
    }

    public String getSpyder() {
        return spyder;
    }

    public String getDeviceName() {
        return deviceName;
    }
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getIsMarker() {
        return isMarker;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public void setSpyder(String spyder) {
        this.spyder = spyder;
    }

    public void setUploadLogStatus(int uploadLogStatus) {
        this.uploadLogStatus = uploadLogStatus;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getPort() {
        return port;

    }

    public void setUpdateStatus(int status) {
        this.updateStatus = status;
    }
}
