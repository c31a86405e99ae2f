/*
 * Serves HTTP requests by writing JSON or plain text straight to the HttpServletResponse; every
 * handler returns null, so the output travels only through the response writer.
 * getDCMETrackDetails combines three helpers: branch office IDs grouped by customer, branch
 * offices joined to distribution server rows, and the default agent's install state.
 * getManagedEndpointsCount pairs per-customer counts with customer names through
 * castCustomerIDToName. The two query helpers set the thread-local skip-customer-filter flag to
 * "true" and restore the caller's earlier value in finally, so other work on the same thread keeps
 * its own filter setting.
 */
package com.me.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.task.DefaultAgent;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.onpremise.apikeymgmt.core.APIKeyMgmtHandler;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMRestAPIUtil {
	
	/**
	 * Volatile so that double-checked locking publishes a fully constructed instance to threads
	 * that read it without taking the lock.
	 */
	private static volatile RMMRestAPIUtil instance = null;
	private static Logger logger = Logger.getLogger("RMMLogger");
	
	/**
	 * The outer null check avoids locking once the instance exists; the inner check stops two
	 * threads that both saw null from each building an instance.
	 */
	public static RMMRestAPIUtil getInstance() {
		//Double check locking pattern
		if (instance == null) {
			synchronized (RMMRestAPIUtil.class) {
				if (instance == null) {
					instance = new RMMRestAPIUtil();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Writes one application/json object built from three helpers. On any exception only a log
	 * entry is made and nothing is written here.
	 */
	public String getDCMETrackDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {

		JSONObject meTrackDetails = new JSONObject();

		try {

			// Keys are customer IDs and values are lists of branch office IDs for that customer.
			Map remoteOfficesCountMap = getRemoteOfficeCountMap();

			JSONArray remoteOfficeWithDSList = getRemoteOfficeWithDSList();

			Map agentMETrackInfoMap = getAgentMETrackInfo();

			meTrackDetails.put("remoteOfficeCountMap", remoteOfficesCountMap);

			meTrackDetails.put("RemoteOfficeWithDSList", remoteOfficeWithDSList);

			meTrackDetails.put("agentMETrackInfoMap", agentMETrackInfoMap);

			// Reached only if none of the three calls threw. The query helpers log and swallow
			// their own query errors and return what they collected, so "success" can be sent
			// alongside empty or partial data.
			meTrackDetails.put("result", "success");

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(meTrackDetails);
			out.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exection occured in fetching DC_METrack Details", e);
		}
		return null;
	}

	/**
	 * Writes JSON with two arrays of {customerName, endpointsCount}, one for computers and one for
	 * mobile devices. On failure it sends a 500 only while the response is uncommitted, because
	 * sendError on a committed response throws IllegalStateException.
	 */
	public String getManagedEndpointsCount(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject managedDetails = new JSONObject();
		List<HashMap> computerDetailsMap;
		List<HashMap> mobileDetailsMap;
		logger.log(Level.INFO, "Getting Managed Endpoint Count for all customers");
		try {
			CustomerUtil customerUtil = new CustomerUtil();
			Map<Long, Integer> computerCountByCustID = customerUtil.getManagedComputerCount();
			// The result has one entry per CustomerInfo row, so a customer with no managed
			// computers still appears, with a count of 0.
			computerDetailsMap = castCustomerIDToName(computerCountByCustID);
			
			Map<Long, Integer> deviceCountByCustID = customerUtil.getManagedDeviceCount();
			mobileDetailsMap = castCustomerIDToName(deviceCountByCustID);
			
			managedDetails.put("managedComputerCount", computerDetailsMap);
			managedDetails.put("managedDeviceCount", mobileDetailsMap);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(managedDetails);
			out.flush();

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in getting managed endpoints count", ex);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		return null;
	}
	
	/**
	 * Looks up the login for the username and domainname request parameters and writes the API
	 * credential as text/plain. With no matching login, apiKey stays null and println writes the
	 * text "null". With a null request nothing is written.
	 */
	public String getAuthTokenAfterHandshake(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (request != null){
				String username = request.getParameter("username");				
				String domainName = request.getParameter("domainname");	

				DataObject loginDO = DMUserHandler.getLoginDO(username, domainName);
				
				HashMap<String, String> authMap = new HashMap<>();
				if(loginDO != null && !loginDO.isEmpty()){
					Row loginRow = loginDO.getRow("AaaLogin");
					// The login's LOGIN_ID from its AaaLogin row is passed with the USER_AUTOMATIC
					// scope group to obtain the credential string.
					authMap.put("auth_token",new APIKeyMgmtHandler().fetchOrAddAndFetchAPICredentials((Long) loginRow.get("LOGIN_ID"), ApiKeyMgmtConstants.ScopeGroup.USER_AUTOMATIC));
				}
				// The key is present only when a login row was found above.
				String apiKey = authMap != null && authMap.containsKey("auth_token") ? authMap.get("auth_token").toString(): null;

				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.println(apiKey);
				out.flush();
			}
			
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while getting a login id for a user ", e);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception is getting API key",e);
		}
		return null;
	}

	/**
	 * Writes a JSON object with the keys httpPort and httpsPort, read from WebServerUtil. An
	 * exception is only logged.
	 */
	public String getDCWebServerPort(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			int httpsPort = WebServerUtil.getHttpsPort();
			int httpPort = WebServerUtil.getHttpPort();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("httpPort", httpPort);
			jsonObject.put("httpsPort", httpsPort);

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject);
			out.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception is getting DC webserver port", e);
		}

		return null;
	}
	
	
	/**
	 * Reads every CustomerInfo row and builds one map per customer holding customerName and
	 * endpointsCount. Example: counts {1=5} with customers 1 "A" and 2 "B" gives [{A,5},{B,0}].
	 * IDs in the count map that have no CustomerInfo row are dropped. On DataAccessException it
	 * returns the entries built so far.
	 */
	public List<HashMap> castCustomerIDToName(final Map<Long, Integer> deviceCountByCustID){
		
		List<HashMap> list = new ArrayList<>();
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomerInfo"));
		selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID"));
		selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME"));
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("CustomerInfo");
				while (rows.hasNext()) {
					Row row = (Row)rows.next();
					String custName = row.get("CUSTOMER_NAME").toString();
					final Long custId =  Long.parseLong(row.get("CUSTOMER_ID").toString());
					// An anonymous HashMap subclass filled by an instance initializer; it captures
					// custName and custId, which is allowed because both are effectively final.
					list.add(new HashMap(){{
							put("customerName", custName);
							// A missing key or a null count both become 0.
							Integer endpointsCount = deviceCountByCustID.containsKey(custId) && deviceCountByCustID.get(custId) != null ? deviceCountByCustID.get(custId) : 0;
							put("endpointsCount", endpointsCount);
						}});
				}
			}
		}catch (DataAccessException e){
			logger.log(Level.SEVERE, "Error in getting customer name for customer ids");
		}
		return list;
	}
	
	/**
	 * Groups branch office IDs by customer ID across all customers. Example: rows (office 10,
	 * customer 1), (11, 1), (12, 2) give {1=[10,11], 2=[12]}. Query errors are logged and the
	 * partial map is returned. SQLException can still escape from closing the data set or the
	 * connection.
	 */
	public Map getRemoteOfficeCountMap() throws SQLException {

        Map remoteOfficesCountMap = new HashMap();
        DataSet dataSet = null;
        Connection connection = null;
        // Saved before the flag changes so that finally can put back exactly what the caller had.
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();

        try {
            // "true" lets the query read rows for every customer instead of being limited to the
            // current one.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            Column customerIDCol = Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID");
            Column remoteOfficeIDCol = Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID");

            selectQuery.addSelectColumn(remoteOfficeIDCol);
            selectQuery.addSelectColumn(customerIDCol);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                Long customerID = (Long) dataSet.getValue("CUSTOMER_ID");
                // A fresh list is used for a customer seen for the first time; otherwise the
                // existing list is fetched and extended, so the put below stores the same list
                // again.
                ArrayList remoteOfficeList = new ArrayList();
                if (!remoteOfficesCountMap.containsKey(customerID)) {
                    remoteOfficeList.add(dataSet.getValue("BRANCH_OFFICE_ID"));
                    
                } else {
                    remoteOfficeList = (ArrayList) remoteOfficesCountMap.get(customerID);
                    remoteOfficeList.add(dataSet.getValue("BRANCH_OFFICE_ID"));
                }
                remoteOfficesCountMap.put(customerID, remoteOfficeList);
            }

        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when executing productwise remote office count query", e);
			return remoteOfficesCountMap;
        } finally {
            // The nested try/finally makes sure the connection is still closed even if
            // dataSet.close throws.
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }

        return remoteOfficesCountMap;
    }

    /**
     * Builds one JSON object per joined row with the resource NAME and CUSTOMER_NAME. Because the
     * joins are inner joins, only branch offices that have a customer row, a distribution server
     * row and a matching Resource row appear.
     */
    public JSONArray getRemoteOfficeWithDSList() throws SQLException {
        logger.log(Level.INFO, "Inside MERMMTrackerDSImpl::getRemoteOfficeWithDSList");
        JSONArray dsServerDetails = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        try {

            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            // The Resource join supplies the NAME column that is written out as the server name.
            selectQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                JSONObject serverDetails = new JSONObject();
                String serverName = dataSet.getAsString("NAME");
                String customerName = dataSet.getAsString("CUSTOMER_NAME");
                serverDetails.put("NAME", serverName);
                serverDetails.put("CUSTOMER_NAME", customerName);
                dsServerDetails.put(serverDetails);
            }
        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting the data for DS installed machine", e);
			// The finally block still runs before this return, restoring the filter flag and
			// closing resources.
			return dsServerDetails;
        } finally {
            // This is the same restore-then-close order as getRemoteOfficeCountMap, so the flag is
            // reset even if closing throws.
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }

        return dsServerDetails;
    }

    /**
     * Takes a snapshot of the default agent's install status string and install exit value from
     * the DefaultAgent singleton, with no database access.
     */
    public Map getAgentMETrackInfo() {
        Map agentMETrackInfoMap = new HashMap();
        String defaultAgentStatus = DefaultAgent.getInstance().getDefaultAgentInstallStatus();
        int defaultAgtInstExitValue = DefaultAgent.getInstance().getDefAgentInstExitValue();
        agentMETrackInfoMap.put("defaultAgentStatus", defaultAgentStatus);
        agentMETrackInfoMap.put("defaultAgtInstExitValue", defaultAgtInstExitValue);
        return agentMETrackInfoMap;
    }
}
