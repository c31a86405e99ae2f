package com.adventnet.ds.query;

import java.util.List;

/**
 * This class is used to get group by columns with operation clause like ROLLUP, CUBE and GROUPING SETS
 */
public class GroupByGroupingSet extends GroupByClause {

    public enum Operation {

        ROLLUP("ROLLUP"), CUBE("CUBE"), GROUPING_SETS("GROUPING SETS");

        final String value;

        Operation(String value) {
            this.value = value;
        }

    }

    private final Operation operation;

    /**
     * To construct a new instance of GroupByGroupingSet with columns and respective operation
     *
     * @param groupByColumns columns list that are involved in the group by operation
     * @param operation ROLLUP, CUBE or GROUPING SETS
     */
    public GroupByGroupingSet(List groupByColumns, Operation operation) {
        super(groupByColumns);
        this.operation = operation;
    }

    public String getOperation() {
        // Returns the keyword text held by the constant, not the enum. A null operation is
        // accepted by the constructor but makes this throw NullPointerException.
        return operation.value;
    }

}
