/*
 * Carries only the settable part of a quota, the two limits and the upload switch, with no usage
 * counters. Units match whatever GroupQuota uses.
 */
package com.telnelor.models;

/**
 * Model for updating group quotas
 */
public class GroupQuotaRequest {
    private long storageLimit;
    private long bandwidthLimit;
    private boolean uploadsEnabled;

    /**
     * A default instance holds limits of 0 and uploads off, so a field never set keeps those
     * values.
     */
    public GroupQuotaRequest() {}

    public GroupQuotaRequest(long storageLimit, long bandwidthLimit, boolean uploadsEnabled) {
        this.storageLimit = storageLimit;
        this.bandwidthLimit = bandwidthLimit;
        this.uploadsEnabled = uploadsEnabled;
    }

    public long getStorageLimit() {
        return storageLimit;
    }

    public void setStorageLimit(long storageLimit) {
        this.storageLimit = storageLimit;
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
