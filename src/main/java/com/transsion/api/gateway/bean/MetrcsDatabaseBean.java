/*
 * One batch read by queryEvents: the list of event JSON objects, its size, its largest id and its
 * latest create_time.
 */
package com.transsion.api.gateway.bean;

import org.json.JSONObject;

import java.util.List;

/**
 * A batch of stored events; lastDbId and lastCreateTime bound the batch.
 */
public class MetrcsDatabaseBean {
    public int eventCount;
    public long lastDbId;
    public long lastCreateTime;
    public List<JSONObject> list;
}
