/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A flat map of values keyed by whole path strings such as "m01.detail[0].qty", in the order
 * they were first set.
 */
public class DataObject {

    private Map values;

    public DataObject() {
        values = new LinkedHashMap();
    }

    /**
     * Starts with a writable copy of the given entries.
     */
    public DataObject(Map map) {
        values = new LinkedHashMap(map);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public String toString() {
        return values.toString();
    }
}
