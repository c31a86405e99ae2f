/*
 * Loads one managed computer's details from the database in the constructor and exposes them
 * through getters. A single query joins ManagedComputer to AgentContact, Resource, Computer and
 * ResourceMACIP on RESOURCE_ID and is limited to the given resource ID. It runs through the
 * persistence layer, and the first value of each wanted column is copied into a field. All work
 * and error handling happen at construction, so a caller only reads the getters and must allow for
 * null results.
 */
package com.adventnet.sym.server.tools.liveconnect;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerDetails {

	private static Logger logger = Logger.getLogger("SystemManagerLogger");
	/**
	 * Each field stays null unless the lookup finds the computer and copies its values.
	 */
	private String loggedOnUsers = null;
	private String domainName = null;
	private String computerName = null;
	private String osName = null;
	private String servicePack = null;
	private String ipAddress = null;
	private String osPlatform = null;

	/**
	 * No exception escapes. Errors are logged at WARNING and the object is still built, keeping
	 * whatever fields were set before the failure.
	 */
	public ComputerDetails(long resourceID) {
		RelationalAPI relationalAPI = null;
		DataSet ds = null;
		Connection connection = null;
		try {

			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));

			// All four joins are inner joins, so a computer with no row in any one of these tables
			// returns nothing and every field stays null.
			Join join = new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			join = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			join = new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			join = new Join("ManagedComputer", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			query.addJoin(join);

			Column column = Column.getColumn("AgentContact", "LOGGED_ON_USERS");
			query.addSelectColumn(column);
			column = Column.getColumn("AgentContact", "RESOURCE_ID");
			query.addSelectColumn(column);

			column = new Column("Resource", "DOMAIN_NETBIOS_NAME");
			query.addSelectColumn(column);
			column = new Column("Resource", "NAME");
			query.addSelectColumn(column);
			column = new Column("Resource", "RESOURCE_ID");
			query.addSelectColumn(column);

			column = new Column("Computer", "OS_NAME");
			query.addSelectColumn(column);
			column = new Column("Computer", "SERVICE_PACK");
			query.addSelectColumn(column);
			column = new Column("Computer", "RESOURCE_ID");
			query.addSelectColumn(column);
			column = new Column("Computer", "OS_PLATFORM");
			query.addSelectColumn(column);

			column = new Column("ResourceMACIP", "IP_ADDRESS");
			query.addSelectColumn(column);
			column = new Column("ResourceMACIP", "RESOURCE_ID");
			query.addSelectColumn(column);

			column = new Column("ManagedComputer", "RESOURCE_ID");
			query.addSelectColumn(column);

			// Only rows for this one managed computer are fetched.
			Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// The SQL text is built only for the FINE log line and plays no part in the fetch
			// itself.
			String s = RelationalAPI.getInstance().getSelectSQL(query);
			logger.log(Level.FINE, "[ComputerDetails::setCriteria] SQL Query:::{0}", s);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			logger.log(Level.FINE, "[ComputerDetails::setCriteria] Data Object:::{0}", dataObject);

			// The fields are read when the result has any rows or holds any one of the four
			// tables. An empty result holding none of them skips the copy and leaves every field
			// null.
			if (!dataObject.isEmpty() || dataObject.containsTable("AgentContact") || dataObject.containsTable("Resource") || dataObject.containsTable("ResourceMACIP") || dataObject.containsTable("Computer")) {

				// getFirstValue keeps only the first row's value, so a computer with several
				// ResourceMACIP rows reports a single IP address.
				loggedOnUsers = (String) dataObject.getFirstValue("AgentContact", "LOGGED_ON_USERS");
				computerName = (String) dataObject.getFirstValue("Resource", "NAME");
				domainName = (String) dataObject.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
				osName = (String) dataObject.getFirstValue("Computer", "OS_NAME");
				servicePack = (String) dataObject.getFirstValue("Computer", "SERVICE_PACK");
				ipAddress = (String) dataObject.getFirstValue("ResourceMACIP", "IP_ADDRESS");
				// String.valueOf turns a missing platform value into the text "null" rather than a
				// null reference, unlike the casts above.
				osPlatform = String.valueOf(dataObject.getFirstValue("Computer", "OS_PLATFORM"));
			}
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Exception is occurred at ComputerDetails... Exception:{0}", ex);
		} finally {
			// The connection taken above is closed here on every path, whether the query succeeded
			// or threw.
			try {
				if (connection != null) {
					connection.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception is occurred at ComputerDetails... Exception:{0}", e);
			}
		}
	}

	public String getComputerName() {
		return computerName;
	}

	public String getOSName() {
		return osName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getLoggedOnUsers() {
		return loggedOnUsers;
	}

	public String getServicePack() {
		return servicePack;
	}
	public String getOsPlatform(){
		return osPlatform;
	}
}
