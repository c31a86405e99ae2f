/*
 * Converts each submitted data-usage-level form into a ConfigDataItem link, one DataTrackingSSID
 * row and one DataUsageLevels row per entry of the form's DATA_LIMIT array. As in the action
 * policy bean, each table column is copied from the form JSON, so each limit's rounded maximum and
 * type are first written into that JSON. A form that already carries a ConfigDataItem ID has its
 * SSID and level rows removed and persisted before they are rebuilt, and any failure becomes
 * SyMException 1002.
 */
package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUsageLevelPolicyFormBean extends MDMDefaultFormBean {

    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        // k is both the form index and the EXECUTION_ORDER given to a newly created
        // ConfigDataItem.
        int executionOrder = dynaActionForm.length;
        try {
            for (int k = 0; k < executionOrder; k++) {
                JSONObject dynaJSON = dynaActionForm[k];
                String tableName = (String) dynaJSON.get("TABLE_NAME");
                // The upper-cased DATATRACKINGSSID is the JSON key of the SSID settings; the table
                // itself is addressed as DataTrackingSSID below.
                String subTableName = "DataTrackingSSID".toUpperCase();
                JSONObject subtableJSON = dynaJSON.getJSONObject(subTableName);
                Object configDataItemID=dynaJSON.opt("CONFIG_DATA_ITEM_ID");
                if (tableName != null) {
                    Row configData=dataObject.getRow("ConfigData");
                    Object configDataID=configData.get("CONFIG_DATA_ID");
                    isAdded = false;
                    // An ID other than null or 0L marks an existing item: its old rows are deleted
                    // and the data object is replaced by the persisted one. Otherwise a
                    // ConfigDataItem is added under the ConfigData row, and its ID is read back to
                    // link the level rows.
                    if(configDataItemID!=null && !configDataItemID.equals(0l)){
                        dataObject.deleteRows("DataTrackingSSID", (Criteria) null);
                        dataObject.deleteRows(tableName, (Criteria) null);
                        dataObject=MDMUtil.getPersistence().update(dataObject);
                    } else {
                        Row dataItemRow= new Row("ConfigDataItem");
                        dataItemRow.set("CONFIG_DATA_ID", configDataID);
                        dataItemRow.set("EXECUTION_ORDER", k);
                        dataObject.addRow(dataItemRow);
                        configDataItemID = dataItemRow.get("CONFIG_DATA_ITEM_ID");
                        isAdded = true;
                    }
                    Row payloadSubRow=new Row("DataTrackingSSID");
                    Row subRow=null;
                    subRow=new Row("DataTrackingSSID");
                    List subColumns=payloadSubRow.getColumns();
                    for(Object subColumn:subColumns)
                    {
                        String columnName=(String)subColumn;
                        // SSID_TRACKING_ID is not copied from the JSON; the new row's own ID is
                        // set later on each level row.
                        if(columnName != null&& !columnName.equals("SSID_TRACKING_ID"))
                        {
                            subRow.set(columnName,subtableJSON.get(columnName));
                            
                        }
                    }
                    dataObject.addRow(subRow);
                    
                    JSONArray dataLimitArray = dynaJSON.optJSONArray("data_limit".toUpperCase());
                    for (int i = 0; i < dataLimitArray.length(); i++) {
                        JSONObject dataLimit = dataLimitArray.getJSONObject(i);
                        // MAXIMUM_DATA is parsed from its string form, so both numbers and numeric
                        // strings are accepted.
                        Double maxData = Double.parseDouble(String.valueOf(dataLimit.opt("MAXIMUM_DATA")));
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                        // The separators are fixed so the formatted text always parses with
                        // Double.parseDouble. In a locale with a comma decimal separator, 2.46
                        // would otherwise format as 2,5 and fail to parse; with these settings
                        // 2.46 becomes 2.5 and 3 becomes 3.0.
                        otherSymbols.setDecimalSeparator('.');
                        otherSymbols.setGroupingSeparator(',');
                        DecimalFormat decimalFormat = new DecimalFormat("0.0", otherSymbols);
                        maxData = Double.parseDouble(decimalFormat.format(maxData));
                        // TYPE is cast directly, so a value that is not an Integer throws and is
                        // reported as SyMException 1002.
                        Integer type=(Integer) dataLimit.opt("TYPE");
                        dynaJSON.put("MAXIMUM_DATA", maxData);
                        dynaJSON.put("TYPE", type);
                        Row payloadRow = new Row("DataUsageLevels");
                        List<Column> columns = payloadRow.getColumns();
                        // Every DataUsageLevels column is filled from the form JSON except the two
                        // link columns, which take the new SSID row's ID and the ConfigDataItem
                        // ID.
                        for (Object column : columns) {
                            String columnName = (String) column;
                            Object columnValue = dynaJSON.opt(columnName);
                            if (columnName != null && columnName.equals("SSID_TRACKING_ID")) {
                                payloadRow.set("SSID_TRACKING_ID", subRow.get("SSID_TRACKING_ID"));
                            } else if (columnName != null && columnName.equals("CONFIG_DATA_ITEM_ID")) {
                                payloadRow.set(columnName, configDataItemID);
                            } else {
                                payloadRow.set(columnName, columnValue);
                            }
                        }
                        dataObject.addRow(payloadRow);
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in DataUsageLevelPolicyFormBean", exp);
            throw new SyMException(1002, exp);
        }
    }
 }
