/*
 * Stand-in for the outside JSON helper, which no reachable registry serves: hands on to Gson, and
 * writes org.json objects and arrays as their own JSON text.
 */
package com.transsion.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

public class Tson {

    private static final TypeAdapter<Object> ORG_JSON = new TypeAdapter<Object>() {
        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value.toString());
            }
        }

        @Override
        public Object read(JsonReader in) {
            throw new UnsupportedOperationException();
        }
    };

    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON)
            .registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
