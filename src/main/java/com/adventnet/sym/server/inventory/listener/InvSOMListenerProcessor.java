/*
 * Consumes inventory queue items: the string payload is parsed as JSON and handed, according to
 * the item's numeric queueDataType, to the matching InvListenerHandler method for group, domain,
 * computer, user or software events. Null items are logged and skipped, and null payloads and
 * unknown types do nothing. Any exception is logged with the item and not rethrown.
 */
package com.adventnet.sym.server.inventory.listener;

import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Logger;

import org.json.JSONObject;

public class InvSOMListenerProcessor extends DCQueueDataProcessor
{
	Logger logger=Logger.getLogger("InventoryLog");
	private String sourceClass="InvSOMListener";

	public InvSOMListenerProcessor() {
	}
	
	@Override
    public void processData(DCQueueData qData)
	{
		long startTime = System.currentTimeMillis();
		String sourceMethod="processData";
		String queueData = null;
		try {

			// A fresh handler is created for each item, so no handler state carries over between
			// items.
			InvListenerHandler invListenerHandler = new InvListenerHandler();

			if ((qData == null)) {
				SyMLogger.warning(logger,sourceClass,sourceMethod, "Data is empty or null: "+ qData);
				return;
			}
			else{
				// The cast assumes the payload is a String; any other type throws
				// ClassCastException, which the catch below logs.
				queueData = (String)qData.queueData;
			}
			SyMLogger.info(logger,sourceClass,sourceMethod, "Processing started for : "+qData.fileName);
			
			if(queueData!=null){
			JSONObject jsonObject = new JSONObject(queueData);
				// For example, an item of type 201 goes to customGroupModified, while a type such
				// as 7 falls to default and is dropped.
				switch (qData.queueDataType) {
	
				case 200:
					invListenerHandler.customGroupAdded(jsonObject);
					break;
					
				case 201:
					invListenerHandler.customGroupModified(jsonObject);
					break;
					
				case 202:
					invListenerHandler.customGroupDeleted(jsonObject);
					break;
					
	
				case 100:
					invListenerHandler.domainsAdded(jsonObject);
					break;
				case 3:
					invListenerHandler.computersManaged(jsonObject);
					break;
				case 4:
					invListenerHandler.computersNotManaged(jsonObject);
					break;
				case 5:
					invListenerHandler.computerRenamed(jsonObject);
	
					break;
				case 6:
					invListenerHandler.computerAgentMoved(jsonObject);
					break;
				case 400:
					invListenerHandler.userAdded(jsonObject);
					break;
				case 401:
					invListenerHandler.userDeleted(jsonObject);
					break;
				case 402:
					invListenerHandler.userModified(jsonObject);
					break;
				case 403:
					invListenerHandler.userManagedComputerChanged(jsonObject);
					break;
				case 404:
					invListenerHandler.adminUserDeleted(jsonObject);	
					break;
				case 2:			
					invListenerHandler.computersDeleted(jsonObject);
					break;
				case 500: 
					invListenerHandler.softwareNewlyAdded(jsonObject);
					break;
				default:
					break;
				}
			}
		}catch (Exception ex) {
			// The raw item is logged only at debug level; the error line carries the stack trace.
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Received DCQueue data : "+qData);
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while populating INVENTORY data ",ex);
		}
	}

	
}
