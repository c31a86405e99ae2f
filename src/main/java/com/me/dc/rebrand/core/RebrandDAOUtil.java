/*
 * Reads and writes per-customer agent rebranding data in the DCRebrand table, plus the global
 * web-console rebranding parameters. Reads go through getRebrandDataObject, which in MSP mode
 * inner-joins CustomerInfo so each row can carry its customer name. setAgentAttributes and
 * getTableAsListOfMaps turn those rows into response maps and rewrite ICON_PATH into a fetchable
 * URL. Writes go through updateRebrandColumn, which inserts a row filled with defaults when none
 * matches the customer, or else updates the first match; agent settings XMLs are then regenerated
 * for that customer. The default brand text and icon path are static fields set by the
 * constructor, so an instance must exist before code relies on them.
 */
package com.me.dc.rebrand.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandConstants;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * validateImage, saveRebrandImage and setRebrandCommDetails are not defined here, so they come
 * from RebrandUtil or its ancestors.
 */
public class RebrandDAOUtil extends RebrandUtil {
    private static Logger logger = Logger.getLogger("AdminLogger");
    /**
     * Static but assigned in the constructor, so it stays null until the first instance is built
     * and is reassigned by every later construction.
     */
    public static String defaultBrandText;
    public static String defaultAgentIconPath;
    
    public RebrandDAOUtil(){
        // The fallback brand text is the product name from the general product properties.
        defaultBrandText= ProductUrlLoader.getInstance().getGeneralProperites().getProperty("productname");
        defaultAgentIconPath = "/images/rebrand_agent_uems.png";
    }
    
