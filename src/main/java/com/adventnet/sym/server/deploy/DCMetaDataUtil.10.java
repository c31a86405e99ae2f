package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.manageengine.service.MEDynamicDBHandler;
import com.manageengine.service.MeAgentServerConstants;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Customer-scoped metadata helpers: parameter rows in CustomerMetaDataParams, file-location rows
 * in CustomerMetaData, lookups in MasterRepository, and AgentParams-shaped DataObjects built in
 * memory.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

    /**
     * Upserts a single parameter row. Failures are logged and not rethrown, so callers get no
     * error even though SyMException is declared.
     */
    public void addOrUpdateCustomerMetaDataParam(String paramName,String paramValue,Long customerId) throws SyMException{
        try {
            Column pnCol = Column.getColumn("CustomerMetaDataParams","CMD_PARAM_NAME");
            Criteria criteria = new Criteria(pnCol,paramName,QueryConstants.EQUAL,false);
             // With a null customerId the name is matched across all customers.
             if(customerId != null){
                 Criteria customerCrit = new Criteria(Column.getColumn("CustomerMetaDataParams","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
                 criteria = criteria.and(customerCrit);
            }
            DataObject mdDO = SyMUtil.getPersistence().get("CustomerMetaDataParams",criteria);
            if(mdDO.isEmpty()) {
                Row metaDataRow = new Row("CustomerMetaDataParams");
                metaDataRow.set("CMD_PARAM_NAME",paramName);
                metaDataRow.set("CMD_PARAM_VALUE",paramValue);
                metaDataRow.set("CUSTOMER_ID", customerId);
                mdDO.addRow(metaDataRow);
                SyMUtil.getPersistence().add(mdDO);
            } else {
                // getRow returns the first matching row, so only one row is changed even when
                // several customers share the name.
                Row metaDataRow = mdDO.getRow("CustomerMetaDataParams");
                metaDataRow.set("CMD_PARAM_NAME",paramName);
                metaDataRow.set("CMD_PARAM_VALUE",paramValue);
                metaDataRow.set("CUSTOMER_ID", customerId);
                mdDO.updateRow(metaDataRow);
                SyMUtil.getPersistence().update(mdDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Caught exception while add/updating master meta data params with paramName: "+paramName+"\t paramValue: "+paramValue+"\t customerId: " +customerId,ex);
        }
    }

    /**
     * Unlike the writers, this method rethrows after logging. It returns null when the customer
     * has no such parameter.
     */
    public String getCustomerMetaDataParamValue(String paramName,long customerID) throws Exception{
        try {
            Criteria crit = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerMetaDataParams", "CMD_PARAM_NAME"), paramName, QueryConstants.EQUAL, false));
            DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CustomerMetaDataParams", crit);
            Row row = dobj.getRow("CustomerMetaDataParams");
            if (row == null) {
                return null;
            }
            return (String) row.get("CMD_PARAM_VALUE");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getCustomerMetaDataParamValue :{0}", ex);
            throw ex;
        }
    }
    
    public void deleteCustomerMetaData(String paramName, Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("CustomerMetaData", "META_DATA_KEY");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            // With a null customerId this deletes the key for every customer.
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Customer meta data with paramName: " + paramName + "\t customerId: " + customerId, ex);
        }
    }
    
    /**
     * The key picks the relative folder recorded as META_DATA_FILE_PATH. Branches are tested top
     * to bottom and the first match wins, so a new key must go above any broader contains() test
     * it would also match.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, long customerID) throws SyMException {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {

                String metaDataFilePath = "";
                if (metaDataKey.equalsIgnoreCase("Addons-Resources") || metaDataKey.equalsIgnoreCase("Addons-Status") || metaDataKey.equalsIgnoreCase("customer-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerID);
                } else if (metaDataKey.equalsIgnoreCase("dlp-global-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "dlp-resources" + File.separator + "dlp-globalsettings";
                } else if (metaDataKey.equalsIgnoreCase("CustomComplianceData") || metaDataKey.equalsIgnoreCase("custom-compliance-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "compliance-resources";
                } else if (metaDataKey.equalsIgnoreCase("QuarantineComplianceData") || metaDataKey.equalsIgnoreCase("QuarantineComplianceExclusion")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "quarantine-resources";
                } else if (metaDataKey.equalsIgnoreCase("dlp-consent-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "dlp-resources" + File.separator + "dlp-globalsettings";
                } else if (metaDataKey.equalsIgnoreCase("me-fw-agent")) {
                    // This writes tenant details before the row is stored, so it still takes
                    // effect if the metadata write later fails.
                    Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerID);
                    metaDataFilePath = MeAgentServerConstants.getRelativeClientDataDir(tenant_id);
                } else if (metaDataKey.equalsIgnoreCase("Patch-Bios-CG-Creds")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "patch" + File.separator + "bios-settings";
                } else if (metaDataKey.equalsIgnoreCase("OS-Detection") || metaDataKey.equalsIgnoreCase("upload-patches")) {
                    metaDataFilePath = "client-data";
                } else if (metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "server-certificates";
                } else if (metaDataKey.contains("-uploaded-patches-zip")) {
                    metaDataFilePath = "client-data" + File.separator + "patch-resources";
                } else if (metaDataKey.equalsIgnoreCase("deployment-policies")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "deployment-policies";
                } else if (metaDataKey.equalsIgnoreCase("declined-applications") || metaDataKey.equalsIgnoreCase("declined-patches") || metaDataKey.equalsIgnoreCase("declined-family")) {
                    // The path is built from the raw id rather than getClientDataDirRelative. For
                    // customer 7 with a "/" separator this gives
                    // client-data/7/patch/declined-patches.
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch" + File.separator + "declined-patches";
                } else if (metaDataKey.equalsIgnoreCase("declined-vulnerabilities") || metaDataKey.equalsIgnoreCase("declined-hardening") || metaDataKey.equalsIgnoreCase("declined-risk-sw") || metaDataKey.equalsIgnoreCase("declined-misconfiguration")) {
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch" + File.separator + "declined-threats";
                } else if (metaDataKey.equalsIgnoreCase("office-ctr-settings")) {
                    // This path keeps a trailing separator, unlike the others.
                    metaDataFilePath = "client-data" + File.separator;
                } else if (metaDataKey.contains("SuseTokenCheck")) {
                    metaDataFilePath = "client-data" + File.separator + customerID + File.separator + "patch";
                } else if(metaDataKey.contains("agent-dependencies")) {
                    metaDataFilePath = "client-data"+ File.separator + "agent-resources";
                } else if (metaDataKey.equals("RedhatCertDetails")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "patch" + File.separator + "redhat-settings";
                } else if (metaDataKey.equalsIgnoreCase("SecureCommDetailsChanged")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "server-certificates";
                } else if (metaDataKey.equalsIgnoreCase("EI-Addon-Resources")) {
                    metaDataFilePath = getClientDataDirRelative(customerID) + File.separator + "intelligence";
                } else {
                    metaDataFilePath = getClientDataDirRelative(customerID);
                }
                DataObject resultDO = getCustomerMetaData(metaDataKey, customerID);
                String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
                logger.log(Level.INFO, "Final MetaData File Name : " + metaDataFileName);

                if (resultDO.isEmpty()) {
                    Row metaDataRow = new Row("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    // Epoch seconds, not milliseconds. For example, 123456 ms is stored as 123.
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.addRow(metaDataRow);
                    SyMUtil.getPersistence().add(resultDO);
                } else {
                    Row metaDataRow = resultDO.getRow("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.updateRow(metaDataRow);
                    SyMUtil.getPersistence().update(resultDO);
                }
                return null;
            };
            // The path choice, the existence check and the insert or update all run inside this
            // one lambda, so the read-then-write happens within a single execute call. Moving the
            // lookup out would leave the check outside it.
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating meta data for given customerID: " + customerID, ex);
        }
    }
    
    public void addOrUpdateCustomerMetaForAllCustomers(String customerMetaKey) {
        try {
            FairLockImpAPI fairLockImpAPI = obj -> {
                List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
                for (int i = 0; i < customers.size(); i++) {
                    Properties customerProp = (Properties) customers.get(i);
                    // A customer entry without CUSTOMER_ID fails on longValue() and ends the loop
                    // for the remaining customers.
                    Long customerId = (Long) customerProp.get("CUSTOMER_ID");
                    // Each call runs its own execute call nested in the outer one and logs its own
                    // failures, so one failing customer does not stop the loop.
                    DCMetaDataUtil.this.addOrUpdateCustomerMeta(customerMetaKey, customerId.longValue());
                }
                return null;
            };
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + customerMetaKey, ex);
        }
    }
    
    /**
     * An empty DataObject means no row exists. Persistence errors are wrapped in SyMException
     * instead of being swallowed.
     */
    public DataObject getCustomerMetaData(String metaDataKey, Long customerID) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL, false);
            Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(custCri);
            DataObject CustomerMetaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", criteria);
            return CustomerMetaDataDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Caught exception while retrieving Custome meta data for given metaDataKey: "+metaDataKey,ex);
            throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
        }        
    }
    /////// saved in MasterRepository
    public void deleteMasterRepositoryData(String paramName, Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerId: " + customerId, ex);
        }
    }
    /**
     * False means either no row or a failed lookup, because the catch also returns false.
     */
    public boolean isMasterRepositoryData(String paramName, Long customerId) throws SyMException {
        try {
            Column pnCol = Column.getColumn("MasterRepository", "REPOSITORY_NAME");
            Criteria criteria = new Criteria(pnCol, paramName, QueryConstants.EQUAL, false);
            if (customerId != null) {
                Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                criteria = criteria.and(customerCrit);
            }
            DataObject dataObject = SyMUtil.getPersistence().get("MasterRepository", criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting Master Repository data with paramName: " + paramName + "\t customerId: " + customerId, ex);
            return false;
        }
    }
    /**
     * One query fetches all five unique-ID parameters. Each is then picked out of the result in
     * memory by reusing its criteria, and copied into an AgentParams row with a fixed
     * AGENT_PARAM_ID.
     */
    private DataObject getUniqueIDHandlingDO(Long customerID){
        DataObject uniqueIDResultDO = new WritableDataObject();
        try{
            Criteria customerCriteria = new Criteria(new Column("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria statusCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria uniqueParamCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_PARAM", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria windowsCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_WINDOWS", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria macOSCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_MAC", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria linuxCriteria = new Criteria(new Column("CustomerParams", "PARAM_NAME"), "UNIQUE_ID_STATUS_LINUX", QueryConstants.EQUAL, Boolean.FALSE);
            Criteria osBasedParamsCriteria = windowsCriteria.or(macOSCriteria).or(linuxCriteria);
            customerCriteria = customerCriteria.and(statusCriteria.or(uniqueParamCriteria).or(osBasedParamsCriteria));
            DataObject uniqueIDHandlingDO = SyMUtil.getPersistence().get("CustomerParams", customerCriteria);
            if(uniqueIDHandlingDO != null && !uniqueIDHandlingDO.isEmpty()){
                Row statusRow = uniqueIDHandlingDO.getRow("CustomerParams",statusCriteria);
                if(statusRow != null){
                    Row uniqueIDStatusRow = new Row("AgentParams");
                    uniqueIDStatusRow.set("AGENT_PARAM_ID",5001);
                    uniqueIDStatusRow.set("PARAM_NAME", "UNIQUE_ID_STATUS");
                    // Only a value equal to "true", ignoring case, becomes TRUE. Any other value,
                    // or null, becomes FALSE. The OS-specific rows below copy the raw value
                    // instead.
                    uniqueIDStatusRow.set("PARAM_VALUE", Boolean.valueOf((String)statusRow.get("PARAM_VALUE")));
                    uniqueIDResultDO.addRow(uniqueIDStatusRow);  
                }
                Row uniqueParamRow = uniqueIDHandlingDO.getRow("CustomerParams",uniqueParamCriteria);
                if(uniqueParamRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5002);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_PARAM");
                    uniqueIDParamRow.set("PARAM_VALUE", (String)uniqueParamRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                // For Windows, MAC and Linux
                Row winStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",windowsCriteria);
                if(winStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5003);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_WINDOWS");
                    uniqueIDParamRow.set("PARAM_VALUE", winStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                Row macStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",macOSCriteria);
                if(macStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5004);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_MAC");
                    uniqueIDParamRow.set("PARAM_VALUE", macStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
                Row linuxStatusRow = uniqueIDHandlingDO.getRow("CustomerParams",linuxCriteria);
                if(linuxStatusRow != null){
                    Row uniqueIDParamRow = new Row("AgentParams");
                    uniqueIDParamRow.set("AGENT_PARAM_ID",5005);
                    uniqueIDParamRow.set("PARAM_NAME", "UNIQUE_ID_STATUS_LINUX");
                    uniqueIDParamRow.set("PARAM_VALUE", linuxStatusRow.get("PARAM_VALUE"));
                    uniqueIDResultDO.addRow(uniqueIDParamRow);
                }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while getting unique ID Handling Customer Params DO: ",ex);
        }
        // The result is never null. After a failure it holds whatever rows were added before the
        // exception, possibly none.
        return uniqueIDResultDO;
    }

    /**
     * The row carries no AGENT_PARAM_ID. If the FIPS check throws, the row is never added and an
     * empty DataObject is returned.
     */
    private DataObject getFIPSModeDO(){
        DataObject fipsDO = new WritableDataObject();
        Row agentParamsRow = new Row("AgentParams");
        agentParamsRow.set("PARAM_NAME", "isFIPSModeEnabled");
        try{
            if (EMSFIPSUtils.isFIPSModeEnabled()) {
                agentParamsRow.set("PARAM_VALUE",Boolean.TRUE);
            }
            else {
                agentParamsRow.set("PARAM_VALUE",Boolean.FALSE);
            }
            fipsDO.addRow(agentParamsRow);
        }catch (Exception e){
            logger.log(Level.INFO,"Exception while getting fips mode ",e);
        }
        return fipsDO;
    }

    
    /**
     * Batch variant that writes every customer's row with one persistence update at the end
     * instead of one write per customer. No execute call wraps this work.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, List<Long> customerIdList) throws SyMException {
        try {
            String metaDataFilePath = "";
            DataObject resultDO = getCustomerMetaData(metaDataKey, customerIdList);
            String metaDataFileName = getMetaDataFileNameForKey(metaDataKey);
            logger.log(Level.INFO, "Final MetaData File Name : " + metaDataFileName);
            // Only "me-fw-agent" assigns a path in the loop. The value then stays set for every
            // later customer until the next assignment.
            for(Long customerID : customerIdList){
                if (metaDataKey.equalsIgnoreCase("me-fw-agent")) {
                    Long tenant_id = MEDynamicDBHandler.getInstance().addOrUpdateTenantDetails(customerID);
                    metaDataFilePath = MeAgentServerConstants.getRelativeClientDataDir(tenant_id);
                }
                Criteria criteria = new Criteria(Column.getColumn("CustomerMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL, false);
                Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
                criteria = criteria.and(custCri);
                // The matching row is found by filtering the already-fetched DataObject in memory,
                // so there is no query per customer.
                Row customerMetaRow = resultDO.getRow("CustomerMetaData",criteria);
                if (customerMetaRow != null) {
                    customerMetaRow.set("META_DATA_KEY", metaDataKey);
                    customerMetaRow.set("CUSTOMER_ID", customerID);
                    customerMetaRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    customerMetaRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    customerMetaRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.updateRow(customerMetaRow);
                }else {
                    Row metaDataRow = new Row("CustomerMetaData");
                    metaDataRow.set("META_DATA_KEY", metaDataKey);
                    metaDataRow.set("CUSTOMER_ID", customerID);
                    metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                    metaDataRow.set("META_DATA_FILE_PATH", metaDataFilePath);
                    metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                    resultDO.addRow(metaDataRow);
                }
            }
            // The one update call persists both the rows updated and the rows added in the loop.
            // If it fails, nothing from the batch is written.
            SyMUtil.getPersistence().update(resultDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating meta data for given customerIDs: " + customerIdList, ex);
        }
    }

}
