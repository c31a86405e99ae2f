package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * A look-up of configurations: the configuration types (ConfigData.CONFIG_ID) and the criteria on
 * the collection and on the configurations' own tables.
 */
public class MDMConfigQuery {

    private final List<Integer> configIds;
    private final Criteria criteria;

    public MDMConfigQuery(List<Integer> configIds, Criteria criteria) {
        this.configIds = configIds == null ? new ArrayList<Integer>() : configIds;
        this.criteria = criteria;
    }

    public MDMConfigQuery(Integer configId, Criteria criteria) {
        this.configIds = new ArrayList<Integer>();
        this.configIds.add(configId);
        this.criteria = criteria;
    }

    public List<Integer> getConfigIds() {
        return configIds;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
