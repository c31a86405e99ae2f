package com.me.mdm.server.config.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The payload items of one configuration that a collection (a profile version) holds: their ids
 * (CONFIG_DATA_ITEM_ID) in the order of the profile and, by id, the model each item's settings
 * are read into.
 */
public class CollnCfgDataItemModel {

    private final Long collectionId;
    private final List<Long> configDataItemIds = new ArrayList<>();
    private final Map<Long, Object> configDataItemModel = new HashMap<>();

    public CollnCfgDataItemModel(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    /** Adds a payload item and the model of its settings. */
    public void addConfigDataItem(Long configDataItemId, Object model) {
        configDataItemIds.add(configDataItemId);
        configDataItemModel.put(configDataItemId, model);
    }

    public List<Long> getConfigDataItemIds() {
        return configDataItemIds;
    }

    public Map<Long, Object> getConfigDataItemModel() {
        return configDataItemModel;
    }
}
