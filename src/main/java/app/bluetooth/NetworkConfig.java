/*
 * Groups four network records, each a NetworkEntry pairing a numeric id with a controller path
 * string. DatabaseHelper.loadNetworkEntry takes an entry with only its nid set and returns a new
 * entry filled from the network table row with that nid, or null when no such row exists or the
 * database cannot be opened.
 */
package app.bluetooth;

public class NetworkConfig {
    private NetworkEntry uploadEntry = null;
    private NetworkEntry parameterEntry = null;
    private NetworkEntry appUpdateEntry = null;
    private NetworkEntry appDownloadEntry = null;

    public NetworkEntry getParameterEntry() {
        return parameterEntry;
    }
    public NetworkEntry getUploadEntry() {
        return uploadEntry;
    }

    /**
     * @param appDownloadEntry the appDownloadEntry to set
     */
    public void setAppDownloadEntry(NetworkEntry appDownloadEntry) {
        this.appDownloadEntry = appDownloadEntry;
    }

    public void setUploadEntry(NetworkEntry uploadEntry) {
        this.uploadEntry = uploadEntry;
    }

    public void setAppUpdateEntry(NetworkEntry appUpdateEntry) {
        this.appUpdateEntry = appUpdateEntry;
    }

    /**
     * @param parameterEntry the parameterEntry to set
     */
    public void setParameterEntry(NetworkEntry parameterEntry) {
        this.parameterEntry = parameterEntry;
    }

    /**
     * Network entity class: the controller identification object
     */
    public static class NetworkEntry {
        /**
         * Defaults to 0, while DatabaseCreator seeds only nids 1 to 4, so loading an entry whose
         * nid was never set finds no seeded row.
         */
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
