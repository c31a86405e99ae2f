/*
 * Builds PostgreSQL SQL for the surrounding framework. Each select query is first handed to
 * SQLGeneratorForMSP's customer-criteria step. Group-by column validation is skipped. Grouping-set
 * clauses are written here as "GROUP BY <operation> ( col,col ) ", and every other group-by case
 * goes to the parent.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.util.SQLGeneratorForMSP;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByGroupingSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.List;

public class DCPostgresSQLGenerator extends PostgresSQLGenerator {
	@Override
	public String getSQLForSelect(Query query) throws QueryConstructionException {
		// The returned query replaces the argument, so the parent builds SQL from the rewritten
		// query.
		query = SQLGeneratorForMSP.getInstance().getCustomerCriteriaAppendedQuery(query);
		return super.getSQLForSelect(query);
	}
	
	// Group by columns are intentionally not validated
	protected void validateGroupByColumns(SelectQuery sq, List grpByCols) throws QueryConstructionException {
	}

	//SQLFORMAT for group by clause in postgres
	@SuppressWarnings({ "rawtypes" })
	@Override
	protected String getGroupByClause(GroupByClause gpByClause, List<Table> tableList, List groupbyColumns) throws QueryConstructionException
	{
		if(gpByClause == null)
		{
			return super.getGroupByClause(gpByClause, tableList, groupbyColumns);
		}
		if(gpByClause instanceof GroupByGroupingSet)
		{
			final List grpByCols = gpByClause.getGroupByColumns();
			// With no group-by columns the method returns null and no GROUP BY text is written.
			final int gpByColsLen = grpByCols.isEmpty() ? 0 : grpByCols.size();
			if ( gpByColsLen == 0 ) {
				return null;
			}
			final StringBuilder buff = new StringBuilder(100);
			buff.append( "GROUP BY " );
			final int grpLen = grpByCols.size();
			String operation = ((GroupByGroupingSet)gpByClause).getOperation();
			buff.append(operation);
			buff.append(" ( ");
			// Entries that are not a Column add no text but still get a separator, so a non-Column
			// middle entry of three yields two adjacent commas.
			for(int i=0; i < grpLen; i++)
			{
				if (grpByCols.get(i) instanceof Column) {
					Column column = (Column) grpByCols.get(i);
					this.processColumn(column, buff, true, tableList, Ansi92SQLGenerator.Clause.GROUPBY);
				}
				if (i + 1 < grpLen) {
					buff.append(',');
				}
			}
			buff.append(" ) ");
			return buff.toString();
		}
		// Group-by clauses that are not grouping sets use the parent's format.
		return super.getGroupByClause(gpByClause, tableList, groupbyColumns);
	}
}
