/*
 * Converts the stored macOS firewall payload into its API form. DOToAPIJSON rebuilds the first
 * object from the parent conversion. A disabled firewall, or one that blocks nothing, is reduced
 * to a few flags. Blocking modes keep every field and gain a restricted_apps list, read from
 * MacFirewallApplicationList rows and resolved through getAppGroupDetails on the same DataObject.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacFirewallPolicyConfigHandler extends DefaultConfigHandler {
    @Override
    public JSONArray DOToAPIJSON(DataObject dataObject, String configName) throws APIHTTPException {
        JSONArray result= super.DOToAPIJSON(dataObject,configName);
        JSONObject resultJSON= result.optJSONObject(0);
        JSONObject firewallJSON= new JSONObject();

        // Only payload_id and an empty restricted_apps are carried over at first. For example,
        // enable_firewall 1 with block_all_incoming 0 ends as payload_id, restricted_apps [],
        // enable_firewall 1 and block_all_incoming 0.
        firewallJSON.put("payload_id",resultJSON.getLong("payload_id"));
        firewallJSON.put("restricted_apps",new JSONArray());

        if(resultJSON.getInt("enable_firewall")==1){
            firewallJSON.put("enable_firewall",resultJSON.getInt("enable_firewall"));

            // Blocking modes 1 and 2 carry the full payload along with the per-app rules
            if(resultJSON.getInt("block_all_incoming")==1 || resultJSON.getInt("block_all_incoming")==2){
                // The trimmed object is swapped for the full parent object, so all its fields
                // survive and restricted_apps is written onto it below.
                firewallJSON=resultJSON;
                JSONArray restricted_apps=new JSONArray();
                try {
                    Iterator rows= dataObject.getRows("MacFirewallApplicationList");
                    while(rows.hasNext()){
                        JSONObject appDetails= new JSONObject();
                        Row appRow = (Row) rows.next();
                        // Each application row's APP_GROUP_ID selects its MdAppGroupDetails row,
                        // which supplies the display name and the bundle identifier.
                        Row appGroupRow= getAppGroupDetails((Long) appRow.get("APP_GROUP_ID"), dataObject);
                        appDetails.put("app_group_id",appRow.get("APP_GROUP_ID"));
                        appDetails.put("app_name",appGroupRow.get("GROUP_DISPLAY_NAME"));
                        appDetails.put("bundle_id",appGroupRow.get("IDENTIFIER"));
                        appDetails.put("allow_incoming_connection",appRow.get("ALLOW_INCOMING_CONNECTION"));
                        restricted_apps.put(appDetails);
                    }
                    firewallJSON.put("restricted_apps", restricted_apps);
                }catch (Exception ex){
                    logger.log(Level.SEVERE,"Exception occurred in DOToAPIJSON macOS firewall policy",ex);
                    throw new APIHTTPException("COM0004");
                }
            }
            else {
                firewallJSON.put("block_all_incoming",0);
            }
        }
        else{
            firewallJSON.put("enable_firewall",0);
        }
        // Index 0 is overwritten, so the array holds the rebuilt object in place of the parent's.
        result.put(0,firewallJSON);
        return result;
    }

    /**
     * The row is found by filtering the given DataObject, so the caller's query must already have
     * loaded MdAppGroupDetails.
     */
    public Row getAppGroupDetails(Long appGroupId, DataObject dataObject) throws DataAccessException
    {
        Criteria appGroupCriteria = new Criteria(Column.getColumn("MdAppGroupDetails","APP_GROUP_ID"),appGroupId, QueryConstants.EQUAL);
        DataObject appGroupDO = dataObject.getDataObject("MdAppGroupDetails",appGroupCriteria);
        Row appGroupRow = appGroupDO.getRow("MdAppGroupDetails",appGroupCriteria);
        return appGroupRow;
    }
}
