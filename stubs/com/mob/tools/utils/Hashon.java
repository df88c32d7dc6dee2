/*
 * Stand-in for the tools library's JSON helper: a map to JSON text, in the map's order.
 */
package com.mob.tools.utils;

import java.util.HashMap;

import org.json.JSONObject;

public class Hashon {
    public String fromHashMap(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
