package com.me.devicemanagement.framework.server.util.query.delete;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.query.basics.EcAbstractSDQuery;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.EcCriteria;
import com.me.devicemanagement.framework.server.util.query.basics.join.EcJoin;
import com.me.devicemanagement.framework.server.util.query.basics.join.JoinTableOnly;

import java.util.List;
import java.util.function.Consumer;

/**
 * Fluent builder over a DeleteQuery. Every setter changes the wrapped query in place and returns
 * this same builder.
 */
public class EcDeleteQuery  extends EcAbstractSDQuery<EcDeleteQuery,DeleteQuery> implements EcCriteria<EcDeleteQuery>,EcJoin<EcDeleteQuery> {
 private EcDeleteQuery(Table baseTable, DeleteQuery deleteQuery) {
  super(deleteQuery,baseTable);
 }

 /**
  * Creates a new Delete query with FROM command.
  * @param table Name of the table for which the query should be run.
  * @return An EcDeleteQuery to perform the DELETE operation.
  */
 public static EcDeleteQuery from(String table){
  return from(Table.getTable(table));
 }
 /**
  * Creates a new Delete query with FROM command.
  * @param table The table for which the query should be run.
  * @return An EcDeleteQuery to perform the DELETE operation.
  */
 public static EcDeleteQuery from(Table table){
  // The DeleteQueryImpl is created from the table name, and the Table object is passed on to the
  // base class.
  return new EcDeleteQuery(table,new DeleteQueryImpl(table.getTableName()));
 }

 /**
  *  Adds/Overrides/Edits the Criteria for the Query.
  * @param criteria The new Criteria to be applied on the Query.
  */
 @Override public EcDeleteQuery setCriteria(Criteria criteria) {
  // Replaces any criteria already set. if_(...).modifyCriteria supplies a modifier for changing
  // the existing criteria instead.
  query.setCriteria(criteria);
  return this;
 }

 /**
  * Returns the Criteria of this EcDeleteQuery.
  * @return The Criteria of the query.
  */
 @Override
 public Criteria getCriteria() {
  return query.getCriteria();
 }

 @Override public EcDeleteQuery join(Join join) {
  // Each call adds one join, and joins added earlier are kept.
  query.addJoin(join);
  return this;
 }
 @Override public List<Join> getJoins(){
  return query.getJoins();
 }

 @Override
 public EcDeleteQuery sort(SortColumn sortColumn) {
  query.addSortColumn(sortColumn);
  return this;
 }

 /**
  *  Class used to facilitate using multiple commands through If and Then.
  */
 public class  IfThen{
  private final boolean condition;
  private IfThen(boolean condition) {this.condition= condition;}

  /**
   * Modifies the criteria of the query if the condition is satisfied.
   *
   * @param consumer A consumer provided with a Criteria Modifier. This modifier can be used to append a new, and/or alter the criteria of a query.
   * @return The EcDeleteQuery for which this operation is performed.
   */
  public EcDeleteQuery modifyCriteria(Consumer<CriteriaModifier<EcDeleteQuery>> consumer){
   // When the condition is false the consumer is never called and the query stays unchanged.
   if(condition){
    consumer.accept(getCriteriaModifier());
   }
   return EcDeleteQuery.this;
  }

  /**
   * Overrides the criteria of the query if the condition is satisfied.
   *
   * @param consumer A consumer provided with a CriteriaCreator. This creator can be used to set a new criteria of a query.
   * @return The EcDeleteQuery for which this operation is performed.
   */
  public EcDeleteQuery setCriteria(Consumer<CriteriaCreator<EcDeleteQuery>> consumer) {
   if(condition){
    consumer.accept(getCriteriaCreator());
   }
   return EcDeleteQuery.this;
  }

  public EcDeleteQuery addJoin(Consumer<JoinTableOnly<EcDeleteQuery>>joinAdder){
   if (condition) {
    joinAdder.accept(getJoinAdder());
   }
   return EcDeleteQuery.this;
  }

 }

 /**
  * Used to accept more arguments to build the query using pre-defined functions.
  * The methods in the returned object will be executed only if the condition is true.
  * @param condition A boolean value to allow including a methods arguments on building a query.
  * @return An {@link IfThen} object that facilitates methods chaining in a syntactic flow.
  */
 public IfThen if_(boolean condition) {
  // The condition is evaluated by the caller before if_ runs, so its operands are computed even
  // when it turns out false.
  return new IfThen(condition);
 }

 /**
  *
  * @return The DeleteQuery object corresponding to this Operations.
  */
 public DeleteQuery getDeleteQuery() {
  return query;
 }

 /**
  *
  * @return The SQL string of the delete query.
  * @throws QueryConstructionException
  */
 public String getDeleteQueryString() throws QueryConstructionException {
  // The SQL reflects the query's state at the time of the call, so later edits produce different
  // SQL.
  return RelationalAPI.getInstance().getDeleteSQL(query);
 }

 public EcDeleteDBOperation build() {
  // The operation holds this builder and not a copy, so later changes to this query affect the
  // operation.
  return new EcDeleteDBOperation(this);
 }
}
