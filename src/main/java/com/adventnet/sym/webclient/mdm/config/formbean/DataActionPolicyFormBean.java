/*
 * Turns each submitted data-usage action form into rows of a data object: a ConfigDataItem link
 * (new or reused), one DataTrackingSSID row, one DataUsageActions row per usage bound, and one
 * DataUsageEmailAlerts row per notification email. Each row is filled by walking the columns its
 * table defines and looking each one up in the form JSON, so the method first writes the current
 * bound's or email's values into that JSON. When the form already carries a ConfigDataItem ID, the
 * old SSID, action and email rows are removed and persisted before the new ones are added.
 */
package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataActionPolicyFormBean  extends MDMDefaultFormBean{

        @Override
        public void dynaFormToDO(JSONObject multipleConfigForm,JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
            // One pass per form; the index k is also the EXECUTION_ORDER of any ConfigDataItem
            // created for that form.
            int executionOrder=dynaActionForm.length;
            try {
            for(int k=0;k<executionOrder;k++) {
                JSONObject dynaJSON = dynaActionForm[k];
                String tableName=(String) dynaJSON.get("TABLE_NAME");
                String subTableName="DataTrackingSSID";
                String emailSubTable="DataUsageEmailAlerts";
                JSONObject subtableJSON = dynaJSON.getJSONObject("DATATRACKINGSSID");
                Object ConfigDataItemID=dynaJSON.opt("CONFIG_DATA_ITEM_ID");
                if (tableName != null) {
                    Row configData=dataObject.getRow("ConfigData");
                    Object configDataID=configData.get("CONFIG_DATA_ID");
                    isAdded = false;
                    // A non-null ID other than 0L marks an existing item, so its dependent rows
                    // are cleared and saved before fresh rows are built, which replaces them
                    // instead of adding to them. Otherwise a ConfigDataItem under the profile's
                    // ConfigData row is added, its ID is read back to link the child rows, and the
                    // inherited isAdded flag is set.
                    if(ConfigDataItemID!=null && !ConfigDataItemID.equals(0l)){
                        dataObject.deleteRows(subTableName, (Criteria) null);
                        dataObject.deleteRows(tableName, (Criteria) null);
                        dataObject.deleteRows(emailSubTable, (Criteria) null);
                        // The persisted result replaces the local reference, so every later addRow
                        // goes into the returned data object.
                        dataObject=MDMUtil.getPersistence().update(dataObject);
                    } else {
                        Row dataItemRow= new Row("ConfigDataItem");
                        dataItemRow.set("CONFIG_DATA_ID", configDataID);
                        dataItemRow.set("EXECUTION_ORDER", k);
                        dataObject.addRow(dataItemRow);
                        ConfigDataItemID = dataItemRow.get("CONFIG_DATA_ITEM_ID");
                        isAdded = true;
                    }
                    Row payloadSubRow=new Row("DataTrackingSSID");
                    Row subRow=null;
                    subRow=new Row("DataTrackingSSID");
                    // The column list of a blank DataTrackingSSID row drives the copy.
                    // SSID_TRACKING_ID is skipped so the new row keeps its own ID, which the
                    // action rows read back. A column missing from the SSID JSON makes get throw
                    // and ends the whole save.
                    List subColumns=payloadSubRow.getColumns();
                    for(Object subColumn:subColumns)
                    {
                        String columnName=(String)subColumn;
                        if(columnName != null&& !columnName.equals("SSID_TRACKING_ID"))
                        {
                            subRow.set(columnName,subtableJSON.get(columnName));
                            
                        }
                    }
                    dataObject.addRow(subRow);
                    
                    // USAGE_BOUNDS is required; getJSONArray throws when it is absent.
                    JSONArray usageBoundArray = dynaJSON.getJSONArray("usage_bounds".toUpperCase());
                    
                    for (int i = 0; i < usageBoundArray.length(); i++) {
                        Row payloadRow = new Row("DataUsageActions");
                        List columns = payloadRow.getColumns();
                        JSONObject usageBound = usageBoundArray.getJSONObject(i);
                        // Each bound's four values overwrite the previous bound's values in the
                        // form JSON, so only the current bound reaches each row. For example,
                        // bounds [{lower 0, upper 50}, {lower 50, upper 100}] give two
                        // DataUsageActions rows that share the item ID and the SSID ID.
                        dynaJSON.put("USAGE_UPPER_BOUND", usageBound.getInt("USAGE_UPPER_BOUND"));
                        dynaJSON.put("USAGE_LOWER_BOUND", usageBound.getInt("USAGE_LOWER_BOUND"));
                        dynaJSON.put("WINDOW", usageBound.getInt("WINDOW"));
                        dynaJSON.put("TYPE", usageBound.getInt("TYPE"));
                        for (Object column : columns) {
                            String columnName = (String) column;
                            Object columnValue = dynaJSON.opt(columnName);
                            if (columnName != null) {
                                if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                                    payloadRow.set(columnName, ConfigDataItemID);
                                } else if (columnName.equals("SSID_TRACKING_ID")) {
                                    payloadRow.set(columnName, subRow.get("SSID_TRACKING_ID"));
                                } else {
                                    payloadRow.set(columnName, columnValue);
                                }
                            }
                        }
                        dataObject.addRow(payloadRow);
                    }

                    // Emails are optional: optJSONArray returns null when the key is absent, and
                    // the loop condition then skips the block.
                    JSONArray notificationEmails = dynaJSON.optJSONArray("notification_emails".toUpperCase());
                    for (int i = 0; notificationEmails != null && i < notificationEmails.length(); i++) {
                        String email = notificationEmails.getString(i);
                        Row emailRow = new Row("DataUsageEmailAlerts");
                        dynaJSON.put("EMAIL_ADDRESS", email);
                        List emailColumns = emailRow.getColumns();
                        for (Object column : emailColumns) {
                            String columnName = (String) column;
                            Object columnValue = dynaJSON.opt(columnName);
                            // EMAIL_ID is left unset so the row keeps its own key. Every other
                            // column comes from the form JSON, where EMAIL_ADDRESS was just set to
                            // this email.
                            if (column != null) {
                                if (column.equals("CONFIG_DATA_ITEM_ID")) {
                                    emailRow.set("CONFIG_DATA_ITEM_ID", ConfigDataItemID);
                                } else if (!columnName.equals("EMAIL_ID")) {
                                    emailRow.set(columnName, columnValue);
                                }
                            }
                        }
                        dataObject.addRow(emailRow);
                    }
                }
                
            }
            }
            catch(Exception exp) 
            {
                // Any failure, including a JSON lookup, is logged and rethrown as SyMException
                // 1002 with the caught exception.
                logger.log(Level.SEVERE,"Exception in DataActionPolicyFormBean",exp);
                throw new SyMException(1002,exp);
            }
      
        }
            
               
   }
