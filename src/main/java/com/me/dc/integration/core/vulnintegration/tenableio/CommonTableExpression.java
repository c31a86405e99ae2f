/*
 * Defines a named common table expression that can stand in the query API wherever a Table is
 * expected, because it extends Table under its own name. It carries an ordered list of column
 * names, the defining Query and a recursion flag. The constructor rejects column lists that repeat
 * a name when case is ignored, and it stores its own copy of the list. Equality and the cached
 * hash code both depend on the name, the columns, the query, the recursion flag and the Table
 * state.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CommonTableExpression extends Table {
   private final String cteName;
   private final List<String> colnames;
   private final Query cte_query;
   private final boolean recursion;
   /**
    * Lazily computed hash; -1 means it has not been computed yet. If the real hash happens to be
    * -1, it is recomputed on every call.
    */
   private int hashCode;

   public CommonTableExpression(String cteName, List<String> colnames, Query cte_query, boolean recursion) {
      super(cteName);
      this.hashCode = -1;
      // Names are compared after lower-casing, so "Id" and "ID" count as duplicates. For example,
      // [Id, ID] has two entries but one distinct value, so the constructor throws. A null or
      // empty list skips the check and becomes an empty list.
      if(colnames != null && !colnames.isEmpty() && colnames.stream().map(String::toLowerCase).distinct().count() != colnames.size()) {
         throw new IllegalArgumentException("Duplicate Column names within a single CTE definition are not allowed");
      } else {
         this.cteName = cteName;
         this.colnames = colnames == null ? new ArrayList<>() : new ArrayList<>(colnames);
         this.cte_query = cte_query;
         this.recursion = recursion;
      }
   }

   public String getCTEName() {
      return this.cteName;
   }

   public List<String> getColumns() {
      // Returns a read-only view of the internal copy, so callers cannot change the columns that
      // equals and hashCode depend on.
      return Collections.unmodifiableList(this.colnames);
   }

   public Query getQuery() {
      return this.cte_query;
   }

   public boolean isRecursion() {
      return this.recursion;
   }

   public boolean equals(Object obj) {
      if(this == obj) {
         return true;
      } else if(!(obj instanceof CommonTableExpression)) {
         return false;
      } else if(!super.equals(obj)) {
         return false;
      } else {
         CommonTableExpression that = (CommonTableExpression)obj;
         // Column order matters, because List.equals compares the columns position by position.
         return this.isRecursion() == that.isRecursion() && this.cteName.equals(that.cteName) && this.colnames.equals(that.colnames) && this.getQuery().equals(that.getQuery());
      }
   }

   public int hashCode() {
      if(this.hashCode == -1) {
         this.hashCode = Objects.hash(super.hashCode(), this.cteName, this.colnames, this.getQuery(), this.isRecursion());
      }

      return this.hashCode;
   }

   public String toString() {
      return "CommonTableExpression : [ \n Name=" + this.cteName + "\n Columns=" + this.colnames + "\n query=" + this.cte_query.toString() + "\n Recursion=" + this.recursion + ']';
   }

   public Object clone() {
      // Clones the query so the copy does not share it. The column view goes back through the
      // constructor, which copies it again.
      return new CommonTableExpression(this.getCTEName(), this.getColumns(), (Query)this.cte_query.clone(), this.isRecursion());
   }
}
