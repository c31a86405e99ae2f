/*
 * A generic pair of a key and a display name that implements DCLiteFilterValueApi; it only stores
 * and returns the two values.
 */
package com.me.dc.common.api.v1.model;

import com.me.dc.server.factory.DCLiteFilterValueApi;

public class DCLiteFilterValue <K, V> implements DCLiteFilterValueApi<K ,V> {
    private K key;
    private V displayName;

    /**
     * Leaves both values null, for code that builds the pair through the setters.
     */
    public DCLiteFilterValue() {
    }

    public DCLiteFilterValue(K key, V displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getDisplayName() {
        return displayName;
    }

    public void setDisplayName(V displayName) {
        this.displayName = displayName;
    }
}
