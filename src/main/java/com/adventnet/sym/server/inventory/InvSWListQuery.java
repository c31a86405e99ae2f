/*
 * Supplies type-ahead suggestions from the software inventory. getSuggestData asks getSoftwareDobj
 * for up to ten distinct InvSW rows whose display name starts with the search text, then turns
 * each row into a Properties pair holding a label and an id. Only software with a matching
 * InvManagedSW row is returned, and a params value of "commercial" narrows the results further.
 * Failures are logged and yield null rather than an exception.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSWListQuery implements SuggestQueryIfc {

	static String          className = InvSWListQuery.class.getName();
	static Logger          logger = Logger.getLogger(className);

	@Override
	public List getSuggestData(final String searchString, final String params) {
		try {
			final DataObject dobj = this.getSoftwareDobj(searchString, params);

			// getSoftwareDobj returns null when its query failed, and both that and an empty
			// result give null rather than an empty list, so callers must check for null.
			if ((dobj == null) || dobj.isEmpty()) {
				logger.log(Level.INFO, "DataObject is empty for search string '" + searchString + "' and params '" + params + "'");
				return null;
			} else {
				final List dataList = new ArrayList();
				Iterator ir  = dobj.getRows("InvSW");
				while (ir.hasNext()) {
					Row   row = (Row) ir.next();
					Long swID = (Long) row.get("SOFTWARE_ID");
					String softwareName = (String) row.get("DISPLAY_NAME");
					String softwareVersion = (String) row.get("SOFTWARE_VERSION");
					Properties dataProperty = new Properties();
					// The version is appended only when it holds a real value: name "Foo" with
					// version "2.1" becomes "Foo(2.1)", while "", "-" or "--" leave "Foo".
					if (!"".equals(softwareVersion) && !"--".equals(softwareVersion) && !"-".equals(softwareVersion)) {
						softwareName = softwareName+"("+softwareVersion+")";
					}
					dataProperty.put("dataValue", softwareName);
					dataProperty.put("dataId", swID);
					dataList.add(dataProperty);
				}
				return dataList;
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while taking software list with search string : " + searchString + " and params : " + params, ex);
			return null;
		}
	}

	private DataObject getSoftwareDobj(final String searchString, final String params) {
		try {
			Criteria criteria  = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), searchString, QueryConstants.STARTS_WITH, false);
			// Rows whose SW_FAMILY equals 3 are always excluded, whatever params holds.
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));
			// Only the exact string "commercial" adds the SW_TYPE = 1 filter; any other value,
			// including null, leaves the type unfiltered.
			if ((params != null) && "commercial".equals(params)) {
				Criteria swTypeCriteria = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer(1), QueryConstants.EQUAL);
				criteria = criteria.and(swTypeCriteria);
			}
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
			// The inner join drops any software that has no InvManagedSW row whose MANAGED_SW_ID
			// equals its SOFTWARE_ID.
			selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
			selectQuery.setCriteria(criteria);
			final SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW", "DISPLAY_NAME"), true);
			selectQuery.addSortColumn(sortColumn);
			// Together with the ascending sort, this keeps only the first ten names in
			// display-name order.
			final Range range = new Range( 1, 10);
			selectQuery.setRange(range);
			// Distinct stops one software from appearing more than once when several InvManagedSW
			// rows join to it.
			selectQuery.setDistinct(true);
			final DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			return dobj;

		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "DataAccessException while getting software list with searchString '" + searchString + "' and params '" + params + "'", ex);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting software list with searchString '" + searchString + "' and params '" + params + "'", ex);
		}
		// This line is reached only after an exception was logged, and the null tells
		// getSuggestData that the lookup failed.
		return null;
	}

}
