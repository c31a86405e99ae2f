/*
 * Reads, writes and deletes the stored ConnectWise PSA integration settings and related records
 * through the framework persistence layer. Server settings live in one ApplnServerSettings row
 * under the app name connectwiseManage. Its credentials are packed as "Basic " plus Base64 of
 * company+public:private by constructAuthenticationKey and unpacked by getParamsFromAuthToken. The
 * client id is kept apart as an extension parameter tied to that row's id. The read methods log
 * failures and return whatever they had collected, often an empty map or list, while
 * addOrUpdateServerDetails and deleteServerSettings pass failures on to the caller.
 */
package com.me.dc.integration.core.connectwise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.wms.common.Base64;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.core.ApplnSettingsExtnHandler;
import com.me.dc.integration.core.IntegratedResourceMappingHandler;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import static com.me.dc.integration.core.connectwise.CWManageConstants.*;

public class CWManageDAO {

    /**
     * The static logger is the only state the class holds.
     */
    private static Logger logger = Logger.getLogger(LOGGER);

    /**
     * Builds a new instance on every call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static CWManageDAO getInstance(){
        return new CWManageDAO();
    }

    /**
     * Joins the parts as company+public:private, Base64-encodes that text and puts "Basic " in
     * front. For example, company c, public key p and private key s give "Basic " followed by the
     * encoding of "c+p:s". Parts that contain '+' or ':' still encode, but getParamsFromAuthToken
     * then splits the text at those characters as well.
     */
    public String constructAuthenticationKey(String companyName, String publicKey, String privateKey){
        String rawAuthContent = companyName + "+" + publicKey + ":" + privateKey;
        String encodedAuthKey="Basic " + Base64.encode(rawAuthContent);
        return encodedAuthKey;
    }

    /**
     * Reverses constructAuthenticationKey. substring(6) drops the six-character "Basic " prefix,
     * the decoded text is split at every '+' or ':', and the first three pieces become
     * companyName, publicKey and privateKey, so "c+p:s" yields c, p and s. A null token throws
     * NullPointerException, a token with fewer than three pieces throws
     * ArrayIndexOutOfBoundsException, and any pieces past the third are ignored.
     */
    public Map<String, String> getParamsFromAuthToken(String encodedAuthToken){
        Map<String, String> authTokenParams = new HashMap<>();

        String decodedToken = Base64.decode(encodedAuthToken.substring(6));
        String[] rawAuthContent = decodedToken.split("\\+|:");

        authTokenParams.put("companyName", rawAuthContent[0]);
        authTokenParams.put("publicKey", rawAuthContent[1]);
        authTokenParams.put("privateKey", rawAuthContent[2]);

        return authTokenParams;
    }

    public Map getServerDetails()
    {
        Map serverDetails = new HashMap();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ApplnServerSettings","APPNAME"), "connectwiseManage", 0);

            DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettings", criteria);

            if(!dataObject.isEmpty())
            {
                ApplnSettingsExtnHandler applnSettingsExtnHandler = ApplnSettingsExtnHandler.getInstance();

                Row serverDetailsRow = dataObject.getFirstRow("ApplnServerSettings");

                String serverURL = serverDetailsRow.getString("PROTOCOL").concat("://").concat(serverDetailsRow.getString("SERVER"));
                serverDetails.put(SERVER_URL, serverURL);
                serverDetails.putAll(getParamsFromAuthToken(serverDetailsRow.getString("AUTHENDICATION_KEY")));

                Long applnId = applnSettingsExtnHandler.getApplnSettingsId("connectwiseManage");
                Map extnParams = applnSettingsExtnHandler.getSettingsExtnParams(applnId);

                if (!extnParams.isEmpty()){
                    serverDetails.putAll(extnParams);
                } 
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while getting CW Manage Server Details", ex);
        }
        return serverDetails;
    }

