/*
 * Converts macOS service management payloads between stored rows and API JSON. addConfigQuery
 * joins the link and rule tables onto ConfigDataItem, so the loaded DataObject holds everything
 * DOToAPIJSON walks. DOToAPIJSON then emits one JSON object per ConfigDataItem row, each carrying
 * its rules as an array. validateServerJSON rejects input that carries no rules.
 */
package com.me.mdm.server.profiles.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacServiceMgmtConfigHandler extends DefaultConfigHandler {

	
	public static final int TEAM_ID_WHITELISTING=1;
	public static final int BUNDLE_PREFIX_WHITELISTING=2;
	public static final int BUNDLE_WHITELISTING=3;
	public static final int LABEL_PREFIX_WHITELISTING=4;
	public static final int LABEL_WHITELISTING=5;
	
	
	@Override
	protected JSONArray DOToAPIJSON(DataObject dataObject, String configName, String tableName) throws APIHTTPException {
			
		JSONArray result= new JSONArray();
		
		try {		
			
			// Every ConfigDataItem row yields one payload even when no rules link to it; its
			// mac_service_mgmt_rules is then an empty array.
			Iterator configDataItemsItr = dataObject.getRows("ConfigDataItem");
			while(configDataItemsItr.hasNext()){
				
				JSONObject payloadJSON= new JSONObject();
				Row configDataItemRow = (Row) configDataItemsItr.next();
				Long configDataItemId = (Long)configDataItemRow.get("CONFIG_DATA_ITEM_ID");
				payloadJSON.put("payload_id",configDataItemId);
				
				JSONArray ruleArray = new JSONArray();
				// Link rows are matched to the payload by CONFIG_DATA_ITEM_ID. Each link's
				// SERVICE_RULE_ID then selects one rule row from MacServiceManagementItems in the
				// same DataObject.
				Iterator<Row> configRows = dataObject.getRows("MacServiceManagementConfig", new Criteria(Column.getColumn("MacServiceManagementConfig","CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL) );
				while(configRows.hasNext()){
					Long ruleID=(Long) configRows.next().get("SERVICE_RULE_ID");
					Row ruleRow =dataObject.getRow("MacServiceManagementItems", new Criteria(Column.getColumn("MacServiceManagementItems","SERVICE_RULE_ID"),ruleID, QueryConstants.EQUAL));
					// The rule row is turned into JSON by MDMDBUtil.rowToJSON, given
					// SERVICE_RULE_ID as its column array.
					JSONObject ruleJSON = MDMDBUtil.rowToJSON(ruleRow,  new String[]{"SERVICE_RULE_ID"});					
					ruleArray.put(ruleJSON);					
				}
				payloadJSON.put("mac_service_mgmt_rules",ruleArray);
				result.put(payloadJSON);
				
			}
			
			return result;

		} catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred in DOToServerJSON",e);
			throw new APIHTTPException("COM0004");
		}
		
	}

	
	@Override
	public void validateServerJSON(JSONObject serverJSON) throws APIHTTPException{
		super.validateServerJSON(serverJSON);
		
		// optJSONArray gives null when the key is absent or not an array, so both cases fail with
		// COM0014, just as an empty array does.
		JSONArray configRules=serverJSON.optJSONArray("MAC_SERVICE_MGMT_RULES");
		
		if(configRules==null || configRules.length()==0){
			throw new APIHTTPException("COM0014");
		}
					
	}
	
	
	@Override
	public void addConfigQuery(SelectQuery query) {
		
		// Left joins keep ConfigDataItem rows that have no rule links. The second join starts from
		// MacServiceManagementConfig, which only the first join brings in, so their order matters.
		query.addJoin( new Join("ConfigDataItem","MacServiceManagementConfig",new String[]{"CONFIG_DATA_ITEM_ID"},new String[]{"CONFIG_DATA_ITEM_ID"},Join.LEFT_JOIN) );
		query.addJoin( new Join("MacServiceManagementConfig","MacServiceManagementItems",new String[]{"SERVICE_RULE_ID"},new String[]{"SERVICE_RULE_ID"},Join.LEFT_JOIN) );
		
	}

}
