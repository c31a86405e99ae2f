/*
 * Consumes queued agent XML reports: the XML becomes a data object, and its AgentParams rows are
 * grouped by parameter ID into one property set each. The customer ID of each set is checked, and
 * sets that carry a logon server go to the user logon updater. The agent's last contact is
 * recorded at the end. A failed customer check returns before any set is processed or the contact
 * is recorded. An exception outside the per-set update is logged together with the raw XML.
 */
package com.adventnet.sym.server.userlogon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.som.RequestConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserLogonDataProcessor extends DCQueueDataProcessor {
    Logger userLogonlogger = Logger.getLogger("UserLogonTrackerLogger");
    private static String sourceClass = "UserLogonDataProcessor";

    @Override
    public void processData(final DCQueueData qData) {
        String sourceMethod = "processData";
        String strXml = null;
        try {
            userLogonlogger.log(Level.INFO, "UserLogon Status Update Starts Here.");
            if (qData == null) {
                SyMLogger.warning(userLogonlogger, sourceClass, sourceMethod, "Data is empty or null: " + qData);
                return;
            }
            // A null payload makes getBytes below throw, which lands in the outer catch.
            strXml = (String) qData.queueData;
            final long postTime = qData.postTime;
            userLogonlogger.log(Level.FINEST, "Received data : " + strXml);
            Long resourceIDFromQueue = null;
            Long customerIDFromParam = null;
            // -1 marks a queue entry with no resource ID.
            if (qData.resourceId != -1) {
                resourceIDFromQueue = qData.resourceId;
            }
            if (qData.customerID != null) {
                customerIDFromParam = qData.customerID;
            }
            // getBytes uses the platform's default charset.
            final DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes());
            Properties properties = new Properties();
            if (!dataObject.isEmpty()) {
                List paramIDlist = new ArrayList();
                Iterator iter = dataObject.getRows("AgentParams");
                // Collects each distinct parameter ID once, in first-seen order.
                while (iter.hasNext()) {
                    Row agentParamRow = (Row) iter.next();
                    Integer paramID = (Integer) agentParamRow.get("AGENT_PARAM_ID");
                    if (!paramIDlist.contains(paramID)) {
                        paramIDlist.add(paramID);
                    }
                }
                final int paramIDlistsize = paramIDlist.size();
                List proplist = new ArrayList();
                // Builds one property set per parameter ID. For example, rows (1,A,x), (1,B,y) and
                // (2,A,z) give {A=x, B=y} and {A=z}, each plus LAST_CONTACT_TIME. A name repeated
                // within one ID keeps the last row's value.
                for (int listcount = 0; listcount < paramIDlist.size(); listcount++) {
                    final Column paramIDCol = Column.getColumn("AgentParams", "AGENT_PARAM_ID");
                    Criteria criteria = new Criteria(paramIDCol, paramIDlist.get(listcount), QueryConstants.EQUAL);
                    Iterator it = dataObject.getRows("AgentParams", criteria);
                    Properties prop = new Properties();
                    while (it.hasNext()) {
                        Row agentParamsRow = (Row) it.next();
                        String paramName = (String) agentParamsRow.get("PARAM_NAME");
                        String paramValue = (String) agentParamsRow.get("PARAM_VALUE");
                        userLogonlogger.log(Level.FINEST, "Row Value " + agentParamsRow);
                        prop.put(paramName, paramValue);
                    }
                    // Stored as a Long, unlike the string values taken from the rows.
                    prop.put("LAST_CONTACT_TIME", new Long(postTime));
                    // custId keeps the value read before the default is filled in, so the
                    // validation below sees null whenever the set had no customer ID of its own.
                    final String custId = (String) prop.get("CUSTOMER_ID");
                    if (custId == null) {
                        final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                        if (!customerInfoUtil.isMSP()) {
                            final Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                            // Stored as a string to match the other values in the set.
                            prop.put("CUSTOMER_ID", customerID.toString());
                        } else {
                            userLogonlogger.log(Level.INFO, "This is DC MSP installation. "
                                    + "Customer ID is null while processing Power Data!!!");
                        }
                    }
                    final String resourceIDStr = (String) prop.get(RequestConstants.RESOURCE_ID.getCommonKey());
                    final boolean customerIdValidation = new AgentUtil().validateCustomerID(userLogonlogger, custId,
                            resourceIDStr, customerIDFromParam);
                    // A single failed check abandons the whole report, including sets already
                    // built and the last-contact update.
                    if (customerIdValidation == false) {
                        return;
                    }
                    proplist.add(prop);

                }
                userLogonlogger.log(Level.INFO, "Going to process properties of AgentParams");
                for (int j = 0; j < proplist.size(); j++) {
                    properties = (Properties) proplist.get(j);
                    // Only sets with a LOGONSERVER parameter are treated as logon records. Each is
                    // updated in its own try, so one failure does not stop the rest.
                    if (properties.get("LOGONSERVER") != null) {
                        userLogonlogger.log(Level.INFO, "Received URD : " + properties);
                        userLogonlogger.log(Level.INFO, "Going to call updateUserLogonInfo of UserLogonInfoUpdator");
                        try {
                            UserLogonInfoUpdator.getInstance().updateUserLogonInfo(properties);
                        } catch (Exception ex) {
                            userLogonlogger.log(Level.SEVERE, "Exception while updating user logon info", ex);
                        }
                    }
                }
            }
            // properties is the last set in the list whatever its LOGONSERVER value, or an empty
            // set when the report held no AgentParams rows, so this call runs either way.
            AgentStatusUpdator.getInstance().updateAgentLastContact(properties);
            userLogonlogger.log(Level.INFO, "UserLogon Status Update Ends Here.");
        } catch (final Exception exp) {
            // The raw XML is logged so the report that failed can be inspected.
            SyMLogger.info(userLogonlogger, sourceClass, sourceMethod, "Received XML Data : " + strXml);
            SyMLogger.error(userLogonlogger, sourceClass, sourceMethod,
                    "Exception occured while updating the status ", exp);
        }
    }
}
