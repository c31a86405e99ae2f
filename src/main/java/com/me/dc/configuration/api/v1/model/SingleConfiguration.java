package com.me.dc.configuration.api.v1.model;

import com.me.dc.configuration.core.Configuration;

/**
 * One configuration of a collection: its config ID, the API version it came in, its order in the
 * collection and its settings objects.
 */
public class SingleConfiguration {
    public int configID;
    public String version;
    public Integer configOrder;
    public Configuration[] configArray;
}