    /**
     * Fills rebrandDetails in place. In MSP mode it adds only "customerList", and only when rows
     * exist. Otherwise it adds brandText, agentLogoPath, isAgentLogoRebranded and
     * alsoRebrandTrayIcon, taken from the first DCRebrand row or from defaults. Any failure is
     * logged and rethrown as a 500 DCAPIException.
     */
    public void setAgentAttributes(Map rebrandDetails) throws Exception {
        DataObject dataObj = null;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            try{
                // This criteria names a CustomerInfo column, which the query contains only because
                // passing true adds the CustomerInfo join.
                Criteria crit = new Criteria(new Column("CustomerInfo", "SCOPE"), Integer.valueOf(1), QueryConstants.EQUAL);
                dataObj = getRebrandDataObject(true, crit);
                if(dataObj != null && !dataObj.isEmpty()){
                    List customerList = getTableAsListOfMaps(dataObj);
                    rebrandDetails.put("customerList", customerList);
                }
            }
            catch(Exception e){
                logger.log(Level.INFO, "Exception while get rebrandText" , e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.REBRAND_GET_DETAILS_ERROR, "dc.admin.rebranding.get_details_failed");
            }
        }
        else{
            try{
                // No criteria is passed, so every DCRebrand row is loaded, and getRow below reads
                // just the first one.
                dataObj = getRebrandDataObject(false, null);
                if(dataObj != null && !dataObj.isEmpty()){
                    Row r = dataObj.getRow("DCRebrand");
                    String agentLogoPath = defaultAgentIconPath;
                    if(r!=null) {
                        HashMap hm = new HashMap();
                        hm.put("path", r.get("ICON_PATH"));
                        hm.put("IS_SERVER", true);
                        hm.put("IS_AUTHTOKEN", false);
                        // This file-access URL is kept only in SAS mode; on-premise it is replaced
                        // a few lines below.
                        agentLogoPath = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm);
                    }
                    rebrandDetails.put("brandText", r != null ? r.get("BRAND_TEXT") : defaultBrandText);
                    if(!CustomerInfoUtil.isSAS()){
                        // Outside SAS the logo is served by a REST endpoint keyed by the default
                        // customer. For example, default customer 1 gives
                        // "emsapi/rebrand/1/rebrandImage?imageType=agent".
                        agentLogoPath = "emsapi/rebrand/" + CustomerInfoUtil.getInstance().getDefaultCustomer() + "/rebrandImage?imageType=agent";
                    }
                    rebrandDetails.put("agentLogoPath", agentLogoPath);

                    // True only when a stored icon path exists and differs from the default,
                    // ignoring case. "/images/rebrand_agent_uems.png" gives false, while
                    // "/client-data/5/images/rebranded-agent-logo.gif" gives true.
                    boolean isAgentRebranded = r != null && r.get("ICON_PATH") != null && !(defaultAgentIconPath.equalsIgnoreCase(String.valueOf(r.get("ICON_PATH"))));
                    rebrandDetails.put("isAgentLogoRebranded", isAgentRebranded);
                    // The stored IS_FOR_TRAY_ICON value is passed through unchanged; true is
                    // assumed only when there is no row.
                    rebrandDetails.put("alsoRebrandTrayIcon", (r != null ? r.get("IS_FOR_TRAY_ICON") : true));
                }
                else{
                    // With no rows at all, agentLogoPath is the raw default image path, not the
                    // REST endpoint used above.
                    rebrandDetails.put("brandText", defaultBrandText);
                    rebrandDetails.put("agentLogoPath", defaultAgentIconPath);
                    rebrandDetails.put("isAgentLogoRebranded", false);
                    rebrandDetails.put("alsoRebrandTrayIcon", true);
                }
            }
            catch(Exception ex){
                logger.log(Level.SEVERE, "Exception in getting the rebrand data object " , ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.REBRAND_GET_DETAILS_ERROR, "dc.admin.rebranding.get_details_failed");
            }
        }
    }

    /**
     * Returns true only when validation passes and the file is saved, after which ICON_PATH is
     * updated and the XMLs are regenerated. When validation fails, it reads the "status" and
     * "message" entries from rebrandDetails, which validateImage is expected to fill. A "Failed"
     * status becomes a 412 error, and any other outcome returns false.
     */
    public boolean validateAndUploadAgentImage(UploadedFileItem agentLogo, Long customerIdLong, Map rebrandDetails) throws Exception{
        if(validateImage(agentLogo, rebrandDetails)) {
            String directory = DCMetaDataUtil.getInstance().getClientDataDir(customerIdLong);
            directory = directory + File.separator + "images";
            // The uploaded image is always stored as rebranded-agent-logo.gif in the customer's
            // client-data images folder, replacing any earlier upload.
            boolean saveProdImg = saveRebrandImage(agentLogo, directory, "rebranded-agent-logo.gif");
            if(saveProdImg){
                // The stored value is a web-relative path, not the disk path. For customer 7 on
                // Windows, "\client-data\7\images\rebranded-agent-logo.gif" becomes
                // "/client-data/7/images/rebranded-agent-logo.gif" after the separator
                // replacement.
                directory = File.separator + "client-data" + File.separator + customerIdLong + File.separator + "images";
                String webUrlForIcon = (directory + File.separator + "rebranded-agent-logo.gif").replace(File.separator, "/");
                updateRebrandColumn("ICON_PATH", webUrlForIcon, customerIdLong);
                // The XMLs are regenerated only after the new ICON_PATH has been stored.
                new AgentSettingsUtil().generateAgentSettingsXMLs(customerIdLong);
                return true;
            }
        }
        else if(rebrandDetails.get("status").equals("Failed")) {
            logger.log(Level.SEVERE, "Exception while validating Agent Image " , rebrandDetails.get("message"));
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.REBRAND_VALIDATION_FAILED, (String)rebrandDetails.get("message"));
        }
        return false;
    }

    public String getRebrandColumn(String columnName, Long customerId) throws Exception {
        // The criteria is on CUSTOMER_ID, so the lookup is limited to this customer's row.
        return getRebrandParameter(columnName, new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /**
     * Returns String.valueOf of the column in the first matching row, so a null column comes back
     * as the text "null", and no matching row gives "". In MSP mode the join skips DCRebrand rows
     * that have no CustomerInfo match.
     */
    private String getRebrandParameter(String columnName, Criteria criteria) throws Exception {
        String columnValue = null;
        try {
            DataObject rebrandDO = getRebrandDataObject(CustomerInfoUtil.getInstance().isMSP(), criteria);
            if (!rebrandDO.isEmpty()) {
                Row rebrandRow = rebrandDO.getFirstRow("DCRebrand");
                columnValue = String.valueOf(rebrandRow.get(columnName));
            }else{
                columnValue = "";
            }
            logger.log(Level.FINER, "Parameter from DB:- param name: "+columnName+"  param value: "+ columnValue);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting the Rebrand taxt for agent", ex);
            // The exception is logged and rethrown unchanged, so callers see the original type.
            throw ex;
        }
        return columnValue;
    }

    public boolean updateRebrandColumn(String columnName, String columnValue, Long customerId) throws Exception {
        return updateRebrandParameter(columnName, columnValue, new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /**
     * With no matching row, it inserts one seeded with the default icon and brand text, then
     * overwrites the requested column. The order matters: it lets a BRAND_TEXT or ICON_PATH value
     * replace its default. Otherwise only the first matching row is changed. It returns true or
     * throws; only DataAccessException is logged here.
     */
    private boolean updateRebrandParameter(String columnName, String columnValue, Criteria criteria) throws Exception  {
        boolean result = false;
        try {
            DataObject rebrandDO = getRebrandDataObject(CustomerInfoUtil.getInstance().isMSP(), criteria);
            if (rebrandDO.isEmpty()) {
                Row rebrandRow = new Row("DCRebrand");
                rebrandRow.set("ICON_PATH", defaultAgentIconPath);
                rebrandRow.set("BRAND_TEXT", defaultBrandText);
                rebrandRow.set(columnName, columnValue);
                rebrandRow.set("IS_REBRANDED", true);
                // updateRebrandColumn always passes a criteria, so the customer id normally comes
                // from criteria.getValue(). The current customer id is used only for a null
                // criteria.
                rebrandRow.set("CUSTOMER_ID", criteria==null?CustomerInfoUtil.getInstance().getCustomerId():criteria.getValue());
                // MODIFIEDTIME is stored in seconds, matching resetRebrandAgent.
                rebrandRow.set("MODIFIEDTIME", System.currentTimeMillis()/1000);
                rebrandDO.addRow(rebrandRow);

            } else {
                Row rebrandRow = rebrandDO.getFirstRow("DCRebrand");
                rebrandRow.set(columnName, columnValue);
                rebrandRow.set("IS_REBRANDED", true);
                // On an existing row, MODIFIEDTIME is refreshed only for icon changes, so brand
                // text or tray flag edits leave it unchanged.
                if(columnName.equalsIgnoreCase("ICON_PATH")){
                    rebrandRow.set("MODIFIEDTIME", System.currentTimeMillis()/1000);
                }
                rebrandDO.updateRow(rebrandRow);
            }
            // A single persistence update writes either the added row or the modified row.
            SyMUtil.getPersistence().update(rebrandDO);
            result = true;
            logger.log(Level.FINER, "Parameter updated in DB:- param name: "+columnName+"  param value: "+columnValue);
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in updating the Rebrand icon for agent", ex);
            throw ex;
        }
        return result;
    }

    /**
     * Builds a select of all DCRebrand columns. In MSP mode it also selects CustomerInfo columns
     * through an inner join on CUSTOMER_ID. A null criteria returns every row.
     */
    public DataObject getRebrandDataObject(boolean isMSP, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCRebrand"));
        selectQuery.addSelectColumn(new Column("DCRebrand", "*"));
        if (isMSP) {
            selectQuery.addSelectColumn(new Column("CustomerInfo", "*"));
            selectQuery.addJoin(new Join("DCRebrand", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        }
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }
        DataObject db = DataAccess.get(selectQuery);
        return db;
    }

    /**
     * Each DCRebrand row becomes a map of its non-null columns. ICON_PATH is rewritten to a URL,
     * IS_FOR_TRAY_ICON is renamed, and CUSTOMER_NAME is added when CustomerInfo was joined. No
     * rows give an empty list, and a DataAccessException gives null.
     */
    public List getTableAsListOfMaps(DataObject rebrandDataObject) {
        try {
            Iterator rowIterator = rebrandDataObject.getRows("DCRebrand");
            List recordList = new ArrayList();
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // The id is read before the column loop so the endpoint URL uses this row's own
                // customer. For example, id 12 gives
                // "emsapi/rebrand/12/rebrandImage?imageType=agent".
                Object customerID = row.get("CUSTOMER_ID");
                HashMap rowMap = new HashMap();
                List columnList = row.getColumns();
                for (int j = 0; j < columnList.size(); j++) {
                    String columnName = (String) columnList.get(j);
                    Object obj = row.get(columnName);
                    // Null columns are left out, so consumers must treat a missing key as a null
                    // value.
                    if (row.get(columnName) != null) {
                        if (columnName.equalsIgnoreCase("ICON_PATH")) {
                            if(!CustomerInfoUtil.isSAS()){
                                obj = "emsapi/rebrand/" + customerID + "/rebrandImage?imageType=agent";
                            }
                            else{
                                HashMap hm = new HashMap();
                                hm.put("path", obj);
                                hm.put("IS_SERVER", true);
                                hm.put("IS_AUTHTOKEN", false);
                                obj = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm);
                            }
                        }
                        if (columnName != null && columnName.equalsIgnoreCase("IS_FOR_TRAY_ICON")) {
                            // The renamed key matches the "alsoRebrandTrayIcon" key produced by
                            // the non-MSP branch of setAgentAttributes.
                            columnName = "alsoRebrandTrayIcon";
                        }
                        rowMap.put(columnName, obj);
                    }
                }
                if (rebrandDataObject.containsTable("CustomerInfo")) {
                    // getRow with the DCRebrand row as reference fetches the CustomerInfo row
                    // joined to it.
                    rowMap.put("CUSTOMER_NAME", rebrandDataObject.getRow("CustomerInfo", row).get("CUSTOMER_NAME"));
                }
                recordList.add(rowMap);
            }
            return recordList;
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in getting the table as list of maps", ex);
        }
        return null;
    }

    public boolean updateCopyrights(String text){
        if (text == null || text.equals("")) { //No I18N
            return false;
        }
        String existingText = SyMUtil.getSyMParameter("COPYRIGHT_TEXT");
        if (existingText != null && existingText.equals(text)) {
            return false;
        }
        SyMUtil.updateSyMParameter("COPYRIGHT_TEXT", text);
        logger.log(Level.INFO, "Text updated "+ text);
        return true;
    }

    /**
     * Resets the global console branding: it clears the parameters, sets the default-logo flag in
     * SAS mode, clears the MSP communication details, and deletes rebranded-logo.gif from every
     * theme folder. The DCRebrand agent rows are left as they are.
     */
    public void resetRebrand() throws Exception {
        int index = RebrandConstants.THEMES.length;
        SyMUtil.updateSyMParameter("IS_REBRANDED", "false");
        SyMUtil.deleteSyMParameter("HOME_URL");
        SyMUtil.deleteSyMParameter("COPYRIGHT_TEXT");
        if(CustomerInfoUtil.isSAS()){
            SyMUtil.updateSyMParameter("IS_DEFAULT_LOGO", "true");
            // The flag is also written to the cache so it matches the stored parameter.
            ApiFactoryProvider.getCacheAccessAPI().putCache("IS_DEFAULT_LOGO", "true", 2);
        }
        if(CustomerInfoUtil.getInstance().isMSP()){
            setRebrandCommDetails(new HashMap<String, String>());
        }
        // The loop counts down from THEMES.length to 1 and indexes with index-1, so every theme
        // from last to first is visited once.
        while(index > 0)
        {
            String file = DCMetaDataUtil.getInstance().getClientDataParentDir();
            file = file + File.separator + "images" + File.separator + RebrandConstants.THEMES[index-1] + File.separator + "rebranded-logo.gif";
            ApiFactoryProvider.getFileAccessAPI().deleteFile(file);
            --index;
        }
    }

    public void resetRebrandAgent(Map rebrandDetails) throws Exception {
        String path = (String)rebrandDetails.get("path");
        // "path" is joined with no separator, so it must end with one. For example, "/opt/app/"
        // with customer 3 gives "/opt/app/client-data/3/images/rebranded-agent-logo.gif".
        String destinationPath = path + "client-data" + File.separator + rebrandDetails.get("customerID") + File.separator + "images" + File.separator + "rebranded-agent-logo.gif";
        ApiFactoryProvider.getFileAccessAPI().deleteFile(destinationPath);
        String srcPath = path + "images" + File.separator + "rebrand_agent_uems.png";
        // The bundled default PNG is copied to the customer's logo path under the .gif name used
        // for uploads.
        ApiFactoryProvider.getFileAccessAPI().writeFile(destinationPath, Files.newInputStream(Paths.get(srcPath)));
        // This is an update only: a customer with no DCRebrand row gets no new row, although the
        // logo file is still replaced.
        UpdateQuery updateQuery = new UpdateQueryImpl("DCRebrand");
        Criteria criteria = new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), rebrandDetails.get("customerID"), QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("ICON_PATH", defaultAgentIconPath);
        updateQuery.setUpdateColumn("BRAND_TEXT", defaultBrandText);
        // MODIFIEDTIME is written in seconds here.
        updateQuery.setUpdateColumn("MODIFIEDTIME", System.currentTimeMillis()/1000);
        updateQuery.setUpdateColumn("IS_FOR_TRAY_ICON", "false");
        SyMUtil.getPersistence().update(updateQuery);
        // The skip-customer-filter flag is set before generating the XMLs for the given customer
        // id.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        new AgentSettingsUtil().generateAgentSettingsXMLs((Long)rebrandDetails.get("customerID"));
    }
    
    /**
     * Applies up to three changes in order: the logo, then the brand text, then the tray-icon
     * flag. It logs one event if any update reports success. A DCAPIException, including the 412
     * from image validation, is rethrown as is; any other failure becomes a 500.
     */
    public boolean saveAgentRebranding(Map rebrandDetails) throws DCAPIException {
        boolean agentLogoRebranded = false;
        boolean agentCompanyRebranded = false;
        Long customerId = (Long) rebrandDetails.get("customerID");
        try {
            UploadedFileItem agentLogo = (UploadedFileItem) rebrandDetails.get("agentLogo");
            String brandText = (String) rebrandDetails.get("brandText");

            // updating Agent Logo
            if (agentLogo != null && !agentLogo.getFileName().equals("")) {
                agentLogoRebranded = validateAndUploadAgentImage(agentLogo, customerId, rebrandDetails);
                // A save failure, which returns false without a "Failed" status, is turned into a
                // 412 error here.
                if(!agentLogoRebranded){
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.rebranding.apply_failed");
                }
            }
            // updating company name
            if (brandText != null) {
                if (brandText.isEmpty()) {
                    // An empty brand text resets the value to the product default instead of
                    // storing an empty string.
                    agentCompanyRebranded = updateRebrandColumn("BRAND_TEXT", defaultBrandText, customerId);
                } else {
                    String existingText = getRebrandColumn("BRAND_TEXT", customerId);
                    // A write happens only when the stored text is empty, which includes having no
                    // row, or differs from the request. A stored "Acme" with a requested "Acme"
                    // writes nothing and leaves agentCompanyRebranded false.
                    if (existingText.isEmpty() || (existingText != null && !existingText.equals(brandText))) {
                        agentCompanyRebranded = updateRebrandColumn("BRAND_TEXT", brandText, customerId);
                    }
                }
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                // The XMLs are regenerated whenever brandText is supplied, even when no write
                // happened.
                new AgentSettingsUtil().generateAgentSettingsXMLs(customerId);
            }
            String alsoRebrandTrayIcon = (String) rebrandDetails.get("alsoRebrandTrayIcon");
            if (alsoRebrandTrayIcon != null) {
                    // This result replaces agentLogoRebranded, so when a tray flag is supplied the
                    // logo outcome no longer affects the event or the return value. The flag is
                    // expected as a String.
                    agentLogoRebranded = updateRebrandColumn("IS_FOR_TRAY_ICON", alsoRebrandTrayIcon, customerId);
                    new AgentSettingsUtil().generateAgentSettingsXMLs(customerId);
            }
            if (agentCompanyRebranded || agentLogoRebranded) {
                // The customer name and id for the event come from the fully qualified framework
                // CustomerInfoUtil, a different class from the imported admin CustomerInfoUtil.
                DCEventLogUtil.getInstance().addEvent(121, (String) rebrandDetails.get("loginName"), null, "dc.admin.rebranding.msp.agent", com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerName(customerId), false, com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId());
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updating agent msp ", ex);
            if(ex instanceof DCAPIException){
                throw (DCAPIException)ex;
            }
            else{
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.rebranding.apply_failed");
            }
        }
        return agentCompanyRebranded || agentLogoRebranded;
    }
    
    /*
     * Returns the web console logo path and the home URL.
     */
    public static Map rebrandMetaDetails () {
        // Exceptions are only logged, so a partly filled map can be returned. For example, dcLogo
        // may be present without homeURL. An empty or missing HOME_URL falls back to the product
        // URL.
        Map rebrandData = new HashMap();
        try {
            rebrandData.put("dcLogo", CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole());
            String homeURL = SyMUtil.getSyMParameter("HOME_URL");
            rebrandData.put("homeURL",(homeURL != null && !homeURL.isEmpty()) ? homeURL : ProductUrlLoader.getInstance().getValue("prodUrl"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Rebranding Details Not Found in SyMUtil", ex);
        }
        return rebrandData;
    }
}