    // Returns the AuthKey in its encoded form without splitting
    public Map getServerDetailsWithEncodedKey(){
        // Differs from getServerDetails in two ways. The stored key goes under AUTH_KEY without
        // decoding, so a malformed key cannot fail here. Only the CLIENT_ID extension value is
        // fetched, and its entry is put even when the value is null. Failures are logged and the
        // map is returned as far as it got.
        Map serverDetails = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ApplnServerSettings","APPNAME"), "connectwiseManage", 0);

            DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettings", criteria);

            if(!dataObject.isEmpty())
            {
                ApplnSettingsExtnHandler applnSettingsExtnHandler = ApplnSettingsExtnHandler.getInstance();

                Row serverDetailsRow = dataObject.getFirstRow("ApplnServerSettings");

                String serverURL = serverDetailsRow.getString("PROTOCOL").concat("://").concat(serverDetailsRow.getString("SERVER"));
                serverDetails.put(SERVER_URL, serverURL);
                serverDetails.put(AUTH_KEY, serverDetailsRow.getString("AUTHENDICATION_KEY"));

                Long applnId = applnSettingsExtnHandler.getApplnSettingsId("connectwiseManage");
                serverDetails.put(CLIENT_ID, applnSettingsExtnHandler.getSettingsExtnParamValue(applnId, CLIENT_ID)); 
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while getting CW Manage Server Details", ex);
        }
        return serverDetails;
    }
    
    /**
     * Fills an ApplnServerSettings row from a details map. A null row is replaced by a new row
     * carrying the creation time, the app name connectwiseManage, the https protocol and fixed
     * installation and flag defaults, while a row passed in keeps its other columns. Either way
     * SERVER, AUTHENDICATION_KEY and IS_ENABLED are set, so the row always comes back enabled.
     */
    public Row constructApplnServerSettingsRow(Row row, Map cwServerDetails) {
        if (row == null) {
            row = new Row("ApplnServerSettings");
            row.set("CREATED_TIME", System.currentTimeMillis());
            row.set("APPNAME", "connectwiseManage");
            row.set("PROTOCOL", "https");
            row.set("INSTALLATION_TYPE", "CW_OD");
            row.set("THIRD_PARTY_SSL_ENABLED", true);
            row.set("IS_LEFT_TREE_ENABLE", false);
            row.set("SKIP_AUTHENTICATION", false);
            row.set("INSTALLATION_TYPE","CW_OD");
            row.set("THIRD_PARTY_SSL_ENABLED", true);
        }
        
        String serverURL = (String)cwServerDetails.get(SERVER_URL);
        row.set("SERVER",serverURL.substring(HTTPS_PREFIX.length()));
        
        // The key is rebuilt from the plain companyName, publicKey and privateKey entries on every
        // call, so the map must carry all three; a missing entry is concatenated as the text null.
        String encodedAuthKey = constructAuthenticationKey(
                (String)cwServerDetails.get("companyName"),
                (String)cwServerDetails.get(PUBLIC_KEY),
                (String)cwServerDetails.get(PRIVATE_KEY)
        );

        row.set("AUTHENDICATION_KEY", encodedAuthKey);
        row.set("IS_ENABLED", true);
        return row;
    }
    
    /**
     * Saves the settings. The existing connectwiseManage row is updated in place, or a new row is
     * added if none exists. The DataObject is written back before the client id is stored as an
     * extension parameter under the row's APPLNSERVERSETTINGS_ID. Exceptions reach the caller, and
     * dcUser must be non-null because its name and login id are logged.
     */
    public void addOrUpdateServerDetails(DCUser dcUser, Map appServerDetails) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ApplnServerSettings","APPNAME"), "connectwiseManage", 0);
        
        DataObject dataObject = SyMUtil.getPersistence().get("ApplnServerSettings", criteria);

        Row applnServerSettingsRow;
        if(!dataObject.isEmpty())
        {
            applnServerSettingsRow = constructApplnServerSettingsRow (
                    dataObject.getFirstRow("ApplnServerSettings"), appServerDetails);

            // Event 1832 marks an update; the add branch below logs 1830 instead.
            dataObject.updateRow(applnServerSettingsRow);
            // Add logs
            DCEventLogUtil.getInstance().addEvent(1832, dcUser.getName(), null, "dc.admin.connectwise.manage.updated", PRODUCT_NAME, false, null);
            logger.log(Level.INFO, "ConnectWise PSA integration settings have been updated successfully - Login ID : {0}", dcUser.getLoginID());
        }
        else 
        {
            applnServerSettingsRow = constructApplnServerSettingsRow(null, appServerDetails);
            dataObject.addRow(applnServerSettingsRow);
            DCEventLogUtil.getInstance().addEvent(1830, dcUser.getName(), null, "dc.admin.connectwise.manage.enabled", PRODUCT_NAME, false, null);

            // The license type is written only when this parameter is null or empty, so an
            // existing value is left as it is.
            String licenseStatusOnEnable = SolutionUtil.getInstance().getIntegrationParamsValue("CW_EC_LICENSE_STATUS_AT_ENABLE");

            if (licenseStatusOnEnable == null || licenseStatusOnEnable.isEmpty()) {
                SolutionUtil.getInstance().updateIntegrationParameter("CW_EC_LICENSE_STATUS_AT_ENABLE", LicenseProvider.getInstance().getLicenseType());
            }

            logger.log(Level.INFO, "ConnectWise PSA integration settings have been saved successfully - Login ID : {0}", dcUser.getLoginID());
        }

