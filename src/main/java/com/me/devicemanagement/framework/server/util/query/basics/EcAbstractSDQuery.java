/*
 * Adds sorting to the join-capable wrapper. sort goes through one shared SetSortPart that targets
 * and returns this query, while getSorter and acceptSorter hand out a new SortOnly bound to the
 * same query for block-style sorting.
 */
package com.me.devicemanagement.framework.server.util.query.basics;

import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.query.basics.sort.EcAfterSorter;
import com.me.devicemanagement.framework.server.util.query.basics.sort.EcSort;
import com.me.devicemanagement.framework.server.util.query.basics.sort.SetSortPart;
import com.me.devicemanagement.framework.server.util.query.basics.sort.SortOnly;

import java.util.function.Consumer;

public abstract class EcAbstractSDQuery<QUERY_TYPE extends EcAbstractSDQuery<QUERY_TYPE, ACTUAL_TYPE>, ACTUAL_TYPE> extends EcAbstractQuery<QUERY_TYPE, ACTUAL_TYPE> implements EcSort<QUERY_TYPE, QUERY_TYPE> {

    /**
     * Initialised after EcAbstractQuery's constructor, so the criteria and join parts are already
     * in place.
     */
    protected final SetSortPart<QUERY_TYPE, QUERY_TYPE> setSortPart = new SetSortPart<>((QUERY_TYPE) this, (QUERY_TYPE) this);

    protected EcAbstractSDQuery(ACTUAL_TYPE query, Table baseTable) {
        super(query, baseTable);
    }

    @Override
    public EcAfterSorter<QUERY_TYPE, QUERY_TYPE> sort(String tableName, String columnName) {
        return setSortPart.sort(tableName, columnName);
    }

    public void acceptSorter(Consumer<SortOnly<QUERY_TYPE>> sorter) {
        // The consumer receives a new SortOnly and runs before this method returns.
        sorter.accept(getSorter());
    }

    public SortOnly<QUERY_TYPE> getSorter() {
        return new SortOnly<>((QUERY_TYPE)this);
    }
}
