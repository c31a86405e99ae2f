/*
 * Fluent builder around a SelectQueryImpl for one base table. Columns, joins, criteria, range and
 * sort columns are written straight into the wrapped query, and build wraps this builder in an
 * EcSelectDBOperation that executes it. Column selection is delegated to a SelectColumnPart; the
 * criteria and join helpers used here are inherited through EcAbstractSDQuery and the EcJoin and
 * EcSort types. IfThen applies a step only when a boolean holds, keeping conditional steps inside
 * one chain. PRE_DEF holds ready-made queries for checking whether rows match and for counting
 * them.
 */
package com.me.devicemanagement.framework.server.util.query.select;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.query.basics.EcAbstractSDQuery;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.basics.join.EcJoin;
import com.me.devicemanagement.framework.server.util.query.basics.join.JoinTableOnly;
import com.me.devicemanagement.framework.server.util.query.basics.select.SelectColumnOnly;
import com.me.devicemanagement.framework.server.util.query.basics.select.SelectColumnPart;
import com.me.devicemanagement.framework.server.util.query.basics.sort.EcSort;
import com.me.devicemanagement.framework.server.util.query.basics.sort.SetSortPart;
import com.me.devicemanagement.framework.server.util.query.functional.ThrowableFunction;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"com.google.errorprone.annotations.CheckReturnValue"})
public class EcSelectQuery extends EcAbstractSDQuery<EcSelectQuery, SelectQuery> implements EcJoin<EcSelectQuery>,
    EcSort<EcSelectQuery,
        EcSelectQuery> {

    //============================= Delegates =====================================================================================================
    final SelectColumnPart<EcSelectQuery> selectColumnPart = new SelectColumnPart<>(this, this);

    // ===========================  Select-Query specific ops ==========================================================================
    // instances are created through the static from(...) factories
    private EcSelectQuery(final Table baseTable, final SelectQuery selectQuery) {
        // The superclass keeps the wrapped query and base table in the query and baseTable fields
        // used throughout this class.
        super(selectQuery, baseTable);
    }

    @Override
    public Table getBaseTable() {
        return baseTable;
    }

    // Resolves the name through Table.getTable and starts a query with that table as its base.
    public static EcSelectQuery from(final String tableName) {
        return from(Table.getTable(tableName));
    }

    public static EcSelectQuery from(final Table table) {
        return new EcSelectQuery(table, new SelectQueryImpl(table));
    }

    public EcSelectQuery select(final Column column) {
        query.addSelectColumn(column);
        return this;
    }

    // Returns a column helper bound to the named table, which may differ from the base table when
    // joins are present.
    public EcSelectColumnMethods<EcSelectQuery> selectFrom(final String tableName) {
        return selectColumnPart.selectFrom(tableName);
    }

    public List<Column> getSelectedColumns() {
        return query.getSelectColumns();
    }

    EcSelectQuery selectAll() {
        return selectColumnPart.selectAll();
    }

    EcSelectQuery selectAllPKs() throws MetaDataException {
        return selectColumnPart.selectAllPKs();
    }

    // The consumer gets a fresh SelectColumnOnly over this query, and the builder itself is
    // returned for chaining.
    public EcSelectQuery acceptColumnsSelector(final Consumer<SelectColumnOnly> columnChooser) {
        columnChooser.accept(getColumnsSelector());
        return this;
    }

    public SelectColumnOnly getColumnsSelector() {
        return new SelectColumnOnly(this);
    }

    // ========================== Join Condition ======================================================================
    @Override
    public EcSelectQuery join(final Join join) {
        query.addJoin(join);
        return this;
    }

    @Override
    public List<Join> getJoins() {
        return query.getJoins();
    }

    // ======================= Criteria ================================================================================
    @Override
    public EcSelectQuery setCriteria(final Criteria criteria) {
        query.setCriteria(criteria);
        return this;
    }

    @Override
    public Criteria getCriteria() {
        return query.getCriteria();
    }

    // ======================= Sort ==============================================================================
    public SetSortPart<EcSelectQuery, EcSelectQuery> limit(int n) {
        // limit(n) is range(0, n); for example, limit(10) asks for ten rows starting at index 0.
        return range(0, n);
    }

    // Writes the Range into the query right away and returns a sort stage, so ordering can follow
    // in the same chain.
    public SetSortPart<EcSelectQuery, EcSelectQuery> range(int startIndex, int limit) {
        query.setRange(new Range(startIndex, limit));
        return new SetSortPart<>(this, this);
    }

    public SetSortPart<EcSelectQuery, EcSelectQuery> limitOne() {
        return limit(1);
    }

    @Override
    public EcSelectQuery sort(final SortColumn sortColumn) {
        query.addSortColumn(sortColumn);
        return this;
    }

    // Each method runs its consumer only when the stored condition is true and always returns the
    // outer builder. A false condition leaves the query untouched while the chain carries on.
    public class IfThen {

        private final boolean condition;

        // instances are created only through if_(...)
        private IfThen(boolean condition) {
            this.condition = condition;
        }

        public EcSelectQuery modifyCriteria(Consumer<CriteriaModifier<EcSelectQuery>> consumer) {
            if (condition) {
                consumer.accept(getCriteriaModifier());
            }
            return EcSelectQuery.this;
        }

        public EcSelectQuery setCriteria(Consumer<CriteriaCreator<EcSelectQuery>> consumer) {
            if (condition) {
                consumer.accept(getCriteriaCreator());
            }
            return EcSelectQuery.this;
        }

        public EcSelectQuery addJoin(Consumer<JoinTableOnly<EcSelectQuery>> consumer) {
            if (condition) {
                consumer.accept(getJoinAdder());
            }
            return EcSelectQuery.this;
        }

        public EcSelectQuery selectColumns(Consumer<SelectColumnOnly> consumer) {
            if (condition) {
                consumer.accept(getColumnsSelector());
            }
            return EcSelectQuery.this;
        }

    }

    // The boolean is evaluated when if_ is called. For example, if_(filter !=
    // null).setCriteria(...) skips the criteria entirely when filter is null.
    public IfThen if_(boolean condition) {
        return new IfThen(condition);
    }

    public static class PRE_DEF {

        /**
         * Selects only the table's primary key columns, limited to one row with the
         * if_MSSQL().autoSort() step applied, then adds the criteria. It hands an
         * EcSelectDBOperation to doSupplier, which decides how the query runs. The result is
         * DataObject.isEmpty(), so it returns true when no row matches and false when at least one
         * does.
         */
        public static boolean checkIfAnyRowExists(final String tableName, final Consumer<CriteriaCreator<EcSelectQuery>> criteria, final ThrowableFunction<EcSelectDBOperation, DataObject, DataAccessException> doSupplier) throws MetaDataException, DataAccessException {
            final EcSelectQuery selectQuery = EcSelectQuery.from(tableName).selectFrom(tableName).allPKs().limitOne().if_MSSQL().autoSort();
            selectQuery.acceptCriteriaCreator(criteria);
            selectQuery.build();
            return doSupplier.apply(new EcSelectDBOperation(selectQuery)).isEmpty();
        }

        /**
         * Uses a ready Criteria as the where clause and delegates to the consumer-based overload.
         */
        public static boolean checkIfAnyRowExists(final String tableName, final Criteria criteria, final ThrowableFunction<EcSelectDBOperation, DataObject, DataAccessException> doSupplier) throws MetaDataException, DataAccessException {
            return checkIfAnyRowExists(tableName, criteriaCreator -> criteriaCreator.where(criteria), doSupplier);
        }

        /**
         * Counts the first primary key column under the alias COUNT_PK and runs the query through
         * the relational API. It reads the first result row, and if the result set has no row the
         * count stays 0.
         */
        public static int getRowCount(final String tableName, final Consumer<CriteriaCreator<EcSelectQuery>> criteria) throws MetaDataException, DataAccessException, SQLException, QueryConstructionException {
            final EcSelectQuery selectQuery = EcSelectQuery.from(tableName).selectFrom(tableName).countWithPK("COUNT_PK");
            selectQuery.acceptCriteriaCreator(criteria);
            final DMDataSetWrapper dataSet = selectQuery.build().getThroughRelationalAPI();
            int count = 0;
            if(dataSet.next()) {
                // The value is turned into a string and then parsed, so a Long 42 becomes "42" and
                // then 42. A count beyond the int range would make Integer.parseInt throw
                // NumberFormatException.
                count = Integer.parseInt(dataSet.getValue("COUNT_PK").toString());
            }
            return count;
        }

        public static int getRowCount(final String tableName, final Criteria criteria) throws MetaDataException, DataAccessException, SQLException, QueryConstructionException {
            return getRowCount(tableName, criteriaCreator -> criteriaCreator.where(criteria));
        }

    }
    // =========================  Final ops to get built ===========================================================================================
    public EcSelectDBOperation build() {
        return new EcSelectDBOperation(this);
    }

    public SelectQuery getQuery() {
        return query;
    }

    public String getSelectQueryString() throws QueryConstructionException {
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    // On a SQL generation failure, this logs at SEVERE to the given logger and returns an empty
    // string, so callers get a string without handling the checked exception.
    public String getSelectQueryString_noException(final Logger logger) {
        try {
            return RelationalAPI.getInstance().getSelectSQL(query);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "Exception while generating query string", e);
            return "";
        }
    }

}
