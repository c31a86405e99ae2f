/*
 * Reads inventory message rows from the message tables and groups them by message name, closes
 * such messages for a list of users, and separately fetches warranty expiry and shipping dates for
 * computers. Each list value from getMessageDetails holds Hashtables with "contentID" and
 * "pageID", the shape closeMessagesForUsers reads from messagesList, so one list can be passed
 * straight to it. Every method catches and logs its own exceptions instead of throwing.
 */
package com.me.dc.inventory.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryUtil {

    /**
     * Used by the two message methods; the warranty lookup logs to the static exception logger
     * instead.
     */
    Logger logger = Logger.getLogger("InvUtil");
    
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    
    /**
     * Maps a message name with its last underscore segment removed to a list of Hashtables, one
     * per result row, each holding that row's content ID and page ID. The query walks MsgPage
     * through MsgGroupToPage, MsgGroup and MsgContent to MsgContentUserStatus. On failure,
     * whatever was built so far is returned, possibly empty, after cleanup.
     */
    public Hashtable getMessageDetails()
    {
    	Hashtable msgDetailsTable = new Hashtable();
    	SelectQuery query = new SelectQueryImpl(Table.getTable("MsgPage"));
    	query.addJoin(new Join("MsgPage","MsgGroupToPage",new String[] {"MSG_PAGE_ID"},new String[] {"MSG_PAGE_ID"},2));
    	query.addJoin(new Join("MsgGroupToPage","MsgGroup",new String[] {"MSG_GROUP_ID"},new String[] {"MSG_GROUP_ID"},2));
    	query.addJoin(new Join("MsgGroup","MsgContent",new String[] {"MSG_GROUP_ID"},new String[] {"MSG_GROUP_ID"},2));
    	query.addJoin(new Join("MsgContent","MsgContentUserStatus",new String[] {"MSG_CONTENT_ID"},new String[] {"MSG_CONTENT_ID"},1));
    	Criteria customerCriteria = new Criteria(Column.getColumn("MsgPage", "MSG_PAGE_NAME"),"INV_*", 2);
    	// Names come in _WRITE and _READ pairs, so after stripping below each pair shares one key,
    	// giving at most seven keys.
    	String[] msgNames = new String[]{"INV_MAIL_SERVER_NOT_CONFIGURED_WRITE","INV_MAIL_SERVER_NOT_CONFIGURED_READ","INV_SCAN_NOT_SCHEDULE_WRITE","INV_SCAN_NOT_SCHEDULE_READ","GROUP_SOFTWARE_WRITE","GROUP_SOFTWARE_READ","ADD_SW_LICENSES_WRITE","ADD_SW_LICENSES_READ","CONFIGURE_PROHIBITED_SOFTWARE_WRITE","CONFIGURE_PROHIBITED_SOFTWARE_READ","ADD_SOFTWARE_CATEGORY_WRITE","ADD_SOFTWARE_CATEGORY_READ","ENABLE_EMAIL_ALERTS_WRITE","ENABLE_EMAIL_ALERTS_READ"};
    	Criteria msgNameCriteria = new Criteria(Column.getColumn("MsgContent", "MSG_NAME"),msgNames, 8);
    	Criteria cri=customerCriteria.and(msgNameCriteria);
    	query.setCriteria(cri);
    	
    	ArrayList<Column> cols = new ArrayList<Column>();
    	cols.add(Column.getColumn("MsgContent", "MSG_CONTENT_ID"));
    	cols.add(Column.getColumn("MsgPage", "PAGE_ID"));	
    	cols.add(Column.getColumn("MsgContent", "MSG_NAME"));	
    	cols.add(Column.getColumn("MsgContent", "MSG_TITLE"));	
    	cols.add(Column.getColumn("MsgContent", "MSG_TITLE"));	
    	cols.add(Column.getColumn("MsgContent", "MSG_CONTENT"));	

    	query.addSelectColumns(cols);
    	// Distinct covers all selected columns, so rows differing only in title or content stay
    	// separate entries in a name's list.
    	query.setDistinct(true);
    	Connection connection=null;
    	DataSet set=null;
    	try
    	{
    		connection=RelationalAPI.getInstance().getConnection();
    		set = RelationalAPI.getInstance().executeQuery(query,connection);
    		while(set.next()){
    			Long msgContentId = (Long) set.getValue("MSG_CONTENT_ID");
    			Long pageId = (Long) set.getValue("PAGE_ID");
    			String msgName = (String) set.getValue("MSG_NAME");
    			// Strip the trailing _WRITE / _READ suffix to group both variants under one key
    			msgName = msgName.substring(0, msgName.lastIndexOf("_"));
    			Hashtable msgDetailsTableTemp = new Hashtable();
    			msgDetailsTableTemp.put("contentID", msgContentId);
    			msgDetailsTableTemp.put("pageID", pageId);
    			if(msgDetailsTable.containsKey(msgName)){
    				java.util.ArrayList tempTable = (java.util.ArrayList)msgDetailsTable.get(msgName);
    				tempTable.add(msgDetailsTableTemp);
    				msgDetailsTable.put(msgName, tempTable);
    			}else{
    				java.util.ArrayList tempTable = new java.util.ArrayList();
    				tempTable.add(msgDetailsTableTemp);
    				msgDetailsTable.put(msgName, tempTable);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception occurred while updating closed message status ",e);
    	}
    	finally
    	{
    		// The null checks cover a failure in getConnection or executeQuery before assignment.
    		try {
    			if(set!=null){
    				set.close();
    			}if(connection!=null){
    				connection.close();
    			}
    		}
    		catch (Exception e) {
    			logger.log(Level.SEVERE, "Exception occurred while closing dataset and connection ",e);
    		}
    	}
    	
    	return msgDetailsTable;
    
    }
    
    /**
     * For every user, passes the ID from DMUserHandler.getUserID, each message's content and page
     * IDs, and customerID to MessageProvider. IDs go through toString and parseLong, so Long
     * values or numeric strings both work. One exception stops all remaining closes; those already
     * done stay closed.
     */
    public void closeMessagesForUsers(List<Long> invUsers, ArrayList messagesList, Long customerID){
    	try
    	{
    		for(int i=0; i < invUsers.size(); i++){
        			Long userID = invUsers.get(i);
        			Iterator itr=messagesList.iterator();
	        		while(itr.hasNext())
	        		{
	        			Hashtable table = (Hashtable) itr.next();
	        			MessageProvider.getInstance().closeMsgForUser(DMUserHandler.getUserID(userID),Long.valueOf(Long.parseLong(table.get("contentID").toString())), Long.valueOf(Long.parseLong(table.get("pageID").toString())), customerID);
	        		}	
    		}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception occurred while closing message for users ",e);
    	}
	}
    
    /**
     * Keys are the string form of each COMPUTER_ID found, e.g. 101 becomes "101"; each value holds
     * "shippingDate" and "expDate" as Long, either possibly null. IDs without a row are absent, no
     * rows gives an empty map, and any exception, including a null resourceIdList, yields null.
     */
    public Map getResourceWarrantyAndShippingDetails(List resourceIdList) {
    	try {
    		Map<String, HashMap> resourceWarrantyAndShippingDetails = new HashMap<String, HashMap> ();
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputerExtn"));
    		selectQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "COMPUTER_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"));
    		selectQuery.addSelectColumn(Column.getColumn("InvComputerExtn", "SHIPPING_DATE"));
    		Criteria resCriteria = new Criteria(Column.getColumn("InvComputerExtn","COMPUTER_ID"), resourceIdList.toArray(new Object[0]), 8);
    		selectQuery.setCriteria(resCriteria);
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		if (!dataObject.isEmpty()) {
    			Iterator it = dataObject.getRows("InvComputerExtn");
    			while (it.hasNext()) {
    				Row row = (Row) it.next();
    				String resourceId = String.valueOf(row.get("COMPUTER_ID"));
    				Long shippingDate = (Long) row.get("SHIPPING_DATE");
    				Long expDate = (Long) row.get("WARRANTY_EXPIRY_DATE");
    				HashMap resourceWiseWarrantyAndShippingDetailsMap = new HashMap();
    				resourceWiseWarrantyAndShippingDetailsMap.put("shippingDate", shippingDate);
    				resourceWiseWarrantyAndShippingDetailsMap.put("expDate", expDate);
    				resourceWarrantyAndShippingDetails.put(resourceId, resourceWiseWarrantyAndShippingDetailsMap);
    			}
    		}
    		return resourceWarrantyAndShippingDetails;
    	} catch (Exception e) {
    		EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while entering into getResourceInvDetails()", e);
    	}
    	return null;
    }
}
