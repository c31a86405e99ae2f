package com.adventnet.sym.server.tools.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.ldap.ADTreeHandler;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * <code> RAPSoMListenerImpl </code> is RAP Implementation of <code> AbstractSoMListenerImpl </code> . It captures the event when computers are added /
 * modified in the inventory table and make appropriate entries in the CONTAINERADOBJECTREL table
 */

public class RAPSoMListenerImpl extends AbstractSoMListenerImpl {

	private static Logger logger = Logger.getLogger("SoMLogger");
	private static String sourceClass = RAPSoMListenerImpl.class.getSimpleName();
	
	
	/**
	 * Invoked when the computer is managed.
	 * In this point of time, we update the Processor and inventory details for the device
	 */
	@Override
	public void computersManaged(final SoMEvent[] somResEvent) {
		String sourceMethod = "computersManaged" ; 
	
		logger.log(Level.INFO, "{0}::{1} --> Method starts here ...", new Object[]{ sourceClass, sourceMethod});
        // There is no RAP check here. processInventoryData makes its own check and does nothing
        // outside RAP.
        processInventoryData(somResEvent);
		
		logger.log(Level.INFO, "{0}::{1} --> Method ends here ...", new Object[]{ sourceClass, sourceMethod});
	}

	/**
	 * Invoked when a renaming of computer is done.
	 * In this point of time, we update the Processor and inventory details for the device
	 */
	@Override
	public void computerRenamed(final SoMEvent[] somResEvent) {
	  String sourceMethod = "computerRenamed" ; 
	
	logger.log(Level.INFO, "{0}::{1} --> Method starts here ...", new Object[]{ sourceClass, sourceMethod});
      // A rename gets the same handling as a managed computer.
      processInventoryData(somResEvent);
	  logger.log(Level.INFO, "{0}::{1} --> Method ends here ...", new Object[]{ sourceClass, sourceMethod});

	}
	
	
	/** 
	 * Invoked when computers are added.
	 * 
	 * We update the AD related tables to reflect designated computer's membership in Domain tree.
	 *  
	 */
	
	public void computersAdded(SoMEvent[] somResArray) {
	  // The whole method is skipped outside RAP.
	  if(CustomerInfoUtil.getInstance().isRAP()){
	    String sourceMethod = String.format("%s::%s - ", sourceClass,"computersAdded");
	    logger.log(Level.INFO, "{0} Method starts here ...", sourceMethod);
		// This runs before container linking. It links only computers that already have a
		// ContainerADObjectRel row, and the loop below adds the missing ones.
		processInventoryData(somResArray);
	    // One customer ID from the current context is used for every event, not each event's
	    // customerID.
	    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
	    boolean isSuccess;
	    for (int i = 0; i < somResArray.length; i++) {
	      SoMEvent somEvt = somResArray[i];
	      Long resourceId = somEvt.resourceID;
	      // A DataAccessException on one computer is logged, and the loop moves on to the next
	      // computer.
	      try {
	      HashMap resourceMap = SoMUtil.getInstance().getResourceHashMap(resourceId);
	      String computerName = (String)resourceMap.get("NAME");
	      String domainName = (String)resourceMap.get("DOMAIN_NETBIOS_NAME");
	      isSuccess = addResourceInAdContainerObj(computerName,domainName,customerId);
	      if(isSuccess){
	        ADTreeHandler adTreeObj = new ADTreeHandler();
	        DataObject containerObjRel = adTreeObj.getADObjectRelWithCompDO(customerId, domainName, computerName,null);
	        // After the add, the relation is read back to get ADOBJECT_ID. If that row is missing,
	        // a null ID is passed on.
	        if(containerObjRel != null && !containerObjRel.isEmpty()){
	          Row containerObjRelRow = containerObjRel.getRow("ContainerADObjectRel");
	          Long adObjectId = containerObjRelRow != null ? (Long) containerObjRelRow.get("ADOBJECT_ID") : null ;
	          adTreeObj.addManagedComputerAdObjectRel(resourceId, adObjectId, customerId);
	        }
	      }
		  }
		  catch (DataAccessException e) {
		    logger.log(Level.SEVERE, "{0}Exception while performing post computer addition handling in RAP - {1}",new Object[]{sourceMethod,e});
		  }
	    }
	    logger.log(Level.INFO, "{0} Method ends here ...", sourceMethod);
	  }
	}
	
