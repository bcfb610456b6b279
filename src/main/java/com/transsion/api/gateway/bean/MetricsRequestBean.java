/*
 * Public fields of the metrics upload body. commonTags carries values such as app for the whole
 * batch, and specificTags holds one object per event.
 */
package com.transsion.api.gateway.bean;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Body of the metrics upload, written to JSON field by field.
 */
public class MetricsRequestBean {
    public Map<String, Object> commonTags;
    public List<JSONObject> specificTags;
    public String collectType;
    public String db;
    public String metricsName;
    public long expireSeconds;
}
