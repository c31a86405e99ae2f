/*
 * Builds one SelectQuery over a primary table and column from options collected in the nested
 * SelectQueryBuilder, which callers configure and then finish with build. The QueryDataModel
 * constructor does all the query work once: it adds joins and criteria, selects the secondary
 * columns and the primary column, optionally groups by all of them, sorts on the primary column
 * and sets a range from startIndex and the batch size. totalDeleteCountPerCustomer and
 * toEnableFeaturParam are passed through unchanged for callers to read through the getters.
 */
package com.me.mdm.server.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QueryDataModel {
    private String primaryTableName;
    private String primaryColumn;
    /**
     * Defaults to 100000 from the builder unless setTotalDeleteCountPerCustomer is called.
     */
    private Integer totalDeleteCountPerCustomer;
    private SelectQuery selectQuery;
    private List<Column> secondaryColumns;
    private String toEnableFeaturParam;

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public String getPrimaryColumn() {
        return primaryColumn;
    }

    public Integer getTotalDeleteCountPerCustomer() {
        return totalDeleteCountPerCustomer;
    }

    public String getPrimaryTableName() {
        return primaryTableName;
    }

    public String getToEnableFeaturParam() {
        return toEnableFeaturParam;
    }

    /**
     * criteria, joins and the flags below are read only while the constructor builds the query and
     * have no getters.
     */
    private Criteria criteria;
    private ArrayList<Join> joins;
    private Boolean isgroupByClause;
    private Boolean isSortAscending;
    private int batchCount;
    /**
     * Package-visible and read only in the constructor, where it is still 0, so the built range
     * always starts at 0; changing it later does not alter selectQuery.
     */
    int startIndex = 0;

    public QueryDataModel(SelectQueryBuilder selectQueryBuilder) {
        this.batchCount = selectQueryBuilder.batchCount;
        this.criteria = selectQueryBuilder.criteria;
        this.joins = selectQueryBuilder.joins;
        this.isgroupByClause = selectQueryBuilder.isgroupByClause;
        this.primaryTableName = selectQueryBuilder.primaryTableName;
        this.primaryColumn = selectQueryBuilder.primaryColumn;
        this.isSortAscending = selectQueryBuilder.isSortAscending;
        this.totalDeleteCountPerCustomer = selectQueryBuilder.totalDeleteCountPerCustomer;

        this.selectQuery = new SelectQueryImpl(new Table(primaryTableName));
        this.secondaryColumns = selectQueryBuilder.secondaryColumns;
        this.toEnableFeaturParam = selectQueryBuilder.toEnableFeaturParam;

        // The group-by list starts with the primary column and gains each secondary column below,
        // so when grouping is on it covers every selected column.
        List<Column> groubyColumns = new ArrayList<>(Arrays.asList(new Column(this.primaryTableName, this.primaryColumn)));
        // Joins are added in list order; a null list adds none.
        if (this.joins != null) {
            Iterator<Join> iter = this.joins.iterator();
            while (iter.hasNext()) {
                selectQuery.addJoin(iter.next());
            }
        }
        if (this.criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        if (secondaryColumns != null) {
            for (Column col : secondaryColumns) {
                selectQuery.addSelectColumn(col);
                groubyColumns.add(col);
            }
        }

        // The flag is unboxed, so it must not be null; the builder default is false.
        if (isgroupByClause) {
            selectQuery.setGroupByClause(new GroupByClause(groubyColumns));
        }

        // Rows come back ordered by the primary column, ascending unless setSortAscending(false)
        // was called.
        selectQuery.addSortColumn(new SortColumn(new Column(this.primaryTableName, this.primaryColumn), this.isSortAscending));
        // The primary column is selected after any secondary columns.
        selectQuery.addSelectColumn(new Column(this.primaryTableName, this.primaryColumn));
        // The range is built from startIndex 0 and batchCount, which defaults to 5000 and is
        // capped at 10000 by the builder.
        selectQuery.setRange(new Range(this.startIndex, this.batchCount));
    }


    public static class SelectQueryBuilder {

        private String primaryTableName;
        private String primaryColumn;
        private Criteria criteria = null;
        private ArrayList<Join> joins = null;
        private Boolean isgroupByClause = false;
        private List<Column> secondaryColumns = null;
        private Boolean isSortAscending = true;
        private int batchCount = 5000;
        private Integer totalDeleteCountPerCustomer = 100000;
        private String toEnableFeaturParam = null;

        public SelectQueryBuilder(String primaryTableName, String primaryColumn) {
            this.primaryTableName = primaryTableName;
            this.primaryColumn = primaryColumn;
        }

        public SelectQueryBuilder setCriteria(Criteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public SelectQueryBuilder setJoins(ArrayList<Join> joins) {
            this.joins = joins;
            return this;
        }

        public SelectQueryBuilder setIsgroupByClause(Boolean isgroupByClause) {
            this.isgroupByClause = isgroupByClause;
            return this;
        }

        public SelectQueryBuilder setSortAscending(Boolean sortAscending) {
            isSortAscending = sortAscending;
            return this;
        }

        public SelectQueryBuilder setBatchCount(int batchCount) {
            // Values above 10000 are capped, so 25000 becomes 10000 while 8000 stays 8000; there
            // is no lower bound, so zero or negative values pass through.
            this.batchCount = batchCount <= 10000 ? batchCount : 10000;
            return this;
        }

        public SelectQueryBuilder setTotalDeleteCountPerCustomer(Integer totalDeleteCountPerCustomer) {
            this.totalDeleteCountPerCustomer = totalDeleteCountPerCustomer;
            return this;
        }

        public SelectQueryBuilder setSecondaryColumns(List<Column> secondaryColumns) {
            this.secondaryColumns = secondaryColumns;
            return this;
        }


        /**
         * Unlike the other setters this returns void, so it cannot be chained and must be called
         * as its own statement before build.
         */
        public void setToEnableFeaturParam(String toEnableFeaturParam) {
            this.toEnableFeaturParam = toEnableFeaturParam;
        }

        /**
         * Each call makes a new model and a new query; the model keeps the same joins and
         * secondaryColumns list references the builder holds.
         */
        public QueryDataModel build() {
            return new QueryDataModel(this);
        }
    }

}