	/**
	 * This method is used to add the computer to its domain containment in the AD tree
	 * @param compName Computer Name
	 * @param domainName NetBIOS Name of the domain to which that the computer is to be added 
	 * @param customerId CustomerID
	 * @return true if the entry is made successfully else false if error occurs
	 */
	private boolean addResourceInAdContainerObj(String compName, String domainName, Long customerId) {
	  String sourceMethod = String.format("%s::%s - ", sourceClass,"addResourceInAdContainerObj");
	  // This stays true unless a DataAccessException is thrown. If no container can be found or
	  // created, nothing is written and true is still returned.
	  boolean isSuccess =true;
	  try {
        ADTreeHandler adTreeObj = new ADTreeHandler();
        
        // Get corresponding domain container object based on domain name
        DataObject containerObj = adTreeObj.getADContainerDO(customerId,domainName, null);
        
        // If the managed domain doesn't have corresponding entry in Container table, a new entry is made based on domain properties
        if(containerObj == null || containerObj.isEmpty()) {
          Properties domainProps = new Properties();
          domainProps.put("DOMAIN_NETBIOS_NAME", domainName);
          domainProps.put("CUSTOMER_ID", customerId);
          // The result replaces containerObj, so the Container row read below comes from the newly
          // added domain.
          containerObj = ADAccessProvider.getInstance().addDomainToADContainer(domainProps);
        }
        if(containerObj != null && ! containerObj.isEmpty()){
          // Preparing the child obj (ContainerADObjectRel) for the managed domain obtained above
          DataObject adChildObj = adTreeObj.getADObjectRelDO(customerId,domainName, null);
          if(adChildObj != null){
            // We check if the computer is already managed and hence present in the ContainerADObjectRel table
            DataObject childExistDO = adTreeObj.getADObjectRelWithCompDO(customerId, domainName, compName, null);
            // A row is written only when the lookup succeeded and found nothing, so a computer
            // already listed is not added twice.
            if(childExistDO != null && childExistDO.isEmpty()) {
              Properties props = new Properties();
              // The computer name fills both NAME and distinguishedName. Fields not known here get
              // "--".
              props.setProperty("GUID", "--"); 
              props.setProperty("NAME", compName);
              props.setProperty("distinguishedName", compName);
              props.setProperty("DNS_NAME", "--"); //NO I18N
              props.setProperty("OS_NAME", "--"); //NO I18N
              
              Row adContRow = containerObj.getRow("Container");
              // A missing Container row gives the new relation row a null parent ID.
              Long dbParentContId = adContRow != null ? (Long) adContRow.get("CONTAINER_ID") : null;
              Row containerADObjRow = ADAccessProvider.getInstance().constructADObjectRelRow(new Row("ContainerADObjectRel"),dbParentContId, props);
              adChildObj.addRow(containerADObjRow);
              SyMUtil.getPersistenceLite().update(adChildObj);
            }
          }
          
        }
	  } catch (DataAccessException ex) {
	        isSuccess = false;
	        logger.log(Level.INFO, "{0}Exception while updating the resource in CONTAINERADOBJECTREL table - {1}",new Object[]{sourceMethod,ex});
	  }
		return isSuccess;
	}
	
	/**
	 * Method to fill inventory data of a device in case of RAP involving Discovery of AD and Domain tree
	 * 
	 */
	private void processInventoryData(SoMEvent[] somResEvent)
	{
		// The try wraps the whole loop, so any exception, including one from null
		// resourceProperties, stops the remaining events.
		try
		{
          if(CustomerInfoUtil.getInstance().isRAP()){
            
            for (SoMEvent somEvt : somResEvent) {
            	Properties props = somEvt.resourceProperties;
                // Lookup here uses FULL_NAME, while computersAdded uses NAME from the resource
                // map.
                String containerCompName = (String)props.get("FULL_NAME");
                String containerDomainName = (String)props.get("DOMAIN_NETBIOS_NAME");
                ADTreeHandler adTreeObj = new ADTreeHandler();
                logger.log(Level.INFO, "After Add / Update Managed Computer remove: ");
                Long compResId = somEvt.resourceID;
                DataObject containerObj = adTreeObj.getADObjectRelWithCompDO(somEvt.customerID, containerDomainName, containerCompName,null);
                if(containerObj != null && ! containerObj.isEmpty()){ 
                  Row containerObjRow = containerObj.getRow("ContainerADObjectRel");
                  Long adObjId = containerObjRow != null ? (Long) containerObjRow.get("ADOBJECT_ID") : null;
                  adTreeObj.addManagedComputerAdObjectRel(compResId, adObjId, somEvt.customerID);
                          }
                
            	// Inventory and processor data are filled only when the event carries
            	// MANUFACTURER_NAME.
            	if(props.containsKey("MANUFACTURER_NAME")) {
            		ToolsCommonUtil.getInstance().populateCompInvData(props,somEvt.resourceID);
            		ToolsCommonUtil.getInstance().populateProcessorData(props,somEvt.resourceID);
            	}
            }
          }
		}
	       catch(Exception ex)
	        {
	          logger.log(Level.SEVERE, "Exception while adding processor and inventory data for RAP",ex);
	        }

	}
}
