package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();

    private Hashtable getApprovalStatusTable() {
        Hashtable hashtable = new Hashtable();
        SelectQuery selectQuery4ApprovalStatus = this.getApprovalStatusQuery();
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery4ApprovalStatus, connection);
            while (dataSet.next()) {
                Long computerID = Long.parseLong(dataSet.getValue(1).toString());
                Hashtable computerHash = (Hashtable) hashtable.get(computerID);
                if (computerHash == null) {
                    computerHash = new Hashtable();
                }
                computerHash.put(Integer.parseInt(dataSet.getValue(2).toString()), Integer.parseInt(dataSet.getValue(3).toString()));
                hashtable.put(computerID, computerHash);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getApprovalStatusTable", "Exception while getting the approval status count of the user requested software.", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getApprovalStatusTable", "Exception while closing dataset and connection.", e);
            }
        }
        return hashtable;
    }

    private SelectQuery getApprovalStatusQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
        Column resourceIDColumn = Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID");
        selectQuery.addSelectColumn(resourceIDColumn);
        Column approvalStatusColumn = Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS");
        selectQuery.addSelectColumn(approvalStatusColumn);
        Column softwareIDCountColumn = new Column("InvSWProhibitedExcReq", "SOFTWARE_ID").distinct().count();
        selectQuery.addSelectColumn(softwareIDCountColumn);
        List colsList = new ArrayList();
        colsList.add(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"));
        colsList.add(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"));
        GroupByClause groupByClause = new GroupByClause(colsList);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    private SelectQuery getPSWCountSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Column computerIDColumn = Column.getColumn("Resource", "RESOURCE_ID");
        selectQuery.addSelectColumn(computerIDColumn);
        Column softwareIDCountColumn = new Column("InvSWInstalled", "SOFTWARE_ID").distinct().count();
        selectQuery.addSelectColumn(softwareIDCountColumn);
        List colsList = new ArrayList();
        colsList.add(Column.getColumn("Resource", "RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(colsList);
        selectQuery.setGroupByClause(groupByClause);
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 0).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)));
        return selectQuery;
    }

    @Override
    public Hashtable getUserRequestedDetails(Long softwareID, Long resourceID) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        if (softwareID == null && resourceID == null) {
            apiResponse.put("status", "failure");
            apiResponse.put("statusMessage", "Software ID and Resource ID not provided.");
            return apiResponse;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
            query.addJoin(new Join("InvSWProhibitedExcReq", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), softwareID, 0);
            crit1 = crit1.and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceID, 0));
            query.setCriteria(crit1);
            DataObject dObj = DataAccess.get(query);
            Row row = dObj.getRow("InvSWProhibitedExcReq");
            Row resRow = dObj.getRow("Resource");
            apiResponse.put("softwareName", row.get("SOFTWARE_NAME"));
            apiResponse.put("requestedBy", row.get("REQUESTED_USER_NAME"));
            apiResponse.put("requestMessage", row.get("REQUEST_MESSAGE"));
            apiResponse.put("ccList", row.get("CC_LIST"));
            apiResponse.put("computerName", resRow.get("NAME"));
            apiResponse.put("approvalStatus", row.get("APPROVAL_STATUS"));
            apiResponse.put("pswApprovalStatus", row.get("PSW_APPROVAL_STATUS"));
            apiResponse.put("adminMessage", row.get("ADMIN_MESSAGE"));
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getUserRequestedDetails", "Exception while getting the user requested details fro the prohibited software... ", ex);
        }
        return apiResponse;
    }

    @Override
    public Hashtable updateUserRequestApprovalStatus(Long customerID, Long softwareID, Long resourceID, Map postData) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully updated the approval status for the software";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Software_ID", softwareID);
        logData.put("Computer_ID", resourceID);
        if (softwareID == null && resourceID == null) {
            apiResponse.put("status", "failure");
            apiResponse.put("statusMessage", "Software ID and Resource ID not provided.");
            return apiResponse;
        }
        try {
            String adminMsg = String.valueOf(postData.get("comments"));
            String approvalStatus = String.valueOf(postData.get("approvalStatus"));
            logData.put("Comments", adminMsg);
            logData.put("Approve_Satatu", approvalStatus);
            Criteria criteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceID, 0).and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), softwareID, 0));
            DataObject dataObject = DataAccess.get("InvSWProhibitedExcReq", criteria);
            if (!dataObject.isEmpty()) {
                Row invSWProhibitedExRreqRow = dataObject.getRow("InvSWProhibitedExcReq");
                invSWProhibitedExRreqRow.set("APPROVAL_STATUS", approvalStatus);
                invSWProhibitedExRreqRow.set("ADMIN_MESSAGE", adminMsg);
                invSWProhibitedExRreqRow.set("LAST_MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
                invSWProhibitedExRreqRow.set("PSW_APPROVAL_STATUS", Integer.valueOf(("rejected".equalsIgnoreCase(approvalStatus) || "deny".equalsIgnoreCase(approvalStatus)) ? 2 : 1));
                dataObject.updateRow(invSWProhibitedExRreqRow);
                DataAccess.update(dataObject);
                InvProhibitedSWReqUtil invProhibitedSWReqUtil = new InvProhibitedSWReqUtil();
                if ("rejected".equalsIgnoreCase(approvalStatus) || "deny".equalsIgnoreCase(approvalStatus)) {
                    criteria = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_VALUE"), resourceID, 0);
                    InvAutoUninstallSWUtils.getInstance().deleterFilterToInvSWRel(customerID, softwareID, criteria, true);
                    InvProhibitedSWReqUtil.populateRejectedReqAsXML(resourceID, softwareID, customerID, false);
                    invProhibitedSWReqUtil.checkAndCreateFilterXMLForRejectedReq(customerID, softwareID);
                }
                DataObject dobj = invProhibitedSWReqUtil.updateProhibitedSWSummary(resourceID);
                if (!dobj.isEmpty()) {
                    DataAccess.update(dobj);
                }
                Row resourceRow = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0)).getRow("Resource");
                String domainName = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                Hashtable filterDetailHash = new Hashtable();
                Long domainID = Long.valueOf(0L);
                domainID = InvDBUtil.getDomainID(domainName);
                filterDetailHash.put(domainID, String.valueOf(resourceID));
                InvAutoUninstallSWUtils.getInstance().addFilterForSW(softwareID, filterDetailHash, "approval", customerID);
                if (approvalStatus.equalsIgnoreCase("Approved")) {
                    InvProhibitedSWReqUtil.populateExclusionsAsXML(softwareID, domainName, resourceID, "approval", customerID, false);
                }
            } else {
                status = "failure";
                statusMessage = "No user requested for the usage of the given software from the given resource.";
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "updateUserRequestApprovalStatus", "Exception while updating the approval status and admin comments for the prohibited software user request... ", ex);
            status = "failure";
            statusMessage = "Unable to update the usage of the given software from the given resource.";
        }
        apiResponse.put("status", status);
        apiResponse.put("statusMessage", statusMessage);
        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Approve", logData, Level.INFO);
        return apiResponse;
    }

    @Override
    public ArrayList getDomainsManagedByTech(Long loginID) throws DCAPIException {
        ArrayList domainsManagedByTech = new ArrayList();
        List domainsList = DCCoreUserHandler.getUserMappingDomainName(loginID);
        for (int i = 0; i < domainsList.size(); i++) {
            Hashtable hashtable = new Hashtable();
            Properties domainProps = (Properties) domainsList.get(i);
            Long domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
            String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
            hashtable.put("domainID", domainID);
            hashtable.put("domainName", domainName);
            domainsManagedByTech.add(hashtable);
        }
        return domainsManagedByTech;
    }

    @Override
    public Hashtable saveExcludedResources(Long softwareID, Long customerID, Map postData, Long loginID) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        String status = "success";
        String statusMsg = "Successfully configured global exclusions";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Software_ID", softwareID);
        logData.put("Tech_IDs", loginID);
        logData.put("Excluded_Computer_List", postData);
        try {
            String filterType = "globalExc";
            Long parentSWID = softwareID;
            if (parentSWID == null) {
                parentSWID = Long.valueOf(0L);
            }
            if (parentSWID.longValue() != 0) {
                filterType = "";
                statusMsg = "Successfully configured exlcusions for the given software";
            }
            ArrayList excludedComputers = new ArrayList();
            ArrayList excludedGroups = new ArrayList();
            ArrayList excludedComputerIDList = new ArrayList();
            ArrayList excludedGroupIDList = new ArrayList();
            Hashtable filterDetailHash = new Hashtable();
            if (postData != null && postData.containsKey("computers")) {
                excludedComputers = (ArrayList) postData.get("computers");
            }
            if (postData != null && postData.containsKey("customGroups")) {
                excludedGroups = (ArrayList) postData.get("customGroups");
            }
            for (int i = 0; i < excludedComputers.size(); i++) {
                LinkedHashMap excludedComputer = (LinkedHashMap) excludedComputers.get(i);
                Long domainID = Long.valueOf(Long.parseLong(excludedComputer.get("domainID").toString()));
                Long resourceID = Long.valueOf(Long.parseLong(excludedComputer.get("computerID").toString()));
                excludedComputerIDList.add(resourceID);
                ArrayList groupIDs = new ArrayList();
                if (filterDetailHash.containsKey(domainID)) {
                    groupIDs = (ArrayList) filterDetailHash.get(domainID);
                }
                groupIDs.add(resourceID);
                filterDetailHash.put(domainID, groupIDs);
            }
            for (int i2 = 0; i2 < excludedGroups.size(); i2++) {
                LinkedHashMap excludedGroup = (LinkedHashMap) excludedGroups.get(i2);
                Long domainID2 = String.valueOf(excludedGroup.get("domainID")).equalsIgnoreCase("null") ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(excludedGroup.get("domainID").toString()));
                Long resourceID2 = Long.valueOf(Long.parseLong(excludedGroup.get("customGroupID").toString()));
                excludedGroupIDList.add(resourceID2);
                ArrayList groupIDs2 = new ArrayList();
                if (filterDetailHash.containsKey(domainID2)) {
                    groupIDs2 = (ArrayList) filterDetailHash.get(domainID2);
                }
                Map<String, Long> domains = CustomGroupUtil.getDomainListByCGMembers(resourceID2);
                if (domains.size() > 0) {
                    Collection domainIDs = domains.values();
                    for (Object domain : domainIDs.toArray()) {
                        Long domainid = Long.valueOf(Long.parseLong(domain.toString()));
                        if (!domainID2.equals(domainid)) {
                            ArrayList groupids = new ArrayList();
                            if (filterDetailHash.containsKey(domainid)) {
                                groupids = (ArrayList) filterDetailHash.get(domainid);
                            }
                            groupids.add(resourceID2);
                            filterDetailHash.put(domainid, groupids);
                        }
                    }
                }
                if (domainID2.longValue() != 0) {
                    groupIDs2.add(resourceID2);
                    filterDetailHash.put(domainID2, groupIDs2);
                }
            }
            if (excludedComputerIDList.size() > 0) {
                boolean isComputersManaged = InvUtil.checkIfResourceManaged(excludedComputerIDList, loginID.longValue());
                if (!isComputersManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under Scope of the User", new String[0]);
                }
            }
            if (excludedGroupIDList.size() > 0) {
                CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
                boolean isCustomGroupsManaged = CGScopeValidator.isCustomGroupManaged(excludedGroupIDList, customerID, cgFeatureLevelSetting);
                if (!isCustomGroupsManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Custom Groups are not under Scope of the User", new String[0]);
                }
            }
            List childSWIDs = parentSWID.longValue() == 0 ? new ArrayList() : InvSWUtils.getInstance().getChildSWIDs(parentSWID);
            InvProhibitedSWReqUtil.deleteFilters(filterType, parentSWID, customerID);
            if (postData != null && (excludedComputers.size() != 0 || excludedGroups.size() != 0)) {
                this.logger.log(Level.INFO, "going to process for exclusion type : " + filterType);
                addFilterForSW(parentSWID, filterDetailHash, filterType, customerID);
                if ("globalExc".equalsIgnoreCase(filterType)) {
                    InvProhibitedSWReqUtil.populateExclusionsAsXML(parentSWID, null, null, filterType, customerID, false);
                } else {
                    new InvUtil();
                    Properties props = new Properties();
                    props.put("operationType", 6102);
                    props.put("customerID", customerID);
                    props.put("parentSWID", parentSWID);
                    props.put("childSWIDs", childSWIDs);
                    props.put("isAsync", Boolean.valueOf(true));
                    InvUtil.executeAsAsynTask(props);
                }
                ArrayList globallyExcludedList = InvDBUtil.getGloballyExcludedComputers();
                ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
            } else {
                this.logger.log(Level.INFO, "Selected items are null.. Filters deleted already.. Going to generate XML for removed filters");
                if (parentSWID.longValue() != 0) {
                    // delete in batches of 200 software IDs
                    List lisSWID = childSWIDs;
                    while (lisSWID.size() > 200) {
                        List subList = lisSWID.subList(0, 200);
                        SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), subList.toArray(), 8));
                        lisSWID = lisSWID.subList(200, lisSWID.size());
                    }
                    if (lisSWID.size() > 0) {
                        SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), lisSWID.toArray(), 8));
                    }
                    ArrayList<Long> swIDs = (ArrayList) childSWIDs.stream().map(element -> {
                        return Long.parseLong(element.toString());
                    }).collect(Collectors.toList());
                    InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(swIDs.toArray(new Long[swIDs.size()]), true, customerID);
                }
                new InvProhibitedSWReqUtil();
                InvProhibitedSWReqUtil.updateGlobalExclusionFilters(customerID, filterType, parentSWID, null);
                new InvUtil();
                Properties props2 = new Properties();
                props2.put("operationType", 6101);
                props2.put("customerID", customerID);
                InvUtil.executeAsAsynTask(props2);
                if ("globalExc".equalsIgnoreCase(filterType)) {
                    ArrayList globallyExcludedList = new ArrayList();
                    ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
                }
                apiResponse.put("status", status);
                apiResponse.put("statusMessage", statusMsg);
                return apiResponse;
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while saving filter details", ex);
            status = "failure";
            statusMsg = "Problem while configuring exclusion.";
        }
        apiResponse.put("status", status);
        apiResponse.put("statusMessage", statusMsg);
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Configure_Global_Exclusion", logData, Level.INFO);
        return apiResponse;
    }

}
