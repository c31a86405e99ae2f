/*
 * Extends the generic MTD integration handler for the Check Point integration type. Adding or
 * updating an integration also creates or updates a basic-authentication credential under a fixed
 * user name, then links it to the integration through a MTDBasicAuthenticationRel row, all inside
 * one transaction. Reading an integration loads that credential back into a
 * CheckPointMTDIntegModel. Removing one deletes the credential and the customer's Check Point
 * groups. Device risk and agent status come from which of seven fixed-name groups of type 11 each
 * device belongs to, so these names tie group membership to the status lookups.
 */
package com.me.mdm.server.mtd.datahandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.core.auth.BasicAuthenticationDataHandler;
import com.me.mdm.core.auth.BasicAuthenticationDataHandler.BasicAuth;
import com.me.mdm.server.mtd.api.model.IntegrationDetails;
import com.me.mdm.server.mtd.datahandler.model.CheckPointMTDIntegModel;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.server.util.MDMTransactionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class CheckPointMTDIntegDataHandler extends MTDIntegrationDataHandler {
    
    /**
     * These names are matched as exact strings against device group names, both in the status
     * lookups and in deleteGroups, so renaming one changes what both find.
     */
    private static final String NONE_GROUP_NAME = "CHKP_Risk_None";
    private static final String LOW_GROUP_NAME = "CHKP_Risk_Low";
    private static final String MEDIUM_GROUP_NAME = "CHKP_Risk_Medium";
    private static final String HIGH_GROUP_NAME = "CHKP_Risk_High";
    private static final String PROVISIONED_GROUP_NAME = "CHKP_Status_Provisioned";
    private static final String ACTIVE_GROUP_NAME = "CHKP_Status_Active";
    private static final String INACTIVE_GROUP_NAME = "CHKP_Status_Inactive";

    /**
     * Lists all seven group names; deleteGroups uses it as the IN filter, so only groups with
     * these names are removed.
     */
    public static List<String> defaultGroups = Arrays.asList(PROVISIONED_GROUP_NAME,ACTIVE_GROUP_NAME,INACTIVE_GROUP_NAME,NONE_GROUP_NAME,
                                                            LOW_GROUP_NAME,MEDIUM_GROUP_NAME,HIGH_GROUP_NAME);

    /**
     * Every credential this handler creates gets this name, and getIntegrationDetails reports it
     * as the user name.
     */
    public static String userName = "CP_Integration_User";

    @Override
    public MTDIntegrationModel addOrUpdateMtdIntegration(MTDIntegrationModel mtdIntegration) throws Exception {
        // One transaction covers the base add/update, the credential write and the link row, so a
        // failure in any step rolls back all three.
        MDMTransactionManager mdmTransactionManager =  new MDMTransactionManager();
        JSONObject logJson = new JSONObject();
        // Stays FAILURE unless every step before the commit succeeds; the finally block logs it
        // either way, including when the exception is rethrown.
        String remarks = "FAILURE";
        try{
            mdmTransactionManager.begin();
            super.addOrUpdateMtdIntegration(mtdIntegration);
            logJson.put("MTD_INTEGRATION_DETAILS",mtdIntegration.toString());
            BasicAuth basicAuth = new BasicAuth();
            basicAuth.setCustomerId(mtdIntegration.getCustomerId());
            basicAuth.setUserId(mtdIntegration.getUserId());
            basicAuth.setName(userName);
            // The returned BasicAuth replaces the local one, and its base auth id is what
            // linkMTDIntegBasicAuthRel writes, so the link must be made with this result.
            basicAuth = new BasicAuthenticationDataHandler().addOrUpdateBasicAuthentication(basicAuth);
            logJson.put("BASIC_AUTH",basicAuth.toString());
            logJson.put("TYPE","CHECKPOINT_MTD");
            CheckPointMTDIntegModel checkPointMTDIntegModel = new CheckPointMTDIntegModel(mtdIntegration);
            checkPointMTDIntegModel.setBasicAuth(basicAuth);
            linkMTDIntegBasicAuthRel(checkPointMTDIntegModel);
            remarks = "SUCCESS";
            // The commit runs before the return, so callers only receive the model once everything
            // is persisted.
            mdmTransactionManager.commit();   
            return checkPointMTDIntegModel;
        }catch(Exception ex){
            mdmTransactionManager.rollBack();
            throw ex;
        }finally{
            logJson.put("REMARKS",remarks);
            MDMOneLineLogger.log(Level.INFO, "ADD_MTD_INTEGRATION", logJson);
        }

    }

    /**
     * Inserts a link row only when no row already pairs this integration id with this credential
     * id, so repeating an update with the same credential adds nothing.
     */
    private void linkMTDIntegBasicAuthRel(CheckPointMTDIntegModel mtdIntegration) throws DataAccessException {
        Criteria mtdBasicAuthRelCriteria = new Criteria(Column.getColumn("MTDBasicAuthenticationRel","MTD_INTEGRATION_ID"),mtdIntegration.getMtdIntegrationId(),QueryConstants.EQUAL);
        mtdBasicAuthRelCriteria = MDMDBUtil.andCriteria(mtdBasicAuthRelCriteria,new Criteria(Column.getColumn("MTDBasicAuthenticationRel","BASIC_AUTH_ID"),mtdIntegration.getBasicAuth().getBaseAuthId(),QueryConstants.EQUAL));
        DataObject basicAuthObject = MDMUtil.getPersistence().get("MTDBasicAuthenticationRel",mtdBasicAuthRelCriteria);
        if(basicAuthObject.isEmpty()){
            Row mtdbasicAuth = new Row("MTDBasicAuthenticationRel");
            mtdbasicAuth.set("BASIC_AUTH_ID",mtdIntegration.getBasicAuth().getBaseAuthId());
            mtdbasicAuth.set("MTD_INTEGRATION_ID",mtdIntegration.getMtdIntegrationId());
            basicAuthObject.addRow(mtdbasicAuth);
            MDMUtil.getPersistence().update(basicAuthObject);
        }
    }

    @Override
    public MTDIntegrationModel getMTDIntegrationDetails(MTDIntegrationModel mtdIntegModel) throws Exception {
        mtdIntegModel = super.getMTDIntegrationDetails(mtdIntegModel);
        // Runs after the base call so the model already carries the integration id used to find
        // the linked credential id.
        Long basicAuthid = (Long) MDMDBUtil.getValueFromDB("MTDBasicAuthenticationRel","MTD_INTEGRATION_ID",mtdIntegModel.getMtdIntegrationId(),"BASIC_AUTH_ID");
        BasicAuth basicAuth = new BasicAuth();
        basicAuth.setCustomerId(mtdIntegModel.getCustomerId());
        basicAuth.setBaseAuthId(basicAuthid);
        basicAuth =  new BasicAuthenticationDataHandler().getBasicAuthenticationDetails(basicAuth);
        // The generic model is wrapped so callers get the credential alongside the base
        // integration fields.
        CheckPointMTDIntegModel checkPointMTDIntegModel = new CheckPointMTDIntegModel(mtdIntegModel);
        checkPointMTDIntegModel.setBasicAuth(basicAuth);
        return checkPointMTDIntegModel;
    }

    @Override
    public MTDIntegrationModel removeMtdIntegration(MTDIntegrationModel mtdIntegration) throws Exception {
        // The credential id is read after the base removal, using the integration id on the model
        // that the base call returns.
        mtdIntegration = super.removeMtdIntegration(mtdIntegration);
        Long basicAuthid = (Long) MDMDBUtil.getValueFromDB("MTDBasicAuthenticationRel","MTD_INTEGRATION_ID",mtdIntegration.getMtdIntegrationId(),"BASIC_AUTH_ID");
        BasicAuth basicAuth = new BasicAuth();
        basicAuth.setCustomerId(mtdIntegration.getCustomerId());
        basicAuth.setBaseAuthId(basicAuthid);
         new BasicAuthenticationDataHandler().removeBasicAuthenticationDetails(basicAuth);
        // Group deletion comes last, after the credential is removed.
        deleteGroups(mtdIntegration);
        return mtdIntegration;
    }

    /**
     * Selects CustomGroup resource ids joined to Resource, filtered by the integration's customer,
     * a name in defaultGroups and group type 11, then deletes them as the integration's user.
     */
    private void deleteGroups(MTDIntegrationModel mtdIntegration) throws DataAccessException {
        SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        groupQuery.addJoin(new Join("CustomGroup","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria groupCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),mtdIntegration.getCustomerId(),QueryConstants.EQUAL);
        groupCriteria = MDMDBUtil.andCriteria(groupCriteria,new Criteria(Column.getColumn("Resource","NAME"),defaultGroups.toArray(), QueryConstants.IN));
        // Type 11 is the same group type the status lookups pass to getGroupNamesOfDevice.
        groupCriteria = MDMDBUtil.andCriteria(groupCriteria,new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), Integer.valueOf(11),QueryConstants.EQUAL));
        groupQuery.setCriteria(groupCriteria);
        groupQuery.addSelectColumn(Column.getColumn("CustomGroup","RESOURCE_ID"));
        DataObject dataObject = MDMUtil.getPersistence().get(groupQuery);
        // When no matching group exists, deleteGroup is never called.
        if(dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> groupRows = dataObject.getRows("CustomGroup");
            List<Long> groupIds = MDMDBUtil.getColumnValuesAsList(groupRows,"RESOURCE_ID");
            MDMGroupHandler.getInstance().deleteGroup(groupIds.toArray(new Long[0]),mtdIntegration.getUserId());
        }
    }

    @Override
    public IntegrationDetails getIntegrationDetails(IntegrationDetails integrationDetails) throws Exception {
        integrationDetails = super.getIntegrationDetails(integrationDetails);
        // The base details get the fixed credential user name added.
        integrationDetails.setUserName(userName);
        return integrationDetails;
    }

    @Override
    protected Integer getType() {
        // This code ties the handler to the Check Point entry of the integration type enumeration.
        return MTDIntegrationModel.TYPE.CHECKPOINT.getCode();
    }

    @Override
    public HashMap<Long, RiskStatus> getDeviceRiskStatus(List deviceIDs) throws DataAccessException {
        // Devices missing from the returned map get no entry in the result, so callers must handle
        // absent ids.
        HashMap<Long, List<String>> mtdGroupsToDeviceMap = MDMGroupHandler.getInstance().getGroupNamesOfDevice(deviceIDs,11);
        HashMap<Long, RiskStatus> mtdGroups = new HashMap<>();

        Long deviceID;
        Iterator iterator = mtdGroupsToDeviceMap.keySet().iterator();
        while (iterator.hasNext()) {
            deviceID = (Long) iterator.next();
            List resGroupList = (List) mtdGroupsToDeviceMap.get(deviceID);
            // Starts at NONE and is overwritten by the most severe risk group the device is in,
            // checked High, Medium, Low, None in that order. For example, a device in both
            // CHKP_Risk_Low and CHKP_Risk_High maps to HIGH, and a device only in
            // CHKP_Status_Active stays NONE.
            mtdGroups.put(deviceID,RiskStatus.NONE);
            if(resGroupList.contains(HIGH_GROUP_NAME)){
                mtdGroups.put(deviceID,RiskStatus.HIGH);
            }else if (resGroupList.contains(MEDIUM_GROUP_NAME)){
                mtdGroups.put(deviceID,RiskStatus.MEDIUM);
            }else if (resGroupList.contains(LOW_GROUP_NAME)){
                mtdGroups.put(deviceID,RiskStatus.LOW);
            }else if (resGroupList.contains(NONE_GROUP_NAME)){
                mtdGroups.put(deviceID,RiskStatus.NONE);
            }
        }


        return mtdGroups;
    }

    @Override
    public HashMap<Long, AgentStatus> getDeviceMTDAgentStatus(List deviceIDs) throws DataAccessException {
        // Uses the same group type and lookup as getDeviceRiskStatus, so the result covers the
        // same set of devices.
        HashMap<Long, List<String>> mtdGroupsToDeviceMap = MDMGroupHandler.getInstance().getGroupNamesOfDevice(deviceIDs,11);
        HashMap<Long, AgentStatus> mtdGroups = new HashMap<>();

        Long deviceID;
        Iterator iterator = mtdGroupsToDeviceMap.keySet().iterator();
        while (iterator.hasNext()) {
            deviceID = (Long) iterator.next();
            List resGroupList = (List) mtdGroupsToDeviceMap.get(deviceID);
            // Starts at NONE; the first match in the order Provisioned, Active, Inactive wins. For
            // example, a device in both CHKP_Status_Active and CHKP_Status_Inactive maps to
            // ACTIVE, and a device in only a risk group stays NONE.
            mtdGroups.put(deviceID,AgentStatus.NONE);
            if(resGroupList.contains(PROVISIONED_GROUP_NAME)){
                mtdGroups.put(deviceID,AgentStatus.PROVISIONED);
            }else if (resGroupList.contains(ACTIVE_GROUP_NAME)){
                mtdGroups.put(deviceID,AgentStatus.ACTIVE);
            }else if (resGroupList.contains(INACTIVE_GROUP_NAME)){
                mtdGroups.put(deviceID,AgentStatus.INACTIVE);
            }
        }


        // Holds one entry for each device the group lookup returned, whether or not it is in any
        // status group.
        return mtdGroups;
    }
}
