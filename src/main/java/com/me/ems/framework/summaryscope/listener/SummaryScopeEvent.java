package com.me.ems.framework.summaryscope.listener;

import java.util.List;
import java.util.Properties;

/**
 * A change of a summary scope: the scope, its type, the ids of the values (custom group, remote
 * office, technician or customer) it was raised for, and properties of the change.
 */
public class SummaryScopeEvent {

    private final Long summaryScopeID;
    private final Integer summaryScopeType;
    private final List<Long> valueIDs;
    private final Properties properties;

    public SummaryScopeEvent(Long summaryScopeID, Integer summaryScopeType, List<Long> valueIDs) {
        this(summaryScopeID, summaryScopeType, valueIDs, new Properties());
    }

    public SummaryScopeEvent(Long summaryScopeID, Integer summaryScopeType, List<Long> valueIDs, Properties properties) {
        this.summaryScopeID = summaryScopeID;
        this.summaryScopeType = summaryScopeType;
        this.valueIDs = valueIDs;
        this.properties = properties;
    }

    public Long getSummaryScopeID() {
        return this.summaryScopeID;
    }

    public Integer getSummaryScopeType() {
        return this.summaryScopeType;
    }

    public List<Long> getValueIDs() {
        return this.valueIDs;
    }

    public Properties getProperties() {
        return this.properties;
    }
}
