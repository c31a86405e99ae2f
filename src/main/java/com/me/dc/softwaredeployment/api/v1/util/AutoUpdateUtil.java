/*
 * Finds software that has a matching package but is not yet enabled for auto update, using a
 * caller-supplied connection, and turns posted ID lists into string arrays. The query starts from
 * the package-to-software links and left joins a derived copy of AutoUpdateEnabledSW. It keeps
 * only rows where that side found no match, so software that is already enabled drops out.
 * Failures are logged and rethrown as an internal-error API exception.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class AutoUpdateUtil{

	private static Logger logger = Logger.getLogger(AutoUpdateUtil.class.getName());

	/**
	 * Returns one row per package-to-software link with package and software columns, sorted by
	 * software name ascending.
	 */
	public static DataSet getCreatedSWListForAutoUpdate(Connection connection, DataSet dataSet) throws DCAPIException
	{
		try
		{
			SelectQuery swListQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
			swListQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
			swListQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "ADDED_TIME"));
			// The derived table keeps the name AutoUpdateEnabledSW, so the null criterion below
			// and columns c3 and c4 resolve against this subquery.
			DerivedTable derivedTable = new DerivedTable("AutoUpdateEnabledSW", swListQuery);

			SelectQuery selectQuery = new SelectQueryImpl(new Table("PackageToSoftwareRel"));
			// A left join keeps software with no AutoUpdateEnabledSW row, leaving SOFTWARE_ID and
			// ADDED_TIME null on the derived side.
			Join pkgSWJoin = new Join(Table.getTable("PackageToSoftwareRel"), derivedTable,
					new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN);
			Join swpkgJoin = new Join("PackageToSoftwareRel", "SWPackage", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN);
			Join swJoin = new Join("PackageToSoftwareRel", "Software", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN);

			Column c1 = new Column("PackageToSoftwareRel", "PACKAGE_ID");
			Column c2 = new Column("PackageToSoftwareRel", "SOFTWARE_ID");
			Column c3 = new Column(derivedTable.getTableName(), "SOFTWARE_ID");
			Column c4 = new Column(derivedTable.getTableName(), "ADDED_TIME");
			Column c5 = new Column("Software", "SOFTWARE_ID");
			Column c6 = new Column("Software", "SOFTWARE_NAME");
			Column c8 = new Column("Software", "PLATFORM_ID");
			Column c7 = new Column("SWPackage", "PACKAGE_ID");

			ArrayList colList = new ArrayList();
			colList.add(c1);
			colList.add(c2);
			colList.add(c3);
			colList.add(c4);
			colList.add(c5);
			colList.add(c6);
			colList.add(c7);
			colList.add(c8);
			selectQuery.addSelectColumns(colList);
			selectQuery.addJoin(pkgSWJoin);
			selectQuery.addJoin(swJoin);
			selectQuery.addJoin(swpkgJoin);
			SortColumn sortcol = new SortColumn("Software", "SOFTWARE_NAME", true);
			selectQuery.addSortColumn(sortcol);

			// Requiring a null SOFTWARE_ID on the derived side turns the join into an exclusion:
			// software 5 with an enabled row is dropped, while software 6 without one is kept.
			Criteria swCriteria = new Criteria(new Column("AutoUpdateEnabledSW", "SOFTWARE_ID"), null, QueryConstants.EQUAL);
			swCriteria = swCriteria.and(new Criteria(new Column("SWPackage", "OS_PLATFORM"), new Integer[] {Integer.valueOf(1), Integer.valueOf(2)}, QueryConstants.IN));
			Criteria livePackage = new Criteria(new Column("SWPackage", "PACKAGE_STATE"), Integer.valueOf(0), QueryConstants.EQUAL);
			swCriteria = swCriteria.and(livePackage);

			selectQuery.setCriteria(swCriteria);
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
		}
		catch (final Exception ex)
		{
			logger.log(Level.WARNING, "Caught Exception while getting CreatedSWListForAutoUpdate dobj ", ex);
			// Any failure reaches the API caller only as INTERNAL_ERROR, and the cause appears
			// only in the log.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		return dataSet;
	}
	
	/**
	* Gets the posted software IDs of the given parameter as a string array
	*/
	public static String[] getSoftwareIdsFromRequest(Map postData, String paramName) throws JSONException 
	{
        String[] valueList = null;
        // Returns null, not an empty array, when the key is missing or its value is null or an
        // empty list; ["7","9"] gives {"7","9"}. The value must be an ArrayList of Strings, or the
        // casts throw ClassCastException.
        if(postData.containsKey(paramName)){
            ArrayList postedValues = (ArrayList) postData.get(paramName);  
            if ((postedValues != null) && (!postedValues.isEmpty())){
                 valueList = new String[postedValues.size()];
                 for(int i=0; i<postedValues.size(); i++)
                     valueList[i]= (String)postedValues.get(i);
             } 
         }
        return valueList;
    }
}
