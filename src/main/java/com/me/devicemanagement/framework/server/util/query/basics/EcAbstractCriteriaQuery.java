/*
 * Base for fluent query wrappers that hold a native query object of ACTUAL_TYPE and a base table.
 * Every where/and/or call goes through one shared SetCriteriaPart whose query and return object
 * are both this wrapper, so each call hands back the wrapper for further chaining. The class stays
 * abstract and does not define setCriteria or getCriteria, so concrete subclasses decide where the
 * accumulated criteria is stored. Helpers from prevCriteria, getCriteriaModifier and
 * getCriteriaCreator all write into that same storage through this wrapper.
 */
package com.me.devicemanagement.framework.server.util.query.basics;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.AndOrAlone;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.EcCriteria;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.EcCriteriaComparator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.SetCriteriaPart;

import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * QUERY_TYPE must be the concrete subclass itself; the unchecked casts of this rely on it, and a
 * mismatch would surface only where a caller uses a returned value as that type.
 */
public abstract class EcAbstractCriteriaQuery<QUERY_TYPE extends EcAbstractCriteriaQuery<QUERY_TYPE, ACTUAL_TYPE>, ACTUAL_TYPE> implements EcCriteria<QUERY_TYPE> {

    private static final Logger LOGGER = Logger.getLogger("EcAbstractQuery");

    protected final ACTUAL_TYPE query;
    protected final Table baseTable;
    protected final SetCriteriaPart<QUERY_TYPE, QUERY_TYPE> setCriteriaPart;

    protected EcAbstractCriteriaQuery(ACTUAL_TYPE query, Table baseTable) {
        this.query = query;
        this.baseTable = baseTable;
        // Built in the constructor, so it exists before any subclass constructor body runs;
        // SetCriteriaPart only stores the reference, so handing out this early does not touch
        // uninitialised subclass state.
        this.setCriteriaPart = new SetCriteriaPart<>((QUERY_TYPE) this, (QUERY_TYPE) this);
    }

    @Override
    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public boolean isPostgres() {
        // Compares the active database name ignoring case, so POSTGRES or Postgres also match; the
        // name is looked up on every call, not cached.
        return DBUtil.getActiveDBName().equalsIgnoreCase("postgres");
    }

    @Override
    public AndOrAlone<QUERY_TYPE, QUERY_TYPE> prevCriteria() {
        // Wraps the shared SetCriteriaPart rather than a new one, so and/or calls on the result
        // extend the criteria already stored on this query and return this query.
        return new AndOrAlone<>(setCriteriaPart);
    }

    @Override
    public QUERY_TYPE where(Criteria criteria) {
        return setCriteriaPart.where(criteria);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> where(String tableName, String columnName) {
        return setCriteriaPart.where(tableName, columnName);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> where(String columnName) {
        return setCriteriaPart.where(columnName);
    }

    @Override
    public QUERY_TYPE and(Criteria criteria) {
        return setCriteriaPart.and(criteria);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> and(String tableName, String columnName) {
        return setCriteriaPart.and(tableName, columnName);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> and(String columnName) {
        return setCriteriaPart.and(columnName);
    }

    @Override
    public QUERY_TYPE or(Criteria criteria) {
        return setCriteriaPart.or(criteria);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> or(String tableName, String columnName) {
        return setCriteriaPart.or(tableName, columnName);
    }

    @Override
    public EcCriteriaComparator<QUERY_TYPE, QUERY_TYPE> or(String columnName) {
        return setCriteriaPart.or(columnName);
    }

    @Override
    public CriteriaModifier<QUERY_TYPE> getCriteriaModifier() {
        // A new modifier on each call; its and/or methods write into this query but return the
        // modifier itself, so a chain can continue inside one consumer.
        return new CriteriaModifier<>((QUERY_TYPE) this);
    }

    @Override
    public CriteriaCreator<QUERY_TYPE> getCriteriaCreator() {
        // The creator's where methods replace this query's criteria and then hand back a
        // CriteriaModifier for any following and/or steps.
        return new CriteriaCreator<>(((QUERY_TYPE) this));
    }

    @Override
    public void acceptCriteriaModifier(Consumer<CriteriaModifier<QUERY_TYPE>> criteriaModifier) {
        // The consumer runs synchronously, and the modifier is not kept after it returns.
        criteriaModifier.accept(getCriteriaModifier());
    }

    @Override
    public void acceptCriteriaCreator(Consumer<CriteriaCreator<QUERY_TYPE>> criteriaCreator) {
        criteriaCreator.accept(getCriteriaCreator());
    }
}
