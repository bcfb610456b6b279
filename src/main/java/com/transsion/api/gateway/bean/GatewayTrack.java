/*
 * Plain holder for one tracking event: its name, a tid and its JSON payload. Only the payload can
 * be read back, through getJsonData.
 */
package com.transsion.api.gateway.bean;

import org.json.JSONObject;

/**
 * One tracking event handed to the uploader's worker to be stored.
 */
public class GatewayTrack {

    private String eventName;
    private long tid;
    private JSONObject json;

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJsonData() {
        return json;
    }
}
