/*
 * Carries a batch's lastDbId and triggerTime from the upload request back to its result.
 */
package com.transsion.api.gateway.bean;

/**
 * Bounds of an uploaded batch, handed back to the worker with the upload's result.
 */
public class UploadMetricsResult {
    public long lastDbId;
    public long triggerTime;
}
