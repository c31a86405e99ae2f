package com.me.mdm.server.profiles;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

/**
 * A payload table of the profiles whose rows refer to another object of the customer (a
 * certificate, a template), keyed by CONFIG_DATA_ITEM_ID: how a query over ConfigDataItem reaches
 * the table, and which of its rows refer to given objects.
 */
public abstract class ProfilePayloadMapping {

    public abstract String getTableName();

    /**
     * Joins the payload table to the query's ConfigDataItem with the join type.
     */
    public abstract void addCfgDataItemJoin(SelectQuery selectQuery, int joinType);

    /**
     * The payload rows that refer to any of the objects.
     */
    public abstract Criteria getCriteria(List<Long> ids);
}
