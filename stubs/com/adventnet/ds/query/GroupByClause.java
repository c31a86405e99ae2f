// Stand-in for the maker's persistence framework (GROUP BY with HAVING); no registry serves it.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** GROUP BY columns (Column or GroupByColumn) and an optional HAVING criteria. */
public class GroupByClause implements Cloneable {
    private final List groupByColumns;
    private final Criteria havingCriteria;

    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    /** The clause keeps its own copy of the columns: a column added to the list later is not grouped on. */
    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = groupByColumns == null ? new ArrayList() : new ArrayList(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "GROUP BY " + groupByColumns + (havingCriteria == null ? "" : " HAVING " + havingCriteria);
    }
}
