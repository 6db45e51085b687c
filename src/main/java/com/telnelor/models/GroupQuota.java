/*
 * Plain holder for a group's storage and bandwidth usage next to their limits, plus an upload
 * switch. Nothing is computed here, so callers work out remaining space or usage ratios
 * themselves. The class fixes no unit, so a used value and its limit must share one to be
 * compared.
 */
package com.telnelor.models;

/**
 * Model for group storage and bandwidth quotas
 */
public class GroupQuota {
    /**
     * Long fields hold counts beyond the int range, such as byte totals over 2 GiB.
     */
    private long storageUsed;
    private long storageLimit;
    private long bandwidthUsed;
    private long bandwidthLimit;
    private boolean uploadsEnabled;

    /**
     * Leaves all counts at 0 and uploads disabled until the setters run.
     */
    public GroupQuota() {}

    public GroupQuota(long storageUsed, long storageLimit, long bandwidthUsed, long bandwidthLimit, boolean uploadsEnabled) {
        this.storageUsed = storageUsed;
        this.storageLimit = storageLimit;
        this.bandwidthUsed = bandwidthUsed;
        this.bandwidthLimit = bandwidthLimit;
        this.uploadsEnabled = uploadsEnabled;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public long getStorageLimit() {
        return storageLimit;
    }

    public void setStorageLimit(long storageLimit) {
        this.storageLimit = storageLimit;
    }

    public long getBandwidthUsed() {
        return bandwidthUsed;
    }

    public void setBandwidthUsed(long bandwidthUsed) {
        this.bandwidthUsed = bandwidthUsed;
    }

    public long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public boolean isUploadsEnabled() {
        return uploadsEnabled;
    }

    public void setUploadsEnabled(boolean uploadsEnabled) {
        this.uploadsEnabled = uploadsEnabled;
    }
}
