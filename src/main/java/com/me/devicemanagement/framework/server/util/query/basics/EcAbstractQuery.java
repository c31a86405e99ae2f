/*
 * Adds join building to the criteria wrapper. leftJoin and innerJoin go through one JoinTablePart
 * that is bound to this query as both target and return object, so join calls chain back to the
 * query just like the inherited criteria calls.
 */
package com.me.devicemanagement.framework.server.util.query.basics;

import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.EcCriteria;
import com.me.devicemanagement.framework.server.util.query.basics.join.EcJoin;
import com.me.devicemanagement.framework.server.util.query.basics.join.EcJoinOn;
import com.me.devicemanagement.framework.server.util.query.basics.join.JoinTableOnly;
import com.me.devicemanagement.framework.server.util.query.basics.join.JoinTablePart;

import java.util.function.Consumer;

public abstract class EcAbstractQuery<QUERY_TYPE extends EcAbstractQuery<QUERY_TYPE, ACTUAL_TYPE>, ACTUAL_TYPE> extends EcAbstractCriteriaQuery<QUERY_TYPE, ACTUAL_TYPE> implements EcCriteria<QUERY_TYPE>, EcJoin<QUERY_TYPE> {

    /**
     * Field initialisers run after the superclass constructor, so the inherited setCriteriaPart
     * already exists here; the cast assumes QUERY_TYPE is the concrete subclass.
     */
    protected final JoinTablePart<QUERY_TYPE, QUERY_TYPE> joinTablePart = new JoinTablePart<>((QUERY_TYPE) this, (QUERY_TYPE) this);

    protected EcAbstractQuery(ACTUAL_TYPE query, Table baseTable) {
        super(query, baseTable);
    }

    @Override
    public EcJoinOn<QUERY_TYPE, QUERY_TYPE> leftJoin(String referenceTableName) {
        return joinTablePart.leftJoin(referenceTableName);
    }

    @Override
    public EcJoinOn<QUERY_TYPE, QUERY_TYPE> innerJoin(String referenceTableName) {
        return joinTablePart.innerJoin(referenceTableName);
    }

    @Override
    public void acceptJoinAdder(Consumer<JoinTableOnly<QUERY_TYPE>> joinAdder) {
        joinAdder.accept(getJoinAdder());
    }

    @Override
    public JoinTableOnly<QUERY_TYPE> getJoinAdder() {
        // Creates a new JoinTableOnly bound to this query on every call; acceptJoinAdder passes
        // one such instance to its consumer.
        return new JoinTableOnly<>((QUERY_TYPE) this);
    }
}
