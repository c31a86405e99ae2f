/*
 * Builds the usage-tracking properties for the ConnectWise integration as five JSON strings, one
 * per section: general, customers, assets, tickets and other. getTrackerProperties calls one
 * private builder per section. Each builder fills its own JSONObject from integration settings,
 * stored tracking counters, the ConnectWise service and data-access objects. Each builder also
 * catches its own exceptions, so one failing section still leaves the others filled. A value of -1
 * marks a number that could not be read, such as the enablement time or the total customer count.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.connectwise.CWManageDAO;
import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEDCTrackerCWImpl implements MEDCTracker
{
    private static Logger logger = Logger.getLogger("METrackLog");
    /**
     * Kept across calls: each call to getTrackerProperties overwrites the same five keys in this
     * object and returns the object itself rather than a copy.
     */
    Properties cwProperties = new Properties();
    
    @Override
    public Properties getTrackerProperties() {
        
        cwProperties.setProperty("cw_general_properties", getCWGeneralPropsJSON().toString());
        cwProperties.setProperty("cw_customer_properties", getCWCustomerPropsJSON().toString());
        cwProperties.setProperty("cw_asset_properties", getCWAssetPropsJSON().toString());
        cwProperties.setProperty("cw_ticket_properties", getCWTicketPropsJSON().toString());
        cwProperties.setProperty("cw_other_properties", getCWOtherPropsJSON().toString());
        
        return cwProperties;
    }
    
    /**
     * Reads the CW_MANAGE_ENABLED, CW_ASSET_DATA and CW_HTR_REQUESTS flags through
     * getIntegrationParams, then the asset delete and license settings through
     * getIntegrationParamsValue, then the enablement time from the database. If any read throws,
     * the keys added before it stay and the rest are missing.
     */
    private JSONObject getCWGeneralPropsJSON(){
        JSONObject cwGeneralPropsJSON = new JSONObject();
        try{
            cwGeneralPropsJSON.put("CW_IntegrationEnabled", SolutionUtil.getInstance().getIntegrationParams("CW_MANAGE_ENABLED"));
            cwGeneralPropsJSON.put("CW_InvEnabled", SolutionUtil.getInstance().getIntegrationParams("CW_ASSET_DATA"));
            cwGeneralPropsJSON.put("CW_HtrEnabled", SolutionUtil.getInstance().getIntegrationParams("CW_HTR_REQUESTS"));
            
            cwGeneralPropsJSON.put("CW_AssetDeleteAction", SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_OPTION"));
            cwGeneralPropsJSON.put("CW_AssetDeleteStatusID", SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_ID"));
            cwGeneralPropsJSON.put("CW_AssetDeleteStatusName", SolutionUtil.getInstance().getIntegrationParamsValue("CW_ASSET_DELETE_STATUS_NAME"));
            
            cwGeneralPropsJSON.put("CW_ECLicenseStatusOnEnable", SolutionUtil.getInstance().getIntegrationParamsValue("CW_EC_LICENSE_STATUS_AT_ENABLE"));
            
            // Runs last and handles its own exceptions, so CW_EnabledTime is added whenever the
            // earlier reads succeed.
            addPropertiesFromDB(cwGeneralPropsJSON);
            
        }catch (Exception ex){
           logger.log(Level.SEVERE, "Exception in constructing CWGeneralPropsJSON", ex);
        }
        return cwGeneralPropsJSON;
    }
    
    /**
     * Looks up the enabled settings row whose APPNAME is connectwiseManage and stores its
     * CREATED_TIME as CW_EnabledTime. If no such row exists or the query throws, -1 is stored
     * instead. When several rows match, only the first one is read.
     */
    private void addPropertiesFromDB(JSONObject propsJSON) {
        Long enabledTime = -1L;
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApplnServerSettings"));
            query.addSelectColumn(new Column("ApplnServerSettings", "APPLNSERVERSETTINGS_ID"));
            query.addSelectColumn(new Column("ApplnServerSettings", "APPNAME"));
            query.addSelectColumn(new Column("ApplnServerSettings", "IS_ENABLED"));
            query.addSelectColumn(new Column("ApplnServerSettings", "CREATED_TIME"));

            final Criteria appnameCriteria = new Criteria(new Column("ApplnServerSettings", "APPNAME"), "connectwiseManage", 0, false);
            Criteria enabledCriteria = new Criteria(new Column("ApplnServerSettings", "IS_ENABLED"), Boolean.TRUE, 0);
            query.setCriteria(appnameCriteria.and(enabledCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ApplnServerSettings");
                enabledTime = row.getLong("CREATED_TIME");
            }
        }catch (Exception ex){
           logger.log(Level.SEVERE, "Exception in getting CW Properties from DB", ex);
        }
        // Placed outside the try so the key is written even after a failure, with -1 as the
        // fallback.
        propsJSON.put("CW_EnabledTime", enabledTime);
    }
    
    /**
     * Counts the customers known to ConnectWise and the customers mapped to it, plus three stored
     * counters on how customers were mapped or dissociated.
     */
    private JSONObject getCWCustomerPropsJSON(){
        JSONObject cwAssetPropsJSON = new JSONObject();
        try{
            // The integration id is resolved by name first; if this lookup throws, none of the
            // customer keys are added, because it comes before every put.
            Long cwIntegId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
            cwAssetPropsJSON.put("CW_TotalCustomers", getTotalCWCustomersCount());
            cwAssetPropsJSON.put("CW_TotalMappedCustomers", IntegrationDBUtil.getIntegratedProductCustomerIDs(cwIntegId).size());
            cwAssetPropsJSON.put("CW_cxMappedByIdentifierCount", IntegrationMETrackUtil.getParam("CW_cxMappedByIdentifierCount"));
            cwAssetPropsJSON.put("CW_cxMappedFromSuggestionCount", IntegrationMETrackUtil.getParam("CW_cxMappedFromSuggestionCount"));
            cwAssetPropsJSON.put("CW_DissociatedCxCount", IntegrationMETrackUtil.getParam("CW_DissociatedCxCount"));
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in constructing CWCustomerPropsJSON", ex);
        }
        return cwAssetPropsJSON;
    }
    
    /**
     * Returns the length of the customer array from the ConnectWise service, or -1 if the call
     * throws, so a failure can be told apart from a real count of zero.
     */
    private int getTotalCWCustomersCount(){
        int totalCount = -1;
        try{
            totalCount = CWManageCoreService.getInstance().getAllCustomers().length();
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in getting total CW customers count", ex);
        }
        return totalCount;
    }
    
    /**
     * Collects the asset creation, mapping and update counters, whether custom match conditions
     * are set, and the error-tracking entries from CWManageDAO.
     */
    private JSONObject getCWAssetPropsJSON(){
        JSONObject cwAssetPropsJSON = new JSONObject();
        try{
            cwAssetPropsJSON.put("CW_AssetsCreatedInCW", IntegrationMETrackUtil.getParam("CW_AssetsCreatedInCW"));
            cwAssetPropsJSON.put("CW_TotalAssetsMapped", IntegrationMETrackUtil.getParam("CW_TotalAssetsMapped"));
            cwAssetPropsJSON.put("CW_AssetsMappedByServiceTag", IntegrationMETrackUtil.getParam("CW_AssetsMappedByServiceTag"));
            cwAssetPropsJSON.put("CW_AssetsMappedByName", IntegrationMETrackUtil.getParam("CW_AssetsMappedByName"));
            cwAssetPropsJSON.put("CW_AssetsMappedByCustomCondition", IntegrationMETrackUtil.getParam("CW_AssetsMappedByCustomCondition"));
            String customConditionsStr = SolutionUtil.getInstance().getIntegrationParamsValue("CW_CUSTOM_ASSET_MATCH_CONDITIONS");
            // True only for a non-null, non-empty setting; a missing value and a blank value both
            // give false.
            boolean isCustomCondition = customConditionsStr != null && !customConditionsStr.isEmpty();
            cwAssetPropsJSON.put("CW_CustomConditionEnabled", isCustomCondition);
            cwAssetPropsJSON.put("CW_UpdateAssetCount", IntegrationMETrackUtil.getParam("CW_UpdateAssetCount"));
            cwAssetPropsJSON.put("CW_UpdateAssetStatusCount", IntegrationMETrackUtil.getParam("CW_UpdateAssetStatusCount"));
            
            Map<String, String> cwErrorTrackingParams = CWManageDAO.getInstance().getCWErrorTrackingParams(true);
            // Each entry is copied under its own key, so an entry whose key equals a counter name
            // above replaces that counter.
            for (Map.Entry<String, String> trackingParam : cwErrorTrackingParams.entrySet()) {
                cwAssetPropsJSON.put(trackingParam.getKey(), trackingParam.getValue());
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in constructing CWAssetPropsJSON", ex);
        }
        return cwAssetPropsJSON;
    }
    
    /**
     * Gathers the request counters and the request error-tracking entries in the same way as the
     * asset section.
     */
    private JSONObject getCWTicketPropsJSON(){
        JSONObject cwAssetPropsJSON = new JSONObject();
        try{
            cwAssetPropsJSON.put("CW_HtrCount", IntegrationMETrackUtil.getParam("CW_HtrCount"));
            cwAssetPropsJSON.put("CW_HtrWithoutMappingCount", IntegrationMETrackUtil.getParam("CW_HtrWithoutMappingCount"));
            cwAssetPropsJSON.put("CW_HtrScreenshotCount", IntegrationMETrackUtil.getParam("CW_HtrScreenshotCount"));
            cwAssetPropsJSON.put("CW_HtrVideoCount", IntegrationMETrackUtil.getParam("CW_HtrVideoCount"));
            
            Map<String, String> cwHtrErrorTrackingParams = CWManageDAO.getInstance().getCWHtrErrorTrackingParams();
            for (Map.Entry<String, String> trackingParam : cwHtrErrorTrackingParams.entrySet()) {
                cwAssetPropsJSON.put(trackingParam.getKey(), trackingParam.getValue());
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in constructing CWTicketPropsJSON", ex);
        }
        return cwAssetPropsJSON;
    }
    
    /**
     * Returns a new empty object, so cw_other_properties is always the string {}.
     */
    private JSONObject getCWOtherPropsJSON(){
        JSONObject cwAssetPropsJSON = new JSONObject();
        return cwAssetPropsJSON;
    }
}
