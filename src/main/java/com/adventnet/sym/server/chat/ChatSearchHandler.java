/*
 * Supplies computer-name search suggestions for one user. getSuggestData parses the params string
 * as the user's resource ID. getComputerNamesList then queries the computers mapped to that user
 * whose names contain the search text, and each result row becomes a Properties entry. A failure
 * or an empty result yields null, not an empty list.
 */
package com.adventnet.sym.server.chat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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

public class ChatSearchHandler implements SuggestQueryIfc {

	private static Logger chatlog = Logger.getLogger("ChatClientLogger");

	@Override
	public List getSuggestData(String searchString, String params) {
		try {
			// A null or non-numeric params string throws NumberFormatException here; the catch
			// below handles it, so the method returns null.
			Long userResId = Long.valueOf(params);
			DataObject dataObj = getComputerNamesList(userResId, searchString);
			// Null also arrives here when getComputerNamesList caught a query exception, so that
			// case is logged as empty as well.
			if (dataObj == null || dataObj.isEmpty()) {
				chatlog.log(Level.INFO, "DataObject is empty for search string '" + searchString + "' and userResId '" + userResId + "'");
				return null;
			}
			List dataList = new ArrayList();
			Iterator iterator = dataObj.getRows("Resource");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long resID = (Long) row.get("RESOURCE_ID");
				String computerName = (String) row.get("NAME");
				// Example: a row with NAME "LAB-PC1" and RESOURCE_ID 101 becomes
				// {dataValue=LAB-PC1, dataId=101}.
				Properties dataProperty = new Properties();
				dataProperty.put("dataValue", computerName);
				dataProperty.put("dataId", resID);
				dataList.add(dataProperty);
			}
			return dataList;
		} catch (Exception ex) {
			chatlog.log(Level.SEVERE, "Exception while taking computer names list with search string : " + searchString + " and params : " + params, ex);
		}

		return null;
	}

	private DataObject getComputerNamesList(Long userResId, String searchString) {
		try {
			
			Criteria criteria = new Criteria(Column.getColumn("UserComputerMappingRel", "USER_RESOURCE_ID"), userResId, QueryConstants.EQUAL);
			// The name filter matches the search text anywhere in the computer name and is joined
			// to the user filter with AND.
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchString, QueryConstants.CONTAINS,false));

			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			// The inner join keeps only resources that appear as COMPUTER_RESOURCE_ID in a user
			// mapping, so unmapped computers never match.
			query.addJoin(new Join("Resource", "UserComputerMappingRel", new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_RESOURCE_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("Resource","NAME"));
			query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
			query.setCriteria(criteria);
			SortColumn sortColumn = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			query.addSortColumn(sortColumn);
			// Distinct keeps one entry per name and ID pair, even if the join returns repeated
			// mapping rows.
			query.setDistinct(true);

			// Returns the DataObject directly; getSuggestData handles both the empty and the null
			// case.
			DataObject dobj = SyMUtil.getPersistence().get(query);
			return dobj;
		} catch (DataAccessException ex) {
			chatlog.log(Level.SEVERE, "DataAccessException while getting computer name list with searchString '" + searchString + "' and userResId '" + userResId + "'", ex);
		} catch (Exception ex) {
			chatlog.log(Level.SEVERE, "Exception while getting computer name list with searchString '" + searchString + "' and userResId '" + userResId + "'", ex);
		}
		// Reached only after either catch has logged, so callers cannot tell a query failure from
		// no matches.
		return null;
	}
}
