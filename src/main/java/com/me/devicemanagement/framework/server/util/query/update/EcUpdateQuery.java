/*
 * Builds an UPDATE on one base table in fluent style. into() wraps a new UpdateQueryImpl, and each
 * setter for criteria, column values or joins changes that wrapped query and returns the builder
 * so calls can be chained. if_ opens a branch whose methods apply a change only when a flag is
 * true. build() passes the builder to EcUpdateDBOperation, which runs it, and getUpdateQueryString
 * renders the SQL that the same query would produce.
 */
package com.me.devicemanagement.framework.server.util.query.update;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.query.basics.EcAbstractQuery;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.basics.join.EcJoin;
import com.me.devicemanagement.framework.server.util.query.basics.update.EcUpdate;
import com.me.devicemanagement.framework.server.util.query.basics.update.UpdateColumnOnly;

import java.util.List;
import java.util.function.Consumer;

public class EcUpdateQuery extends EcAbstractQuery<EcUpdateQuery, UpdateQuery> implements EcJoin<EcUpdateQuery>, EcUpdate<EcUpdateQuery> {

    private EcUpdateQuery(final Table baseTable, final UpdateQuery updateQuery) {
        super(updateQuery, baseTable);
    }

    public static EcUpdateQuery into(final String tableName) {
        return into(Table.getTable(tableName));
    }
    
    public static EcUpdateQuery into(final Table table) {
        // The UpdateQueryImpl is made from the table's name, while the Table object itself goes to
        // the superclass as the base table.
        return new EcUpdateQuery(table, new UpdateQueryImpl(table.getTableName()));
    }
    
    @Override
    public EcUpdateQuery setCriteria(final Criteria criteria) {
        query.setCriteria(criteria);
        return this;
    }

    @Override
    public Criteria getCriteria() {
        return query.getCriteria();
    }
    
    @Override
    public EcUpdateQuery set(final String columnName, final Object value) {
        query.setUpdateColumn(columnName, value);
        return this;
    }
    
    @Override
    public EcUpdateQuery acceptColumnUpdater(final Consumer<UpdateColumnOnly<EcUpdateQuery>> columnUpdater) {
        columnUpdater.accept(getColumnUpdater());
        return this;
    }
    
    @Override
    public UpdateColumnOnly<EcUpdateQuery> getColumnUpdater() {
        // A new wrapper is constructed around this builder on every call.
        return new UpdateColumnOnly<EcUpdateQuery>(this);
    }
    
    @Override
    public EcUpdateQuery join(final Join join) {
        query.addJoin(join);
        return this;
    }
    
    @Override
    public List<Join> getJoins() {
        return query.getJoins();
    }

    /**
     * Tied to the builder that created it, with the flag fixed when if_ is called. Each method
     * runs its consumer only when the flag is true and returns the outer builder either way, so
     * q.if_(false).updateColumn(c -> ...) leaves q's query untouched and the chain continues on q.
     */
    public class IfThen {

        private final boolean condition;

        private IfThen(final boolean condition) {
            this.condition = condition;
        }

        public EcUpdateQuery modifyCriteria(final Consumer<CriteriaModifier> consumer) {
            if (condition) {
                consumer.accept(EcUpdateQuery.this.getCriteriaModifier());
            }
            return EcUpdateQuery.this;
        }

        public EcUpdateQuery setCriteria(final Consumer<CriteriaCreator> consumer) {
            if (condition) {
                consumer.accept(EcUpdateQuery.this.getCriteriaCreator());
            }
            return EcUpdateQuery.this;
        }

        public EcUpdateQuery updateColumn(final Consumer<UpdateColumnOnly> consumer) {
            if (condition) {
                consumer.accept(EcUpdateQuery.this.getColumnUpdater());
            }
            return EcUpdateQuery.this;
        }
    }

    public EcUpdateQuery.IfThen if_(final boolean condition){
        return new EcUpdateQuery.IfThen(condition);
    }

    public UpdateQuery getUpdateQuery() {
        return query;
    }

    /**
     * Builds the SQL text from the current query through RelationalAPI without running it, so the
     * text reflects every change made so far.
     */
    public String getUpdateQueryString() throws QueryConstructionException {
        return RelationalAPI.getInstance().getUpdateSQL(query);
    }

    public EcUpdateDBOperation build() {
        return new EcUpdateDBOperation(this);
    }
}
