/*
 * Stores Chrome policy configurations for profile payloads as JSON files on disk, and keeps their
 * relative paths and template id in the ChromeConfigurationPolicy row of each config data item.
 * Saving turns each configuration into a {policySchema, value, updateMask} entry and writes the
 * install list to chromeprofile.json, then the remove list to remove_chrome_profile.json, and only
 * then updates the row. Reading loads the stored install file back into ChromeProfileConfigModel
 * objects and pairs them with the customer's template JSON. Other methods list a customer's
 * templates with a saved flag per profile, check template ids, delete stored files, build a
 * request-context JSON and map profile plus template to a config data item. Most failures reach
 * callers as APIHTTPException codes.
 */
package com.me.mdm.chrome.agent.profilemgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.profilemgmt.model.ChromeProfileBaseModel;
import com.me.mdm.chrome.agent.profilemgmt.model.ChromeProfileConfigModel;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChromeProfileConfigDataHandler {
    /**
     * Instance-wide model; only getChromeProfileConfiguration uses it, writing the template id and
     * then reading it back. Methods that take a model parameter shadow this field.
     */
    ChromeProfileBaseModel model = new ChromeProfileBaseModel();
    protected static Logger logger = Logger.getLogger("MDMChromeAgentLogger");

    /**
     * Writes the install file, then the remove file, then points the policy row at both and stores
     * the template id. Each configuration value must be a JSON object string, or parsing fails and
     * the whole call fails. Any exception, including a rejected path, is logged and rethrown as
     * APIHTTPException COM0004. The response carries only the config data item id.
     */
    public JSONObject updateInstallorRemoveProfileConfiguration(ChromeProfileBaseModel model, Long configDataItem) {
        try {
            List<ChromeProfileConfigModel> chromeProfileBaseModels = model.getChromeConfigurations();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < chromeProfileBaseModels.size(); i++) {
                ChromeProfileConfigModel chromeProfileJSONBean = chromeProfileBaseModels.get(i);
                JSONObject object = new JSONObject();
                // The value is parsed twice: once here to nest it as an object in the entry, and
                // once in getUpdateMask to collect its top-level keys.
                JSONObject jsonObject = new JSONObject(chromeProfileJSONBean.getValue());
                String updateMask = getUpdateMask(chromeProfileJSONBean.getValue());
                object.put("policySchema", chromeProfileJSONBean.getPolicySchema());
                object.put("value", jsonObject);
                object.put("updateMask", updateMask);
                jsonArray.put(object);
            }
            Long customer_id=model.getCustomerId();
            // Both paths name the same file. The one built with false is stored in the row and
            // later resolved against the customer data parent path when read. The one built with
            // true is where the bytes are written.
            String filePath = new ProfileUtil().getCustomProfileFullPath(customer_id, "chromeprofileconfiguration", configDataItem, false) + File.separator + "chromeprofile.json";
            String fullFilePath = new ProfileUtil().getCustomProfileFullPath(customer_id, "chromeprofileconfiguration", configDataItem, true) + File.separator + "chromeprofile.json";
            // The path check must pass before any write. If it fails, the MDMSecurityException is
            // caught below and becomes COM0004.
            if (!FileFacade.getInstance().testForPathTraversal(fullFilePath)) {
                logger.log(Level.WARNING, "Attack Attempt, input file name was {0}", fullFilePath);
                throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
            }
            // getBytes uses the platform default charset, and the reader decodes with new String,
            // which uses the same default.
            ApiFactoryProvider.getFileAccessAPI().writeFile(fullFilePath, jsonArray.toString().getBytes());
            // The remove file is written before the row update. If it fails, chromeprofile.json is
            // already on disk but the row keeps its old paths.
            String disassociate_filepath=updateRemoveConfiguration(model,configDataItem,customer_id);
            UpdateQuery uq = new UpdateQueryImpl("ChromeConfigurationPolicy");
            // The update applies to every row with this CONFIG_DATA_ITEM_ID. If no row exists,
            // nothing changes and the written files are not referenced from the database.
            uq.setCriteria(new Criteria(Column.getColumn("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"), configDataItem, QueryConstants.EQUAL));
            uq.setUpdateColumn("POLICY_DATA_FILE", filePath);
            uq.setUpdateColumn("DISASSOCIATE_DATA_FILE",disassociate_filepath);
            uq.setUpdateColumn("TEMPLATE_ID",model.getTemplateId());
            MDMUtil.getPersistenceLite().update(uq);
            JSONObject respJSON = new JSONObject();
            respJSON.put("payloaditem_id", configDataItem);
            logger.log(Level.INFO, "Install and remove profile files created successfully for chrome profile");
            return respJSON;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error during file creation. {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Builds the remove list in the same entry format as the install list and writes it beside
     * chromeprofile.json. Returns the relative path that the caller stores as
     * DISASSOCIATE_DATA_FILE. An empty remove list writes "[]". Every exception becomes COM0004
     * without being logged here.
     */
    private String updateRemoveConfiguration(ChromeProfileBaseModel model, Long configDataItem,Long customer_id) {
        try {
            JSONArray jsonArray = new JSONArray();
            List<ChromeProfileConfigModel> chromeProfileRemoveModelList=model.getRemoveChromeConfiguration();
           for(int i=0;i<chromeProfileRemoveModelList.size();i++){
                ChromeProfileConfigModel chromeProfileRemoveModel=chromeProfileRemoveModelList.get(i);
                JSONObject jsonObject=new JSONObject();
                String updateMask = getUpdateMask(chromeProfileRemoveModel.getValue());
                JSONObject value = new JSONObject(chromeProfileRemoveModel.getValue());
                jsonObject.put("policySchema", chromeProfileRemoveModel.getPolicySchema());
                jsonObject.put("value", value);
                jsonObject.put("updateMask", updateMask);
                jsonArray.put(jsonObject);
            }
           String filePath = new ProfileUtil().getCustomProfileFullPath(customer_id, "chromeprofileconfiguration", configDataItem, false) + File.separator + "remove_chrome_profile.json";
           String fullFilePath = new ProfileUtil().getCustomProfileFullPath(customer_id, "chromeprofileconfiguration", configDataItem, true) + File.separator + "remove_chrome_profile.json";

           // Same check as the install file; the resulting exception is swallowed into COM0004 by
           // this method's catch.
           if (!FileFacade.getInstance().testForPathTraversal(fullFilePath)) {
                logger.log(Level.WARNING, "Attack Attempt, input file name was {0}", fullFilePath);
                throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
            }
            ApiFactoryProvider.getFileAccessAPI().writeFile(fullFilePath, jsonArray.toString().getBytes());
            return filePath;
        } catch (Exception e) {
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Returns the text of the stored install file. The row's relative POLICY_DATA_FILE is prefixed
     * with the customer data parent path before the path check and the read. With no row, it logs
     * and throws COM0008.
     */
    private String getChromeConfigTemplateFromConfigDataItemID(Long configDataItemID) throws Exception {
            DataObject dataObject = getChromeConfigTemplateExtnFromConfigDataItemIdDO(configDataItemID);
            if (!dataObject.isEmpty()) {
                // getRow returns the first policy row if several share the id.
                Row row = dataObject.getRow("ChromeConfigurationPolicy");
                String filepath = (String) row.get("POLICY_DATA_FILE");
                filepath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filepath;
                if (!FileFacade.getInstance().testForPathTraversal(filepath)) {
                    logger.log(Level.WARNING, "Attack Attempt, input file name was {0}", filepath);
                    throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
                }
                return new String(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(filepath));
            }
            logger.log(Level.SEVERE, "ChromeConfigTemplate is not defined for the Config Data Item ID {0}", configDataItemID);
            throw new APIHTTPException("COM0008", new Object[]{"ChromeConfigTemplate is not defined for the Config Data Item ID " + configDataItemID});
        }

    /**
     * Shared lookup for the policy row of one config data item, used for reading the file, reading
     * the template id and deleting the files. The result may be empty.
     */
    private DataObject getChromeConfigTemplateExtnFromConfigDataItemIdDO(Long configDataItemID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChromeConfigurationPolicy"));
        selectQuery.setCriteria(new Criteria(new Column("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"));
        selectQuery.addSelectColumn(new Column("ChromeConfigurationPolicy", "TEMPLATE_ID"));
        selectQuery.addSelectColumn(new Column("ChromeConfigurationPolicy", "POLICY_DATA_FILE"));
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        return dataObject;
    }

    /**
     * Joins the top-level keys of the value object with commas, in the order keySet returns them.
     * For example, {"a":1,"b":{"c":2}} gives "a,b" or "b,a", and only top-level keys appear. An
     * empty object gives "".
     */
    private String getUpdateMask(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        Set<String> keys = jsonObject.keySet();
        String updateMask = String.join(",", keys);
        return updateMask;
    }
     /**
      * Rebuilds the saved configuration for display. The stored file must parse as a JSON array of
      * entries. Missing fields become empty strings through optString. The template id comes from
      * a second lookup of the same policy row. If the customer has no such template, the template
      * list is null and org.json leaves chrome_template out of the result.
      */
     public JSONObject getChromeProfileConfiguration(Long configDataItemID, Long customerId) throws Exception{
         JSONObject configurationJSON=new JSONObject();
         String file_contents = getChromeConfigTemplateFromConfigDataItemID(configDataItemID);
         JSONArray json = new JSONArray(file_contents);
         List<ChromeProfileConfigModel> config=new ArrayList<>();
         for(int i=0;i<json.length();i++){
           ChromeProfileConfigModel model=new ChromeProfileConfigModel();
           JSONObject jsonObject=json.getJSONObject(i);
           model.setPolicySchema(jsonObject.optString("policySchema"));
           // optString on a nested object returns its JSON text, so the value goes back into the
           // model as a string that updateInstallorRemoveProfileConfiguration can parse again.
           model.setValue(jsonObject.optString("value"));
           model.setUpdateMask(jsonObject.optString("updateMask"));
           config.add(model);
         }
         configurationJSON.put("chrome_configuration", config);
         // The template id is written into this handler's own model; the template lookup uses the
         // caller's customer id.
         this.model.setTemplateId(getTemplateIDfromConfigDataItemID(configDataItemID));
         List<Object> templateFileContent=getChromeProfileTemplateJSONArr(this.model.getTemplateId(),customerId);
         configurationJSON.put("chrome_template", templateFileContent);
         return configurationJSON;
     }
     /**
      * Reads TEMPLATE_ID from the first matching policy row. It can return null if that column is
      * null. With no row, it throws COM0008.
      */
     public Long getTemplateIDfromConfigDataItemID(Long configDataItemID) throws Exception{
        DataObject dataObject = getChromeConfigTemplateExtnFromConfigDataItemIdDO(configDataItemID);
        if (!dataObject.isEmpty()){
            Long templateID = (Long) dataObject.getFirstValue("ChromeConfigurationPolicy", "TEMPLATE_ID");
            return templateID;
        }
        throw new APIHTTPException("COM0008", new Object[]{"Error while retriving the templateID "});
     }
    /**
     * Lists every template mapped to the customer for the given scope, sorted by name ascending.
     * saved_status is true when the profile's latest collection has a policy row for that template
     * with a config data item id. saved_status is left out of every entry when the profile has no
     * such rows at all. Only DataAccessException is converted here; getConfigDataItemIds throws
     * its own APIHTTPException.
     */
    public JSONArray getChromeProfilePayloads(Long profileID,Integer profileScope,Long customerId)
    {
        JSONArray JSONArray1 = new JSONArray();
        try {

            // Fetched once before the loop, then searched in memory for each template instead of
            // querying per template.
            DataObject configDataItemIdDO = getConfigDataItemIds(profileID, profileScope);

            SelectQuery sq = new SelectQueryImpl(new Table("ChromeProfileTemplate"));
            sq.addJoin(new Join("ChromeProfileTemplate", "TemplatesToCustomerMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));

            sq.setCriteria(new Criteria(new Column("TemplatesToCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).
                    and(new Criteria(new Column("ChromeProfileTemplate", "PROFILE_SCOPE"), profileScope, QueryConstants.EQUAL)));

            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_ID"));
            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_NAME"));

            sq.addSortColumn(new SortColumn(new Column("ChromeProfileTemplate", "TEMPLATE_NAME"), true));
            DataObject dataObject = MDMUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("ChromeProfileTemplate");
                while (rows.hasNext()) {
                    JSONObject jsonObject = new JSONObject();
                    Row row = (Row) rows.next();
                    Long templateId = (Long) row.get("TEMPLATE_ID");
                    String templateName = (String) row.get("TEMPLATE_NAME");
                    // Only the spaces inside the trimmed name are replaced; for example, " Wi Fi
                    // Config " gives template_name "Wi Fi Config" and icon_name "Wi_Fi_Config".
                    // Tabs and other whitespace stay.
                    String iconName = templateName.trim().replaceAll(" ", "_");

                    jsonObject.put("TEMPLATE_ID", templateId);
                    jsonObject.put("template_name", templateName.trim());
                    jsonObject.put("icon_name", iconName);
                    JSONArray1.put(jsonObject);
                    // The entry is already in the array, so setting the flag after put still shows
                    // up in the result.
                    if (configDataItemIdDO != null && !configDataItemIdDO.isEmpty()) {
                        // Filters the prefetched rows by template id; getRow returns null when no
                        // row matches, and that counts as not saved.
                        Row cDataRow = configDataItemIdDO.getRow("ChromeConfigurationPolicy", new Criteria(new Column("ChromeConfigurationPolicy", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                        if (cDataRow == null || cDataRow.get("CONFIG_DATA_ITEM_ID") == null) {

                            jsonObject.put("saved_status", false);

                        } else {
                            jsonObject.put("saved_status", true);
                        }
                    }
                }
            }
        } catch (DataAccessException e) {

            logger.log(Level.SEVERE, "Error in getChromeProfilePayloads method");
            throw new APIHTTPException("COM0004", e);
        }

        return JSONArray1;
    }

    /**
     * Returns normally only if the template id exists for this scope and is mapped to this
     * customer. An unknown id and a DataAccessException both produce the same COM0008 message.
     */
    public void validateTemplateId(Integer profileScope, Long templateId, Long customerId)
    {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ChromeProfileTemplate"));
            sq.addJoin(new Join("ChromeProfileTemplate", "TemplatesToCustomerMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("ChromeProfileTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL).
                    and(new Criteria(new Column("ChromeProfileTemplate", "PROFILE_SCOPE"), profileScope, QueryConstants.EQUAL)).
                    and(new Criteria(new Column("TemplatesToCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));

            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_ID"));
            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_NAME"));
            DataObject dataObject = MDMUtil.getPersistence().get(sq);
            if (dataObject.isEmpty()) {
                logger.log(Level.INFO, "Unknown template id for the profile scope");
                throw new APIHTTPException("COM0008", new Object[]{"Unkown template id" + templateId + "for profile_scope" + profileScope});
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Unknown template id for the profile scope");
            throw new APIHTTPException("COM0008", new Object[]{"Unkown template id" + templateId + "for profile_scope" + profileScope});
        }
    }

    /**
     * Because of the inner join with the customer mapping, a template that exists but is not
     * mapped to this customer gives an empty result. Any exception becomes COM0004.
     */
    protected DataObject getChromeProfileTemplateDO(Long templateId, Long customerId) {
        try {

            SelectQuery sq = new SelectQueryImpl(new Table("ChromeProfileTemplate"));
            sq.addJoin(new Join("ChromeProfileTemplate", "TemplatesToCustomerMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("ChromeProfileTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL).
                    and(new Criteria(new Column("TemplatesToCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_ID"));
            sq.addSelectColumn(new Column("ChromeProfileTemplate", "TEMPLATE_FILE_PATH"));
            DataObject dataObject = MDMUtil.getPersistence().get(sq);
            return dataObject;
        } catch (Exception e) {
            throw new APIHTTPException("COM0004", e);
        }
    }

    /**
     * Reads the template file for a customer's template and converts it into a Java list. Returns
     * null when the template is not found for the customer. TEMPLATE_FILE_PATH is used as stored,
     * with no parent path prefixed. A rejected path, unreadable file or invalid JSON all become
     * COM0004.
     */
    protected List<Object> getChromeProfileTemplateJSONArr(Long templateId, Long customerId) {

        try {
            List jsonArr = null;
            DataObject dataObject = getChromeProfileTemplateDO(templateId, customerId);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            String filepath = (String) dataObject.getFirstValue("ChromeProfileTemplate", "TEMPLATE_FILE_PATH");
            if (!FileFacade.getInstance().testForPathTraversal(filepath)) {
                logger.log(Level.WARNING, "Attack Attempt, input file name was {0}", filepath);
                throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
            }
            JSONArray jsonArray = new JSONArray(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(filepath));
            jsonArr = JSONUtil.convertJSONArrayToList(jsonArray);
            return jsonArr;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting payload json data from file for chromeProfileCategory", e);
            throw new APIHTTPException("COM0004", e);
        }

    }
    /**
     * Removes the directory that holds the stored files. The row's POLICY_DATA_FILE is resolved
     * against the server home here. Stripping the separator and "chromeprofile.json" turns
     * "x/y/chromeprofile.json" into "x/y", so the whole directory, including
     * remove_chrome_profile.json, is deleted. A missing file or any exception is only logged, so
     * callers never see a failure.
     */
    public void deleteChromeProfileJSON(Long configdataitemID)
    {
        try{
          DataObject dataObject = getChromeConfigTemplateExtnFromConfigDataItemIdDO(configdataitemID);
          if(!dataObject.isEmpty())
            {
                Row row = dataObject.getRow("ChromeConfigurationPolicy");
                String policyDataFilePath = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+ File.separator + ((String)row.get("POLICY_DATA_FILE"));
                if(ApiFactoryProvider.getFileAccessAPI().isFileExists(policyDataFilePath))
                {
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(policyDataFilePath.replace(File.separator + "chromeprofile.json", ""));
                }
                else
                {
                    logger.log(Level.SEVERE, "Error in deleting the file,file doesn't exist");
                }
            }

        }catch(Exception e){
          logger.log(Level.SEVERE, "Error while deleting the file ");
        }
    }

    /**
     * Builds a msg_header and msg_body request context from a ChromeProfileBaseModel. The payload
     * item id is stored under both payloaditem_id and COLLECTION_ID, and the profile id under
     * "profile_id". For any other object, the header carries empty resource_identifier and filters
     * and msg_body is left out. Null getter values leave their keys out, following org.json put.
     */
    public JSONObject constructChromeConfigRequestContext(Object obj) throws Exception {
        JSONObject resourcePayload = new JSONObject();
        JSONObject resultJSON = new JSONObject();
        JSONObject headerJSON = new JSONObject();
        JSONObject filtersPayload = new JSONObject();
        if (obj instanceof ChromeProfileBaseModel) {
            ChromeProfileBaseModel model = (ChromeProfileBaseModel) obj;
            resourcePayload.put("payload_id", model.getPayloadId());
            resourcePayload.put("PROFILE_ID".toLowerCase(), model.getProfileId());
            resourcePayload.put("payloaditem_id", model.getPayloadItemId());
            resourcePayload.put("COLLECTION_ID", model.getPayloadItemId());
            filtersPayload.put("customer_id", model.getCustomerId());
            filtersPayload.put("user_id", model.getUserId());
            filtersPayload.put("login_id", model.getLogInId());
            filtersPayload.put("user_name", model.getUserName());
            filtersPayload.put("include", model.getIncludeParams());
            resultJSON.put("msg_body", new JSONObject());
        }
        headerJSON.put("resource_identifier", resourcePayload);
        headerJSON.put("filters", filtersPayload);
        resultJSON.put("msg_header", headerJSON);
        return resultJSON;
    }
    /**
     * Returns the first policy row's POLICY_DATA_FILE and id for a config data item. The COM0008
     * thrown for a missing row is inside the try, so the catch turns it into COM0004.
     */
    protected JSONObject getPayloadDetailsJSONFromConfigDataItemID(Long configDataItemId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChromeConfigurationPolicy"));
            Criteria configDataItemIDCriteria = new Criteria(Column.getColumn("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
            selectQuery.setCriteria(configDataItemIDCriteria);
            selectQuery.addSelectColumn(new Column("ChromeConfigurationPolicy", "*"));
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty()) {
                throw new APIHTTPException("COM0008", new Object[]{"Payload ID not found " + configDataItemId});
            }
            Row row = dataObject.getFirstRow("ChromeConfigurationPolicy");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("file_path",row.get("POLICY_DATA_FILE"));
            jsonObject.put("CONFIG_DATA_ITEM_ID",row.get("CONFIG_DATA_ITEM_ID"));
            return jsonObject;
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Error in getPayloadDetailsJSONFromConfigDataItemID method {0}",ex);
            throw new APIHTTPException("COM0004",ex);
        }
    }
    /**
     * Follows template, then policy row, then config data item, then collection, then the
     * profile's most recent collection. This yields the template and config data item ids that the
     * profile has saved for one scope. Errors are logged and become COM0004.
     */
    private DataObject getConfigDataItemIds(Long profileId, int profileScope) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ChromeProfileTemplate"));
            sq.addJoin(new Join("ChromeProfileTemplate", "ChromeConfigurationPolicy", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ChromeConfigurationPolicy", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "RecentProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria cri1 = new Criteria(new Column("RecentProfileToColln", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            sq.setCriteria(cri1.and(new Criteria((new Column("ChromeProfileTemplate", "PROFILE_SCOPE")), profileScope, QueryConstants.EQUAL)));
            sq.addSelectColumn(new Column("ChromeConfigurationPolicy", "TEMPLATE_ID"));
            sq.addSelectColumn(new Column("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"));
            sq.addSortColumn(new SortColumn(new Column("ChromeProfileTemplate", "TEMPLATE_NAME"), true));
            return MDMUtil.getPersistence().get(sq);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching configdataitem ids {0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }
   /**
    * Finds the profile's saved config data item for one template through the same join chain,
    * without the scope filter. It returns -1 when nothing matches and the first row's id when
    * several do. Errors become COM0004.
    */
   protected Long getConfigDataItemIDfromProfileID(Long profileID, Long templateID) {
        try {
            Long config_data_item_id=-1L;
            SelectQuery sq = new SelectQueryImpl(new Table("ChromeConfigurationPolicy"));
            sq.addJoin(new Join("ChromeConfigurationPolicy", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("CfgDataToCollection", "RecentProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            Criteria cri1 = new Criteria(new Column("RecentProfileToColln", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
            Criteria cri2 = new Criteria(new Column("ChromeConfigurationPolicy", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            sq.setCriteria(cri1.and(cri2));
            sq.addSelectColumn(new Column("ChromeConfigurationPolicy", "CONFIG_DATA_ITEM_ID"));
            DataObject dataObject=MDMUtil.getPersistence().get(sq);
           if(!dataObject.isEmpty()){
               Row row = dataObject.getFirstRow("ChromeConfigurationPolicy");
               config_data_item_id=(Long)row.get("CONFIG_DATA_ITEM_ID");
           }
         return config_data_item_id;
        }catch(Exception e){
           logger.log(Level.SEVERE,"Error in getConfigDataItemIDfromProfileID method",e);
           throw new APIHTTPException("COM0004",e);
       }
   }
}
