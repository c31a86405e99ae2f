/*
 * Builds autocomplete suggestion lists for software deployment forms. getSuggestData parses a JSON
 * params string, and its search type chooses the source of the data. An uninstall-string or
 * silent-switch search returns at most one value, read from inventory tables through
 * getUninsStringForSWVersion or getSilentSwitch. Any other search type is answered by
 * CGUtilApiImpl.getCusQueryList for a column id. Every list entry is a Properties with a
 * "dataValue" and a "dataId" numbered from 1.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CGUtilApiImpl;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDSuggestionHandler implements SuggestQueryIfc, SDConstants {

	static String className = SDSuggestionHandler.class.getName();

	static Logger out = Logger.getLogger(className);

	@Override
	public List getSuggestData(String searchString, String params) {
		List dataList = null;
		String colid = null;
		String swNameforVersion = null;
		String versionStr = null;
		try {
			JSONObject details = new JSONObject(params);
			String type = details.get(SEARCH_TYPE).toString();

			if (type.equalsIgnoreCase(UNINS_STRING_SEARCH)) {
				String value = getUninsStringForSWVersion(details.get(SW_NAME).toString(),
						details.get(SW_VERSION).toString());
				// A null lookup leaves dataList null, so the caller gets null instead of a
				// one-entry list.
				if (value != null){
					dataList = new ArrayList();
					Properties dataProperty = new Properties();
					dataProperty.put("dataValue", value);
					dataProperty.put("dataId", 1);
					dataList.add(dataProperty);
				}
			} else if (type.equalsIgnoreCase(SILENT_SWITCH_SEARCH)) {
				String value = getSilentSwitch(details.get(SW_NAME).toString(), details.get(SW_VERSION).toString(),
						searchString);
				if (value != null){
					dataList = new ArrayList();
					Properties dataProperty = new Properties();
					dataProperty.put("dataValue", value);
					dataProperty.put("dataId", 1);
					dataList.add(dataProperty);
				}
			} else {
				// For "version" searches the typed text is replaced with "all" and the software
				// name is passed on, so getCusQueryList receives "related" and the name instead of
				// the user's characters.
				if (type.equalsIgnoreCase("version")) {
					swNameforVersion = details.get(SW_NAME_FOR_VERSION).toString();
					versionStr = "related";
					searchString = "all";
				}
				 colid = details.get(COLUMN_ID).toString();

				// Each string returned is numbered in order. For example, ["7.1", "7.2"] becomes
				// {dataValue "7.1", dataId 1} and {dataValue "7.2", dataId 2}.
				ArrayList colList = new CGUtilApiImpl().getCusQueryList(Long.valueOf(colid), swNameforVersion, searchString, versionStr,
						"CHAR","SDSuggestion");
				Iterator colItr = colList.iterator();
				dataList = new ArrayList();
				int i = 0;
				while (colItr.hasNext()) {
					Properties dataProperty = new Properties();
					String dataValue = (String) colItr.next();

					dataProperty.put("dataValue", dataValue);
					i++;
					dataProperty.put("dataId", i);
					dataList.add(dataProperty);
				}
			}

			return dataList;
		} catch (Exception e) {
			// A failure inside the loop returns the entries built so far, and the log shows "all"
			// instead of the typed text for version searches.
			out.log(Level.WARNING, "Exception while getting suggestions - " + searchString, e);
		}
		return dataList;
	}

	/**
	 * Filters the joined switch rows by exact name, exact version and a LIKE pattern, then returns
	 * the SILENT_SWITCH of the first InvSWSwitches row in the result, or null if there is none or
	 * on any error.
	 */
	private String getSilentSwitch(String swName, String swVersion, String searchChar) {
		String silentSwitch 				= 		null;

		try {
			out.log(Level.FINEST, "Get silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});

			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
			Join join = new Join("InvSW","InvSWSwitches", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, Join.LEFT_JOIN);
			query.addJoin(join);

			Criteria nameCriteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),swName,QueryConstants.EQUAL);
			Criteria versionCriteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_VERSION"),swVersion,QueryConstants.EQUAL);
			// The pattern is the typed text followed by "*"; for example, "/q" becomes "/q*". Java
			// string concatenation turns a null searchChar into "null*".
			Criteria filterCri = new Criteria(Column.getColumn("InvSWSwitches", "SILENT_SWITCH"), searchChar + "*", QueryConstants.LIKE,false);
	        Criteria criteria = nameCriteria.and(versionCriteria);
	        criteria = criteria.and(filterCri);
			query.setCriteria(criteria);

			query.addSelectColumn(new Column("InvSW","SOFTWARE_ID"));
			query.addSelectColumn(new Column("InvSWSwitches","SOFTWARE_ID"));
			query.addSelectColumn(new Column("InvSWSwitches","SILENT_SWITCH"));

			DataObject  dobj = (DataObject) SyMUtil.getPersistence().get(query);

			if( dobj != null && !dobj.isEmpty() ){
				Row row = dobj.getRow("InvSWSwitches");

				if (row != null)
					silentSwitch = (String) row.get("SILENT_SWITCH");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception while getting silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});
			out.log(Level.WARNING, "", e);
		}

		out.log(Level.FINEST, "silent switch ::{0}", new Object[]{silentSwitch});
		return silentSwitch;
	}

	/**
	 * Reads the uninstall string for an exact name and version through a raw RelationalAPI
	 * connection. Every exception is caught inside, so callers get null instead of an exception.
	 */
	public String getUninsStringForSWVersion(String softwareName, String swVer) throws Exception {
		String uninstallStr = null;
		try{

			SelectQuery query = new SelectQueryImpl(new Table("InvSW"));

			Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, QueryConstants.EQUAL, false);
			Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVer, QueryConstants.EQUAL, false);

			Join join1 = new Join("InvSW", "InvSWInstalled", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN);
			query.setCriteria(criteria.and(criteria1));
			query.addJoin(join1);

			Column col1 = new Column("InvSW","SOFTWARE_ID");
			col1.setColumnAlias("InvSW.SOFTWARE_ID");
			query.addSelectColumn(col1);
			query.addSelectColumn(new Column("InvSWInstalled","UNINSTALL_STRING"));

			Connection c = null;
			DataSet ds = null;
			try {
				c = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(query, c);
				// Only the first row is examined. If its UNINSTALL_STRING is null the result stays
				// null, even when later rows hold one.
				if (ds.next()&& ds.getString("UNINSTALL_STRING")!=null){
					uninstallStr = ds.getString("UNINSTALL_STRING");
				}

			}finally{
				try {
					if (ds != null) {
						ds.close();
					}
					if(!c.isClosed()){
						c.close();
					}
				} catch (Exception exc) {
					out.log(Level.WARNING,"Exception while getting unins string for software name:: {0} ,version:: {1}  ", new Object[]{softwareName, swVer});
				}
			}

		}catch(Exception ex){
			out.log(Level.WARNING,"Exception while getting uninstall string for software name:: {0} ,version:: {1}  ", new Object[]{softwareName, swVer});
		}

		return uninstallStr;
	}
}
