/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.collection;

public class KeyValue {

    private Object key;
    private Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
