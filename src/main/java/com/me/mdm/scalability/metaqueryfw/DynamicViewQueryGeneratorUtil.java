/*
 * Moves joins, and the columns they supply, out of a meta query built over a derived table and
 * into the base query that the derived table wraps. reconstructQuery drives the work. getJoins
 * climbs the reference query's joins from the given table up to a table the base query already
 * holds, and getChildren then gathers that top join and every join below it. removeJoin rebuilds
 * the meta query over the derived table without those joins. Matching select columns move into the
 * base query, which is changed in place, and the meta query reads them back through the base query
 * name.
 */
package com.me.mdm.scalability.metaqueryfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util methods to rebuild dynamic view queries around a base query.
 */
public class DynamicViewQueryGeneratorUtil{
    /**
     * Table alias that marks meta query columns already read from the base query; such columns are
     * copied into the rebuilt meta query unchanged.
     */
    protected static final String BASE_QUERY_ALIAS = "baseQuery";
    private static final String className = DynamicViewQueryGeneratorUtil.class.getName();
    private static final Logger out = Logger.getLogger(className);
    /**
     * Returns a two-element list of base query and meta query. If the base query already has the
     * sub query table, or a step throws before the end, the list holds the original base and meta
     * queries. Otherwise it holds the base query, now with the moved joins and columns, and the
     * rebuilt meta query.
     */
    public List<SelectQuery> reconstructQuery (SelectQuery referenceQuery, SelectQuery baseQuery, SelectQuery metaQuery,
        DerivedTable derivedTable, String tableName, List<String> derivedColumns, String baseQueryName, Boolean isMax) {
        List<SelectQuery> sQs = new ArrayList<>();
        sQs.add(baseQuery);
        sQs.add(metaQuery);
        try {
            Set<String> bqTablesAlias = new HashSet<>();
            for (Table table : (List<Table>) baseQuery.getTableList()) {
                bqTablesAlias.add(table.getTableAlias());
                if (table.getTableAlias().equals(tableName)) {
                    // If the leaf join (Table B in JOIN A B) table name matches with sub query table name
                    // then don't modify the statement to avoid unwanted join of outer query
                    return sQs;
                }
            }
            // For reference joins A->B and B->C, tableName C and a base query holding A, this
            // yields [A->B, B->C].
            List<Join> joins = getJoins(referenceQuery.getJoins(), bqTablesAlias, tableName);
            SelectQuery updatedSubMQ = removeJoin(metaQuery, joins, derivedTable);
            Set<String> columnAlias = new HashSet<>();
            List<Column> refQueryCols = referenceQuery.getSelectColumns();
            List<Column> metaQueryCols = metaQuery.getSelectColumns();
            List<Column> baseQueryCols = new ArrayList<>();
            // Collects, lowercased, the aliases of reference query columns that come from a moved
            // join's referenced table, skipping aliases listed in derivedColumns; the lowercasing
            // makes the later match against meta query aliases case-insensitive.
            for (Join j : joins) {
                for (Column col : refQueryCols) {
                    if (!derivedColumns.contains(col.getColumnAlias())) {
                        Column tempCol = col;
                        // Unwraps nested columns until the function value is 0, so the table alias
                        // tested is that of the innermost column.
                        while (tempCol.getFunction() != 0) {
                            tempCol = tempCol.getColumn();
                        }
                        String refQueryTableName = tempCol.getTableAlias();
                        if (refQueryTableName.equals(j.getReferencedTableAlias())) {
                            columnAlias.add(col.getColumnAlias().toLowerCase());
                        }
                    }
                }
            }
            for (Column metaQueryCol : metaQueryCols) {
                if (metaQueryCol instanceof Function || metaQueryCol.getTableAlias().equals(BASE_QUERY_ALIAS)) {
                    // If function or already a baseQuery columns then add as is in meta query.
                    updatedSubMQ.addSelectColumn(metaQueryCol);
                } else {
                    // A matching column is rebuilt from its table, name and alias, optionally
                    // wrapped in maximum(), and queued for the base query; the meta query then
                    // selects it as baseQueryName.alias.
                    if (columnAlias.contains(metaQueryCol.getColumnAlias().toLowerCase())) {
                        Column col = new Column(metaQueryCol.getTableAlias(), metaQueryCol.getColumnName(), metaQueryCol.getColumnAlias());
                        if(isMax){
                            col = col.maximum();
                        }
                        /*
                         * Keep the meta query column's alias on the (possibly aggregated) column
                         */
                        col.setColumnAlias(metaQueryCol.getColumnAlias());
                        baseQueryCols.add(col);
                        updatedSubMQ.addSelectColumn(new Column(baseQueryName, col.getColumnAlias(), metaQueryCol.getColumnAlias()));
                    } else {
                        // Columns from tables that stay in the meta query keep their original
                        // form.
                        updatedSubMQ.addSelectColumn(metaQueryCol);
                    }
                }
            }
            // The base query takes the moved joins and columns, and the updated meta query
            // replaces the original, only after every step has succeeded.
            for (Join j : joins) {
                baseQuery.addJoin(j);
            }
            for (Column col : baseQueryCols) {
                baseQuery.addSelectColumn(col);
            }
            // The list contents are replaced only here, so the early return and the catch path
            // both hand back the unmodified meta query.
            sQs.clear();
            sQs.add(baseQuery);
            sQs.add(updatedSubMQ);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DynamicViewQueryGeneratorUtil(reconstructQuery) : ", e);
        }
        return sQs;
    }
    /**
     * Builds a new query over the derived table holding every meta query join except those whose
     * referenced table alias is also referenced by a moved join. Select columns are not copied, so
     * the caller adds them. Returns null if building fails.
     */
    private SelectQuery removeJoin(SelectQuery metaQuery, List<Join> removableJoin, DerivedTable derivedTable){
        try {
            SelectQuery modifiedMetaQuery = new SelectQueryImpl(derivedTable);
            List<String> removableTableName = new ArrayList<>();
            removableJoin.forEach((join) -> {
                removableTableName.add(join.getReferencedTableAlias());
            });
            for(Join join : metaQuery.getJoins()){
                if(!removableTableName.contains(join.getReferencedTableAlias())){
                    modifiedMetaQuery.addJoin(join);
                }
            }
            return modifiedMetaQuery;  
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DynamicViewQueryGeneratorUtil(removeJoin) : ", e);
            return null;
        } 
    }
    /**
     * Breadth-first collection of a join and all joins below it, where a join is a child when its
     * base table alias equals the current join's referenced table alias. The inner loop handles
     * one level at a time, so each level's joins come before the next level's. A null join gives
     * an empty list.
     */
    private List<Join> getChildren(Join join, List<Join> referenceQueryJoins){
        try{
            List<Join> joins = new ArrayList<>();
            Queue<Join> dependentJoins = new LinkedList<>();
            if(join!=null){
                dependentJoins.add(join);
            }
            while(!dependentJoins.isEmpty()){
                for(int n = dependentJoins.size(); n>0; n--){
                    Join baseJoin = dependentJoins.peek();
                    dependentJoins.remove();
                    joins.add(baseJoin);
                    for(Join j : referenceQueryJoins){
                        if(j.getBaseTableAlias().equals(baseJoin.getReferencedTableAlias())){
                            dependentJoins.add(j);
                        }
                    }
                }
            }
            return joins;
        } catch(Exception e){
            out.log(Level.SEVERE, "Exception in DynamicViewQueryGeneratorUtil(getChildren) : ", e);
            return null;
        }
    }
    /**
     * Each join whose referenced alias is the current table becomes the candidate top join, its
     * base alias becomes the current table, and the scan restarts. The climb stops at a base query
     * table, or when no join references the current table; in that case the error is logged and
     * the highest join reached is still used.
     */
    public List<Join> getJoins(List<Join> referenceQueryJoins, Set<String> bqTablesAlias, String tableName) {
        try {
            Join topJoin = null;
            boolean parentTableFound = false;
            for(int joinIdx = 0;joinIdx<referenceQueryJoins.size(); joinIdx++){
                Join join = referenceQueryJoins.get(joinIdx);
                if (join.getReferencedTableAlias().equals(tableName)) {
                    tableName = join.getBaseTableAlias();
                    topJoin = join;
                    joinIdx = -1;//restart the scan from index 0 to find the join referencing the new table
                    if (bqTablesAlias.contains(tableName)) {
                        parentTableFound = true;
                        break;
                    }
                }
            }
            if(!parentTableFound){
                out.log(Level.SEVERE, "Table " + tableName + " not found : DynamicViewQueryGeneratorUtil(getJoins)");
            }     
            // If no join referenced the starting table, topJoin is still null and the result is an
            // empty list.
            return getChildren(topJoin, referenceQueryJoins);
        } catch(Exception e){
            out.log(Level.SEVERE, "Exception in DynamicViewQueryGeneratorUtil(getJoins) : ", e);
            return null;
        }
    }
}
