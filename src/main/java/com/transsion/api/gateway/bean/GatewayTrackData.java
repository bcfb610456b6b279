/*
 * Builds one JSON object keyed by name, where each entry is a JSON object copied from a Bundle's
 * keys and values.
 */
package com.transsion.api.gateway.bean;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named bundles of one event, each turned into a JSON object under its name.
 */
public class GatewayTrackData {

    private final JSONObject jsonObject = new JSONObject();

    public void add(String name, Bundle bundle) {
        JSONObject values = new JSONObject();
        try {
            // A JSONException thrown here is printed, and the entry for that name is left as it
            // was. Adding a name that already exists replaces the earlier entry.
            for (String key : bundle.keySet()) {
                values.put(key, bundle.get(key));
            }
            jsonObject.put(name, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
