/*
 * Collects header key/value pairs into a string map through chained add calls; toDict returns that
 * same live map.
 */
package com.peltezo.app.Network;

import java.util.HashMap;

public class HeadeBuilder {
    private HashMap<String, String> mHeadDict = null;

    public HeadeBuilder() {
        mHeadDict = new HashMap<>();
    }

    public HeadeBuilder add(String key, Object value) {
        mHeadDict.put(key, value.toString());
        return this;
    }

    public HashMap<String, String> toDict() {
        return mHeadDict;
    }
}
