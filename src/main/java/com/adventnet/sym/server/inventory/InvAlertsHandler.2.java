package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.alerts.InvAlertsUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Raises inventory alerts for hardware and software newly seen in the network, and for hardware
 * added to or removed from a computer. Alert records are added through InvAlertsUtil, and
 * notifications are sent where enabled.
 */
public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";
    /**
     * When true, technician ids passed in are treated as target ids and mapped to login ids before
     * use.
     */
    public boolean isNewAlertsFlow;
    private HashMap hwAddedTypeMap;
	private HashMap hwRemovedTypeMap;

    public DataObject getSoftWareDO(Long resId, Long auditStartTime, Long customerID, Long technicianID) {
        DataObject softWareDO = null;
        try {
            SelectQuery software = new SelectQueryImpl(Table.getTable("InvSW"));
            software.addSelectColumn(Column.getColumn(null, "*"));
            Column col = Column.getColumn("InvSW", "DETECTED_TIME");
            Criteria crit = new Criteria(col, auditStartTime, 4);
            crit = crit.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0));
            // A null technician, or one managing all computers, gets every matching software of
            // the customer. Otherwise the joins limit results to computers mapped to that login.
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if ((technicianID != null) && (!isAdmin)) {
                software.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                software.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit = crit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            Column swcol = Column.getColumn("InvSW", "SW_FAMILY");
            Criteria swcrit = new Criteria(swcol, Integer.valueOf(2), 1);

            // The software family condition is ANDed last, so it applies with and without the
            // technician joins.
            software.setCriteria(crit.and(swcrit));
            softWareDO = SyMUtil.getPersistence().get(software);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getSoftWareDO", "Exception while generating dataobject for newly detected software : ", ex);
        }
        return softWareDO;
    }

    /**
     * Finds the computer of a hardware item via its lowest component id. Returns 0 when no
     * computer is found.
     */
    private long getResourceIdFromHardwareDO(long hardwareID) {
        long resID = 0;

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        long componentId = 0;
        DataSet ds = null;
        try {
            SelectQuery invSwIns = new SelectQueryImpl(
                    Table.getTable("InvHWComponent"));
            Column HardwareIdCol = Column.getColumn("InvHWComponent",
                    "HW_ID");
            Column componentIdCol = Column.getColumn("InvHWComponent",
                    "COMPONENT_ID");

            Column invCompComponentIdCol = Column.getColumn("InvComponent",
                    "COMPONENT_ID");
            Column computerIdCol = Column.getColumn("InvComponent",
                    "COMPUTER_ID");

            Criteria criteria = new Criteria(HardwareIdCol, hardwareID,
                    0);
            // The lowest component id holding this hardware leads to its computer
             Column minComponentId = componentIdCol.minimum();
            invSwIns.addSelectColumn(minComponentId);
           
            invSwIns.setCriteria(criteria);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(invSwIns, conn);
            if (ds != null) {
                while (ds.next()) {
                    componentId = ds.getLong(1);
                }
            }
            // If no component was read, componentId stays 0 and component 0 is looked up. Then
            // resID normally stays 0.
            Criteria invCompCriteria = new Criteria(invCompComponentIdCol,
                    componentId, 0);
            SelectQuery invComp = new SelectQueryImpl(Table
                    .getTable("InvComponent"));
            invComp.addSelectColumn(computerIdCol);
            invComp.addSelectColumn(invCompComponentIdCol);
            invComp.setCriteria(invCompCriteria);
            DataObject invCompDO = SyMUtil.getPersistence().get(invComp);

            if ((invCompDO != null) && (!invCompDO.isEmpty())) {
                Row row = invCompDO.getFirstRow("InvComponent");
                resID = (Long) row.get("COMPUTER_ID");
            }

        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } finally {
            // Runs on every path, so the connection and data set are closed even after a failed
            // query.
            try {

                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
            }

        }
        return resID;
    }

    /**
     * Same lookup as getResourceIdFromHardwareDO, going through installed software. Returns 0 when
     * no computer is found.
     */
    private long getResourceIdFromSoftwareDO(long softwareId) {
        long resID = 0;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        long componentId = 0;
        DataSet ds = null;
        try {
            SelectQuery invSwIns = new SelectQueryImpl(
                    Table.getTable("InvSWInstalled"));
            Column softwareIdCol = Column.getColumn("InvSWInstalled",
                    "SOFTWARE_ID");
            Column componentIdCol = Column.getColumn("InvSWInstalled",
                    "COMPONENT_ID");

            Column invCompComponentIdCol = Column.getColumn("InvComponent",
                    "COMPONENT_ID");
            Column computerIdCol = Column.getColumn("InvComponent",
                    "COMPUTER_ID");

            Criteria criteria = new Criteria(softwareIdCol, softwareId,
                    0);
            // The lowest component id holding this software leads to its computer
            Column minComponentId = componentIdCol.minimum();
            invSwIns.addSelectColumn(minComponentId);
           
            invSwIns.setCriteria(criteria);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(invSwIns, conn);
            if (ds != null) {
                while (ds.next()) {
                    componentId = ds.getLong(1);
                }
            }
            Criteria invCompCriteria = new Criteria(invCompComponentIdCol,
                    componentId, 0);
            SelectQuery invComp = new SelectQueryImpl(Table
                    .getTable("InvComponent"));
            invComp.addSelectColumn(computerIdCol);
            invComp.addSelectColumn(invCompComponentIdCol);
            invComp.setCriteria(invCompCriteria);
            DataObject invCompDO = SyMUtil.getPersistence().get(invComp);

            if ((invCompDO != null) && (!invCompDO.isEmpty())) {
                Row row = invCompDO.getFirstRow("InvComponent");
                resID = (Long) row.get("COMPUTER_ID");
            }

        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
        } finally {
            try {

                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "getResourceIdFromSoftwareDO", "Exception while generating dataobject for the resource id : ", ex);
            }

        }
        return resID;
    }

    public void generateNewlyDetectedAlert(int type, Long taskID, Long auditStartTime, Long resID, Long customerID, Long technicianID) throws Exception {
        String sourceMethod = "generateNewlyDetectedAlert";
        try {
            // Type 18 selects the software path, and every other type selects the hardware path.
            if (type != 18) {
                DataObject dobj = getHardWareDO(resID, auditStartTime, customerID, technicianID);
                String hardwareName = null;
                Long hardwareId = 0L;
                if (dobj != null) {
                    Iterator iter = dobj.getRows("InvHW");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        hardwareName = row.get("HW_NAME").toString();
                        hardwareId = Long.parseLong(row.get("HW_ID").toString());
                        if (hardwareName != null && hardwareId != 0L) {
                            // resID is overwritten per row, so each alert is tied to the computer
                            // found for that item, not to the resID argument. When no computer is
                            // found the alert is raised with 0.
                            resID = getResourceIdFromHardwareDO(hardwareId);
                            String hwType = InvDBUtil.getInvObjectName((Integer) row.get("COMPONENT_TYPE"));
                            String strRemarks = "dc.inv.hw.NEW_HW_IN_NW";
                            // Arguments for the remark key are joined with "@@@", e.g. "Intel
                            // NIC@@@Network Adapter" for name and type.
                            Object remarksArgs = hardwareName + "@@@" +hwType;
                            InvAlertsUtil.getInstance().addAlert(InvAlertConstants.NEW_HARDWARE_IN_NETWORK, strRemarks, remarksArgs, resID, taskID);
                        }
                    }
                }
            } else {
                DataObject dobj = getSoftWareDO(resID, auditStartTime, customerID, technicianID);
                String softwareName = null;
                String softwareVersion = null;
                Long softwareId = 0L;
                if (dobj != null) {
                    Iterator iter = dobj.getRows("InvSW");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        softwareName = row.get("SOFTWARE_NAME").toString();
                        softwareVersion = row.get("SOFTWARE_VERSION").toString();
                        softwareId = Long.parseLong(row.get("SOFTWARE_ID").toString());
                        if (softwareName != null && softwareVersion != null && softwareId != 0L) {
                            resID = getResourceIdFromSoftwareDO(softwareId);
                            // Same "@@@" joining, as name then version, e.g. "Editor@@@2.1".
                            Object remarksArgs = softwareName + "@@@" +softwareVersion;
                            String strRemarks = "dc.inv.hw.NEW_HW_IN_NW";
                            InvAlertsUtil.getInstance().addAlert(InvAlertConstants.NEW_SOFTWARE_IN_NETWORK, strRemarks, remarksArgs, resID, taskID);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Generates the hardware alerts and the software alerts for a computer.
     *
     * @param customerID
     * @param technicianID
     * @param loggedOnUser
     * @param resID
     * @throws SyMException
     */
    public void generateComputerLevelAlerts(Long taskID,Row auditRow,Long customerID, Long technicianID, String loggedOnUser, Long resID) throws SyMException {
        String sourceMethod = "generateComputerLevelAlerts";
        

        // Hardware and software alerts each have their own try, so a failure in one does not stop
        // the other. Neither failure is passed to the caller.
        try {
            generateHWAlert(taskID,auditRow,customerID, technicianID, resID);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Hardware alerts!!", ex);
        }
        try {
            generateSWAlert(taskID,auditRow,customerID, technicianID, loggedOnUser, resID);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Software alerts!!", ex);
        }

    }

    /**
     * Populates and relates the hardware change alerts of a computer:
     * Hardware Added Alert
     * Hardware Removed Alert
     * @param technicianID
     * @param resID
     * @throws SyMException
     */
    public void generateHWAlert(Long taskID,Row auditIDRow,Long customerID, Long technicianID, Long resID) throws SyMException {
        String sourceMethod = "generateHWAlert";
        TemplatesUtil templatesUtil = new TemplatesUtil();
        try {
        	// Only the queries use the resolved login id. populateAndRelateHWAlert receives the
        	// original technicianID and resolves it again itself when isNewAlertsFlow is set.
        	Long techID = isNewAlertsFlow ? InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)) : technicianID; 
        	
            Long auditID = (Long)auditIDRow.get("AUDIT_ID");
            Long detectedTime = (Long)auditIDRow.get("AUDIT_START_TIME");
            /* Populate & Relate Hardware Added Alert */
            populateAndRelateHWAlert(taskID,auditID, getHWAlertQuery(auditID,1,customerID,techID,resID),10001,technicianID);
            
            
            /*Populate & Relate Hardware Removed Alert*/
            populateAndRelateHWAlert(taskID,auditID, getHWAlertQuery(auditID, 3,customerID,techID,resID), 2,technicianID);

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex);
            // Any failure is wrapped as SyMException code 1001. generateComputerLevelAlerts logs
            // it and still runs the software alerts.
            throw new SyMException(1001, ex);
        }
    }

    /**
     * This method is called from generateHWAlert to relate all the alerts created for a Hardware Change.
     * @param auditID Every Audit in InvAudit table is identified by a seperate ID.
     * @param invAlertType InvAlert Category 
     * @throws Exception
     */
    public void populateAndRelateHWAlert(Long taskID,Long auditID,SelectQuery query, int invAlertType,Long technicianID) throws Exception {
        // One Properties object is reused for every row, so each key is overwritten per row. Keys
        // set only in one branch stay from earlier rows. Properties rejects null values, so a null
        // column value throws, the catch below logs it, and the remaining rows get no alert.
        Properties invDetails = new Properties();
        String sourceMethod = "populateAndRelateHWAlert";
        Long alertType = InvAlertConstants.HARDWARE_ADDED;
        TemplatesUtil templatesUtil = new TemplatesUtil();
        // Read once before the loop and outside the try, so a failure here reaches the caller,
        // while failures on single rows below are only logged. When the audit is already
        // completed, alert records are not added again, but notifications below are still sent.
        boolean isAuditCompleted =   InvAuditPopulator.getAuditCompletionStatus(auditID);
        try {
            String alertString = null;
            List arrList = getHWAlertData(query);
            // A null or empty result adds and sends nothing.
            if (arrList != null && arrList.size() > 0) {
                int size = arrList.size();
                for (int i = 0; i < size; i++) {
                    // Row layout from getHWAlertData: 0 resource id, 1 computer name, 2 hardware
                    // name, 3 component type, 4 description, 5 component id, 6 domain name, 7
                    // customer id.
                    Object temp[] = (Object[]) arrList.get(i);
                    Long resid = (Long) temp[0];
                    invDetails.put("$isNewFlowEnabled$", isNewAlertsFlow);
                    invDetails.put("$resource_id$", resid);
                    String computer = (String) temp[1];
                    String hwName = (String) temp[2];
                    int hwType = (Integer) temp[3];
                    String hardwareDesc = (String) temp[4];
                    // The component id is passed on as text, including to
                    // getHardwareManufactureName.
                    String componentId = temp[5].toString();
                    String domainName = (String) temp[6];
                    String hwTypeName = InvDBUtil.getInvObjectName(hwType);
                    invDetails.put("$computer_name$", computer);
                    invDetails.put("$customer_id$", (Long) temp[7]);
                    // In the new flow the technician argument is a target id, mapped to a user id
                    // and then a login id. It is kept as $target_id$ as well.
                    if(isNewAlertsFlow){
                    	invDetails.put("$target_id$", technicianID);
                    	invDetails.put("$tech_id$", InvDBUtil.getLoginID(templatesUtil.getUserIDForTarget(technicianID)));
                    }else{
                    	invDetails.put("$tech_id$", technicianID);
                    }
                    invDetails.put("$hardware_type$", hwTypeName);
                    invDetails.put("$hardware_name$", hwName);
                    invDetails.put("$domain_name$", domainName);
                    invDetails.put("$hardware_desc$", hardwareDesc);
                    invDetails.put("$componentId$", componentId);
                    invDetails.put("$hw_type$",hwType);
                    invDetails.put("$users_logged_on$", getLoggedOnUsers(resid));
                    invDetails.put("$hardware.manufacturer$", getHardwareManufactureName(componentId));
                    invDetails.put("$device.customername$", CustomerInfoUtil.getInstance().getCustomerName((Long) temp[7]));
                    invDetails.put("$device.ipaddress$", getComputerIPAddress(resid));
                    invDetails.put("$device.platform$", getOSPlatform(resid));

                    if (invAlertType == 10001) {
                        // Specification changes are stored under an added key here and under a
                        // removed key in the other branch, matching the category.
                        invDetails.put("$hardware.specificationchanges.added$", getSpecificationChanges(resid,hwType,auditID,invAlertType));
                        logHWAdded(invDetails);
                        alertType = InvAlertConstants.HARDWARE_ADDED;
                        String strRemarks = "dc.inv.hw.NEW_HW_IN_COMP";
                        Object remarksArgs = hwTypeName + "@@@" + hwName +"@@@"+ computer;
                        if (!isAuditCompleted) {
	        	    		SyMLogger.info(logger, sourceClass, sourceMethod, "First time generating Hardware Added alerts for the Audit ID: " + auditID );
	        	    		InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resid, taskID);
	        	    	}
                        /*
                        * No alert is sent when the component type is listed in the hardware alert exclusion table.
                        */
                        Criteria compTypeCri = new Criteria(Column.getColumn("InvHwAlertExclusion", "COMPONENT_TYPE"),hwType,0);
                        DataObject dObj = SyMUtil.getPersistence().get("InvHwAlertExclusion", compTypeCri);
                        
                        
                        if (dObj.isEmpty()) {
                        	
                        	 // A notification goes out if either the general alert type or the
                        	 // alert type mapped to this component type is enabled. The map is
                        	 // keyed by the boxed int component type.
                        	 if (isAlertEnabled(alertType) || isAlertEnabled((Long)hwAddedTypeMap.get(hwType))) {
                                 sendInventoryAlert(invDetails, alertType);
                             }
                        }else {
                        	SyMLogger.info(logger, sourceClass, sourceMethod, "Excluded Hardware Name"+hwName);
                        	SyMLogger.info(logger, sourceClass, sourceMethod, "Excluded Hardware Component Type"+hwType);
                        }
                        

                    } else if (invAlertType == 2) { /*Populate & Relate Hardware Removed Alert*/

                        invDetails.put("$hardware.specificationchanges.removed$", getSpecificationChanges(resid,hwType,auditID,invAlertType));
                        alertType = InvAlertConstants.HARDWARE_REMOVED;
                        String strRemarks = "dc.inv.hw.HW_REMOVED_FROM_COMP";
                        Object remarksArgs = hwTypeName + "@@@" + hwName +"@@@" + computer;
                        if (!isAuditCompleted) {
	        	    		SyMLogger.info(logger, sourceClass, sourceMethod, "First time generating Hardware Removed alerts for the Audit ID: "+ auditID );
	        	    		InvAlertsUtil.getInstance().addAlert(alertType, strRemarks, remarksArgs, resid, taskID);       
	        	    	}
                        if (isAlertEnabled(alertType) || isAlertEnabled((Long)hwRemovedTypeMap.get(hwType))) {
                            sendInventoryAlert(invDetails, alertType);
                        }
                    }

                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while populating hardware category : ", ex);
        }
    }

}
