/*
 * Supplies values for named lite filters on tools views, and only "userListFilter" is populated.
 * It lists the distinct user names recorded in CurrentProcessesList for the resource given in the
 * request. Any other name, a null name or a failure yields an empty DCLiteFilter carrying just the
 * name, so callers never get null.
 */
package com.me.dc.tools.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class ToolsLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {
	
	private static Logger logger = Logger.getLogger(ToolsLiteFilterFetchValueImpl.class.getName());

	@Override
	public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
		DCLiteFilter filter = null;

		try {
			Object resourceParam = paramMap.getFirst("resourceID");
			// A missing resourceID becomes null and is passed on as the criteria value.
			Long resourceID = resourceParam == null ? null : Long.valueOf(resourceParam.toString());

			// A null filterName throws a NullPointerException at the switch; it is caught, and the
			// empty filter is returned.
			switch (filterName) {

			case "userListFilter":
				List<DCLiteFilterValue> usersList = fetchuserList(resourceID);
				filter = new DCLiteFilter(filterName, filterName, I18N.getMsg("dc.inv.swDetails.ALL_USERS_FILTER"), usersList);

				break;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching values for Filter: " + filterName, ex);
		}
		if (filter == null) {
			filter = new DCLiteFilter(filterName);
		}
		return filter;
	}
	
	/**
	 * Grouping by USER_NAME makes each name come back once. Empty and null names are dropped. On a
	 * query error the names gathered so far are returned.
	 */
	private List<DCLiteFilterValue> fetchuserList(Long resourceID) {
		
		List<DCLiteFilterValue> userList = new ArrayList<>();
		RelationalAPI relationalAPI = null;
		DataSet dataSet = null;
		Connection connection = null;
		String result = null;
		
		try {
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			SelectQuery query = new SelectQueryImpl(Table.getTable("CurrentProcessesList"));

			Column column = new Column("CurrentProcessesList", "USER_NAME");
			query.addSelectColumn(column);

			List groupColList = new ArrayList();
			groupColList.add(column);

			GroupByClause groupByClause = new GroupByClause(groupColList);
			query.setGroupByClause(groupByClause);

			Criteria criteria = new Criteria(Column.getColumn("CurrentProcessesList", "RESOURCE_ID"), resourceID,
					QueryConstants.EQUAL);

			query.setCriteria(criteria);

			dataSet = relationalAPI.executeQuery(query, connection);

			// The generated SQL is only built for the log line; result is then reused to hold each
			// user name.
			result = relationalAPI.getSelectSQL(query);
			logger.log(Level.INFO, " ToolsLiteFilterFetchValueImpl::getUserNames Query:{0}", result);
			while (dataSet.next()) {
				// A null USER_NAME is skipped and the loop goes on to the next row.
				Object userName = dataSet.getValue("USER_NAME");
				if (userName == null) {
					continue;
				}
				result = userName.toString();
				if (!result.equals("")) {
					userList.add(new DCLiteFilterValue(result, result));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception is occurred at ToolsLiteFilterFetchValueImpl. Exception:{0}", ex);
		} finally {
			// The data set is closed before the connection it was read from; a failure while
			// closing is only logged.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception is occurred at ToolsLiteFilterFetchValueImpl. Exception:{0}", ex);
			}
		}
		return userList;
	} 
}