        // A single update call persists both branches; the extension write below comes after it,
        // so the settings row is stored before anything keyed by its id.
        SyMUtil.getPersistence().update(dataObject);
        
        Map extnParams = new HashMap();

        // Only CLIENT_ID is put, even when its value is null.
        extnParams.put(CLIENT_ID, appServerDetails.get(CLIENT_ID));

        Long applnId = applnServerSettingsRow.getLong("APPLNSERVERSETTINGS_ID");
        ApplnSettingsExtnHandler.getInstance().addOrUpdateSettingsExtnParams(applnId, extnParams);
    }
    
    /**
     * Lists the customers mapped for this integration. Each IntegratedProductCustomerMapping row
     * whose INTEGRATED_PRODUCT_ID matches the ConnectWise integration id is joined to CustomerInfo
     * on CUSTOMER_ID and turned into a map with integrationCustomerName, integrationCustomerID,
     * customerID and customerName. Errors are logged and the rows read so far are returned.
     */
    public List<Map> getMappedCustomerDetails() {

        List<Map> mappedCustomerList = new ArrayList<>();

        Connection conn = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
            selectQuery.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));

            Join customerJoin = new Join("IntegratedProductCustomerMapping", "CustomerInfo",
                        new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2);
            selectQuery.addJoin(customerJoin);

            Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName(CWManageConstants.PRODUCT_NAME);

            Criteria criteria=new Criteria(Column.getColumn("IntegratedProductCustomerMapping",
                    "INTEGRATED_PRODUCT_ID"),cwIntegID,0);

            selectQuery.setCriteria(criteria);

            conn = RelationalAPI.getInstance().getConnection();

            DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            if(dataSet != null){
                while (dataSet.next()){
                    Map<String, Object> customerMap = new HashMap<>();
                    customerMap.put("integrationCustomerName", dataSet.getValue("INTEGRATED_CUSTOMER_NAME"));
                    customerMap.put("integrationCustomerID", dataSet.getValue("INTEGRATED_CUSTOMER_ID"));
                    customerMap.put("customerID", dataSet.getValue("CUSTOMER_ID"));
                    customerMap.put("customerName", dataSet.getValue("CUSTOMER_NAME"));
                    mappedCustomerList.add(customerMap);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in fetching CW mapped customer details", ex);
        } finally {
            // The connection is closed here on every path, and a failure to close is only logged,
            // so it cannot replace the list being returned.
            try {
                if (conn != null) {
                    conn.close();
                }
            }catch (Exception ex) {
                logger.log(Level.WARNING, "Exception in closing conn", ex);
            }
        }

        return mappedCustomerList;
    }

    /**
     * Looks up the connectwiseManage settings id and has the resource mapping handler drop the
     * mappings for the given customers under it; any exception is logged and not rethrown.
     */
    public void deleteAssetMappingForCustomers(Long[] customerIds) {
        try
        {
            logger.log(Level.INFO, "Deleting CW Asset Mapping for customers - {0} ...", customerIds);
            Long cwSettingsId = ApplnSettingsExtnHandler.getInstance().getApplnSettingsId("connectwiseManage");
            IntegratedResourceMappingHandler.getInstance().deleteResourceMappingForCustomers(cwSettingsId, customerIds);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting ConnectWise Asset Mapping", ex);
        }
    }


    /**
     * Removes the connectwiseManage ApplnServerSettings row. Unlike the other delete methods, it
     * turns a failure into a DCAPIException with status 500 and INTERNAL_ERROR, so a caller can
     * stop on it.
     */
    public void deleteServerSettings() throws DCAPIException {
        logger.log(Level.INFO, "Deleting CW Server Settings ...");
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ApplnServerSettings");
            Criteria cwCriteria = new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), "connectwiseManage", 0,false);
            deleteQuery.setCriteria(cwCriteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CW Server Settings", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred when deleting ConnectWise integration, please refer logs", new String[0]);
        }
    }

    public void deleteAssetTypeMapping() {
        logger.log(Level.INFO, "Deleting CW Asset Type Mapping ...");
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl("CWAssetTypeMapping");
            // No criteria is set here, so unlike the other deletes in this class this one is not
            // filtered by integration id or app name.
            deleteQuery.setCriteria(null);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CW Asset Type Mapping", ex);
        }
    }

    /**
     * Deletes only the mapping rows whose INTEGRATED_PRODUCT_ID matches the ConnectWise
     * integration id, which leaves other products' mappings in place; failures are only logged.
     */
    public void deleteCustomerMapping() {
        logger.log(Level.INFO, "Deleting CW Customer Mapping ...");
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl("IntegratedProductCustomerMapping");
            Long cwIntegId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(PRODUCT_NAME);
            Criteria criteria = new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"), cwIntegId, 0);
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CW Customer Mapping", ex);
        }
    }

    /**
     * Removes five named integration parameters in order inside one try, so an exception on one
     * leaves the later ones in place; CW_EC_LICENSE_STATUS_AT_ENABLE is not among them.
     */
    public void deleteFeatureParams() {
        logger.log(Level.INFO, "Deleting CW Feature Params ...");
        try
        {
            SolutionUtil.getInstance().deleteIntegrationParameter("CW_ASSET_DATA");
            SolutionUtil.getInstance().deleteIntegrationParameter("CW_HTR_REQUESTS");
            SolutionUtil.getInstance().deleteIntegrationParameter("CW_ASSET_DELETE_OPTION");
            SolutionUtil.getInstance().deleteIntegrationParameter("CW_ASSET_DELETE_STATUS_ID");
            SolutionUtil.getInstance().deleteIntegrationParameter("CW_ASSET_DELETE_STATUS_NAME");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CW Feature Params", ex);
        }
    }

    /**
     * Collects IntegrationParams rows that match the CW_Error_* pattern into a map from PARAM_NAME
     * to PARAM_VALUE. When excludeHtr is true, the CW_Error_*Htr* pattern is ANDed on as a second
     * criteria with comparator 3, while the first criteria uses 2. No matches or an error give an
     * empty map, with the error logged.
     */
    public Map<String, String> getCWErrorTrackingParams(boolean excludeHtr) {
        Map<String, String> cwErrorTrackingParams = new HashMap<>();

        try {
            String startsWithStr = "CW_Error_*";
            Criteria criteria = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), startsWithStr, 2);

            if (excludeHtr == true) {
                String excludeStr = "CW_Error_*Htr*";
                Criteria criteria2 = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), excludeStr, 3);

                criteria = criteria.and(criteria2);
            }
           
            DataObject dataObject = SyMUtil.getPersistence().get("IntegrationParams", criteria);
            if(!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("IntegrationParams");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    cwErrorTrackingParams.put(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting CW Error Tracking Params", ex);
        }

        return cwErrorTrackingParams;
    }

    /**
     * Uses only the CW_Error_*Htr* pattern, with the same comparator 2 as the first criteria in
     * getCWErrorTrackingParams, and builds the same name-to-value map. Errors are logged and the
     * map is returned as far as it got.
     */
    public Map<String, String> getCWHtrErrorTrackingParams() {
        Map<String, String> cwErrorTrackingParams = new HashMap<>();

        try {
            String startsWithStr = "CW_Error_*Htr*";
            Criteria criteria = new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), startsWithStr, 2);
           
            DataObject dataObject = SyMUtil.getPersistence().get("IntegrationParams", criteria);
            if(!dataObject.isEmpty()) {
               Iterator itr = dataObject.getRows("IntegrationParams");
               while (itr.hasNext()) {
                   Row row = (Row) itr.next();
                   cwErrorTrackingParams.put(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
               }
            }     
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting CW Htr Error Tracking Params", ex);
        }

        return cwErrorTrackingParams;
    }
}
