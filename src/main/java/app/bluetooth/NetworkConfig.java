package app.bluetooth;

/**
 * Holds four NetworkEntry slots. Each starts null and is set independently of the others.
 */
public class NetworkConfig {
    private NetworkEntry pairedDevice = null;
    private NetworkEntry connectedDevice = null;
    private NetworkEntry scannedDevice = null;
    private NetworkEntry lastDevice = null;

    public NetworkEntry getConnectedDevice() {
        return connectedDevice;
    }
    public NetworkEntry getPairedDevice() {
        return pairedDevice;
    }

    /**
     * @param lastDevice the lastDevice to set
     */
    public void setLastDevice(NetworkEntry lastDevice) {
        this.lastDevice = lastDevice;
    }

    public void setPairedDevice(NetworkEntry pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public void setScannedDevice(NetworkEntry otherDevice) {
        this.scannedDevice = otherDevice;
    }

    /**
     * @param connectedDevice the connectedDevice to set
     */
    public void setConnectedDevice(NetworkEntry connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    /**
     * Network entity class: the controller identification object
     */
    public static class NetworkEntry {
        private int nid = 0;//id
        private String controllerName;//controller identification

        /**
         * Constructor
         *
         * @param nid
         */
        public NetworkEntry(int nid) {
            this.nid = nid;
        }

        public void setNid(int nid) {
            this.nid = nid;
        }
        public int getNid() {
            return nid;
        }

        public String getControllerName() {
            return controllerName;
        }

        /**
         * Constructor
         */
        public NetworkEntry() {
        }
        public void setControllerName(String controllerName) {
            this.controllerName = controllerName;
        }
    }
}
