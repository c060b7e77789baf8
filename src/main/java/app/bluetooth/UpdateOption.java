/*
 * Holds one update_option row for insertion, which leaves the id to autoincrement; hasUpdateOption
 * matches a name when processDate lies from minDate to maxDate inclusive, and
 * deleteExpiredUpdateOptions drops rows whose stopTime is at most processDate.
 */
package app.bluetooth;

/**
 * Record object of the update_option table
 */
public class UpdateOption {
    String datName;
    long minDate;
    long maxDate;
    long stopTime;
    public String getDatName() {
        return datName;
    }

    /**
     * @return maxDate
     */
    public long getMaxDate() {
        return maxDate;
    }

    public long getMinDate() {
        return minDate;
    }

    public long getStopTime() {
        return stopTime;
    }

    public UpdateOption(String datName,long minDate, long maxDate,long stopTime) {
        this.datName=datName;
        this.minDate=minDate;
        this.maxDate=maxDate;
        this.stopTime=stopTime;
    }
}
