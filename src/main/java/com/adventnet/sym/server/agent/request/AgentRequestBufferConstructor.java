/*
 * Builds the request buffer sent to an agent for one operation number. A fresh DataObject gets an
 * AgentRequestCommand row holding that number, then operation-specific rows are added by a helper
 * or merged from a DataObject passed in the properties. The whole object is then serialized as
 * JSON or as XML. The helpers change the given requestDO in place, and the dispatcher ignores
 * their return values. The single public method is the way in from other classes.
 */
package com.adventnet.sym.server.agent.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.me.dc.integration.mdm.AgentTaskConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentRequestBufferConstructor {
    /**
     * Used here only to log the per-resource JSON path.
     */
    static Logger logger = Logger.getLogger("NSClientLogger");
    
    /**
     * Add or Update DO corresponding to Inventory.
     * 
     */
    private DataObject addOrUpdateInvParams(DataObject requestDO, Properties prop) throws Exception{
        // All four keys must be present: SCAN_TYPE and ACTION_TO_CALL are unboxed to int, and a
        // missing value throws NullPointerException.
        Long auditID=(Long) prop.get("AUDIT_ID");
        Long resourceID=(Long) prop.get("RESOURCE_ID");
        int scanType=(Integer) prop.get("SCAN_TYPE");
        int actionToCall=(Integer) prop.get("ACTION_TO_CALL");
        Criteria crit1 = new Criteria(Column.getColumn("InvAuditToComputerRel", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("InvAuditToComputerRel","RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        // Reads the stored audit row for this audit and resource so the request carries the
        // database's copy.
        DataObject invAuditDO = DataAccess.get("InvAuditToComputerRel",crit1.and(crit2));
        if(!invAuditDO.isEmpty()){
            Row row = invAuditDO.getRow("InvAuditToComputerRel");
            // Any matching audit row already in the request is removed before the stored one is
            // added, so only the stored copy stays.
            Row resOperDORow = requestDO.getRow("InvAuditToComputerRel",crit1.and(crit2));
            if(resOperDORow!=null){
                requestDO.deleteRow(resOperDORow);
            }
            requestDO.addRow(row);
        }
        Row agentParamRow = new Row("AgentParams");
        // The resource ID doubles as AGENT_PARAM_ID, tying the parameter to the endpoint.
        agentParamRow.set("AGENT_PARAM_ID", resourceID);
        agentParamRow.set("PARAM_NAME", "SCAN_TYPE");
        agentParamRow.set("PARAM_VALUE", scanType);
        requestDO.addRow(agentParamRow);
        // The extra IS_PREVIOUS_SCAN_FAILED parameter is sent only when both values are exactly 1.
        if(scanType==1 && actionToCall == 1) {
            Row agentParamPrevScanRow = new Row("AgentParams");
            agentParamPrevScanRow.set("AGENT_PARAM_ID", resourceID);
            agentParamPrevScanRow.set("PARAM_NAME", "IS_PREVIOUS_SCAN_FAILED");
            agentParamPrevScanRow.set("PARAM_VALUE", "true");
            requestDO.addRow(agentParamPrevScanRow);
        }
        // Used when the database held no audit row for this audit and resource: a new row is built
        // with the current time and SCAN_STATUS 1.
        if(!requestDO.containsTable("InvAuditToComputerRel"))
        {
            Row auditRow = new Row("InvAuditToComputerRel");
            auditRow.set("RESOURCE_ID", resourceID);
            auditRow.set("AUDIT_TIME", System.currentTimeMillis());
            auditRow.set("AUDIT_ID", auditID);
            auditRow.set("SCAN_STATUS",1);
            requestDO.addRow(auditRow);
        }
        return requestDO;
    }
    
    /**
     * Add or Update DO corresponding to Patch.
     */
    private DataObject addOrUpdatePatchGlobalParams(DataObject requestDO,Properties props) throws DataAccessException ,Exception{
        // A null props leaves the request with only its command row.
        if(props!=null){
//            Add or Update TaskID
            Long taskId = (Long) props.get("TASK_ID");
            if(taskId!=null){
                // The row keyed by OPERATION_ID 1 is updated in place if present, otherwise
                // created, so at most one such row results from this step.
                Criteria criteria = new Criteria(Column.getColumn("PatchGlobalParams", "OPERATION_ID"), new Integer(1), QueryConstants.EQUAL);
                Row paramsRow = requestDO.getRow("PatchGlobalParams", criteria);
                if(paramsRow!=null){
                    paramsRow.set("TASK_ID",taskId);
                    requestDO.updateRow(paramsRow);
                }else{
                    paramsRow = new Row("PatchGlobalParams");
                    paramsRow.set("OPERATION_ID", new Integer(1));
                    paramsRow.set("TASK_ID",taskId);
                    requestDO.addRow(paramsRow);
                }
            }
//            Add the scan type if type is requested
            Integer scanType = (Integer) props.get("SCAN_TYPE");
            if(scanType!=null){
                // The lookup matches on PARAM_VALUE alone, so any AgentParams row whose value
                // equals the scan type stops a new SCAN_TYPE row from being added.
                Criteria criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_VALUE"), scanType, QueryConstants.EQUAL);
                Row paramsRow = requestDO.getRow("AgentParams", criteria);
                if(paramsRow==null){
                    paramsRow = new Row("AgentParams");
                    paramsRow.set("PARAM_NAME", "SCAN_TYPE");
                    paramsRow.set("PARAM_VALUE", scanType);
                    requestDO.addRow(paramsRow);
                }
            }
            // Only the presence of the key counts, not its value: any VMP_ENABLED entry yields 1,
            // and no entry yields 0.
            if(props.containsKey("VMP_ENABLED")){
            	Row paramsRow = new Row("AgentParams");
                paramsRow.set("PARAM_NAME", "VMP_ENABLED");
                paramsRow.set("PARAM_VALUE", new Integer(1));
                requestDO.addRow(paramsRow);
            }else{
            	Row paramsRow = new Row("AgentParams");
                paramsRow.set("PARAM_NAME", "VMP_ENABLED");
                paramsRow.set("PARAM_VALUE", new Integer(0));
                requestDO.addRow(paramsRow);
            }
            
        }
        return requestDO;				
    }
    
    /**
     * Public method to interact from outside this class.
     */
    public String accessGetAgentRequestBuffer(int operationType ,Properties commandProp) throws DataAccessException,Do2XmlConverterException,Exception{
        return getAgentRequestBuffer(operationType,commandProp);
    }
    
    /**
     * Creates a Request Buffer corresponding to the given Operation 
     */
    private String getAgentRequestBuffer(int operationType ,Properties commandProp) throws DataAccessException,Do2XmlConverterException,Exception{
        // Stays null only until one of the two serializations at the end fills it.
        String agentRequestBuffer = null;
        DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
        Row commandRow = new Row("AgentRequestCommand");
        commandRow.set("REQUEST_COMMAND", new Integer(operationType));
        // The command row is added before any operation rows, so every request carries its
        // operation number even when no other data is found.
        requestDO.addRow(commandRow);
        
        // Each branch adds the rows for one operation; most just merge a DataObject stored under
        // an operation-specific key, and a missing entry leaves only the command row.
        if(operationType == 1 ){
            addOrUpdatePatchGlobalParams(requestDO,commandProp);
        }
        else if(operationType == 2 ){
            addOrUpdateInvParams(requestDO,commandProp);
        }else if (operationType == 6){
        	// Shutdown reads the generic REQUEST_DO key, the same one used by the fallback branch
        	// and the CIS helper.
        	addOrUpdateShutdownParams(requestDO,commandProp);
        }else if(operationType == 11){
					DataObject requestData = (DataObject)commandProp.get("CHAT_DO");
					if(requestData!=null){
						requestDO.merge(requestData);
					}
        }   else if(operationType == 15){
            DataObject requestData = (DataObject)commandProp.get("WOL_TASK_DO");
            if(requestData!=null){
                requestDO.merge(requestData);
            }
      }
      else if(operationType == 14){
    	  DataObject requestData = (DataObject)commandProp.get("LIVECONNECT_DO");
    	  if(requestData!=null){
    		  requestDO.merge(requestData);
    	  }
      }
      else if(operationType == 19){
    	  DataObject requestData = (DataObject)commandProp.get("EVENT_VIEWER_DO");
    	  if(requestData!=null){
    		  requestDO.merge(requestData);
				}
      }
      else if (operationType == 18){
        DataObject requestData = (DataObject)commandProp.get("RCP_DO");
        
        if (requestData!=null){
          requestDO.merge(requestData);
        }
      }else if (operationType == 20){
        DataObject requestData = (DataObject)commandProp.get("REGISTRY_DO");
        
        if (requestData!=null){
          requestDO.merge(requestData);
        }
      }else if (operationType == 21){
        DataObject requestData = (DataObject)commandProp.get("FILE_MANAGER_DO");
        
        if (requestData!=null){
          requestDO.merge(requestData);
        }
      }else if (operationType == 802){
        DataObject requestData = (DataObject)commandProp.get("BLMCHANGERECOVERYKEY_DO");
                
        if (requestData!=null){
          requestDO.merge(requestData);
        }
      }else if(operationType == AgentTaskConstants.MODERN_MGMT_ENROLLMENT) {
    	  if (commandProp != null) {
				DataObject requestData = SyMUtil.getPersistence().constructDataObject();
				// propertyNames also lists keys from the Properties defaults, but get reads only
				// the table itself, so such a key would be stored as the text "null".
				Enumeration keys = commandProp.propertyNames();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Row agentParamRow = new Row("AgentParams");
					agentParamRow.set("PARAM_NAME", key);
					agentParamRow.set("PARAM_VALUE", String.valueOf(commandProp.get(key)));
					requestData.addRow(agentParamRow);
				}
				if (requestData != null) {
					requestDO.merge(requestData);
				}
			}
      }
      else if (operationType == 501) {
    	  DataObject requestData = (DataObject) commandProp.get("TA_DO");
				if (requestData != null) {
					requestDO.merge(requestData);
				}
      }
      else if (operationType == 554 || operationType == 555) {
    	  DataObject requestData = (DataObject) commandProp.get("TA_DO");
				if (requestData != null) {
					requestDO.merge(requestData);
				}
      }
      else if (operationType == 2002) {
    	  addOrUpdateCISParams(requestDO,commandProp);
      }
      else if (operationType == 70){
        DataObject requestData = (DataObject) commandProp.get("REMOTE_CONTROL_DO");
        if (requestData != null) {
          requestDO.merge(requestData);
        }
      }
      else if (operationType == 23){
          DataObject requestData = (DataObject)commandProp.get("CLOUD_CHAT_DO");
          if(requestData!=null){
              requestDO.merge(requestData);
          }
      }
      else if (operationType == 202){
        // Same key-to-AgentParams conversion as the enrollment branch.
        if (commandProp != null) {
          DataObject requestData = SyMUtil.getPersistence().constructDataObject();
          Enumeration keys = commandProp.propertyNames();
          while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Row agentParamRow = new Row("AgentParams");
            agentParamRow.set("PARAM_NAME", key);
            agentParamRow.set("PARAM_VALUE", String.valueOf(commandProp.get(key)));
            requestData.addRow(agentParamRow);
          }
          if (requestData != null) {
            requestDO.merge(requestData);
          }
        }
      }
      else{
          	// Any operation number not handled above falls back to merging a DataObject under
          	// REQUEST_DO.
          	if (commandProp!=null){
            	DataObject requestData = (DataObject)commandProp.get("REQUEST_DO");
				if(requestData!=null){
					requestDO.merge(requestData);
				}
          	}
      }
        // The global JsonRequests parameter set to "true" switches every request to JSON without
        // looking at the resource.
        String isJsonFormatRequest = SyMUtil.getInstance().getSyMParameter("JsonRequests");
        if(isJsonFormatRequest!=null && isJsonFormatRequest.equals("true")) {
            agentRequestBuffer = Do2JsonConverter.getSerializedJsonString(requestDO);
        }
		else {
			// RESOURCE_ID is needed only on this path and is unboxed to long, so it must be
			// present as a Long.
			long resId = (Long) commandProp.get("RESOURCE_ID");
			if (AgentRequestHandler.getInstance().useJsonIsEnabled(resId)) {
				String json = Do2JsonConverter.getSerializedJsonString(requestDO);
				logger.log(Level.INFO, "Agent Request Buffer built as JSON for resource {0}, operation {1}", new Object[]{resId, operationType});
				// This path returns early and, unlike the others, logs the resource and operation.
				return json;
			}
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			// Without either JSON setting, the request becomes XML under the root element
			// AgentRequest.
			Do2XmlConverter.transform(requestDO, bytestream, "AgentRequest", true);
            // The stream bytes are decoded as UTF-8 to form the returned string.
            agentRequestBuffer = bytestream.toString("UTF-8");
        }
        return agentRequestBuffer;
    }

    /**
     * Null properties or a missing REQUEST_DO leave the request unchanged.
     */
    private void addOrUpdateShutdownParams(DataObject requestDO, Properties commandProp) throws DataAccessException {
		if (commandProp != null) {
			DataObject shutdownDO = (DataObject)commandProp.get("REQUEST_DO");
			if (shutdownDO != null) {
					requestDO.merge(shutdownDO);
			}
		}
    }
    
    private DataObject addOrUpdateCISParams(DataObject requestDO,Properties prop) throws Exception{
    	if(prop!=null){
    		// The passed DataObject is merged first, and the SCAN_TYPE row is added on top of it.
    		DataObject requestData = (DataObject)prop.get("REQUEST_DO");
			if (requestData != null) {
				requestDO.merge(requestData);
			}
			Long resourceID = (Long) prop.get("RESOURCE_ID");
			// Unlike the inventory helper, SCAN_TYPE is optional here, and the row is added only
			// when it is present.
			if(prop.get("SCAN_TYPE")!=null){
				int scanType = (Integer) prop.get("SCAN_TYPE");
				Row agentParamRow = new Row("AgentParams");
				agentParamRow.set("AGENT_PARAM_ID", resourceID);
				agentParamRow.set("PARAM_NAME", "SCAN_TYPE");
				agentParamRow.set("PARAM_VALUE", scanType);
				requestDO.addRow(agentParamRow);
			}
    	}
        return requestDO;
    }
  
}
