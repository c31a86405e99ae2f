/*
 * Reacts to a license change by reshaping product state to fit the newly applied edition.
 * licenseChanged reads the edition through DCLicenseHandler and LicenseProvider and then runs a
 * fixed series of steps: role and summary-group handling, mapping or deleting enterprise feature
 * roles, screen-recording and prohibited-software settings, remote-access and patch roles, the AD
 * sync reminder, server application data, MSP computer-limit allocations, and professional-edition
 * cleanup. removeROForProfEdition and isProfEditionAllowed each fetch the branch office data
 * afresh, and the first uses the second to decide whether distribution-server records are cleared
 * and an MSI creation task is scheduled. Most steps catch and log their own failures, so later
 * steps still run.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvLicenseListener;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.dc.tools.util.RAPUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.search.AdvSearchUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCLicenseListenerImpl implements LicenseListener
{
    
    private static Logger logger = Logger.getLogger("LicenseLogger");
    public void licenseChanged( LicenseEvent licenseEvent )
    {
        
        // Product and license type are read once here and used only for the role handling call and
        // the log message at the edition check.
        DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
        String productType = dcLicenseHandler.getProductType();
        String licenseType = dcLicenseHandler.getLicenseType();
        dcLicenseHandler.rolehandleForLicenseChage(productType);
        dcLicenseHandler.summaryGroupHandleForLicenseChange();
        
        // When EPR_FEATURE_VERSION is unset, a non-matching edition loses every enterprise role;
        // when it is set, only the roles selected by the negated version condition in the else
        // branch are removed.
        String addFeatureRoleByDefault	= UserMgmtUtil.getUserMgmtParameter("EPR_FEATURE_VERSION");
        boolean eprRoleMapped = false;
        // Any of these seven editions maps feature roles to existing users, and eprRoleMapped then
        // keeps both removal branches below from undoing that mapping.
        if(LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition() 
        		|| LicenseProvider.getGeneralLicenseAPI().isUEMEdition() 
        		|| LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()
        		|| LicenseProvider.getGeneralLicenseAPI().isToolsProfessionalEdition()
        		|| LicenseProvider.getGeneralLicenseAPI().isPatchEdition()
        		|| LicenseProvider.getGeneralLicenseAPI().isFreeLicense()
        		|| LicenseProvider.getGeneralLicenseAPI().isToolsAddonEdition()){
        	logger.log(Level.INFO, "Applied license is "+productType+","+licenseType+" hence mapping existing users with feature roles..");
        	DCCoreUserHandler.mapEnterpriseRoleForExistingUsers();
        	eprRoleMapped = true;
        	
        }
        boolean isProfEdition=LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition();
        if(addFeatureRoleByDefault == null) {
        
	        // Evaluation licenses keep whatever roles users already have; only a non-evaluation
	        // license in an edition not mapped above loses them.
	        if(!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && !eprRoleMapped){
	        	DCCoreUserHandler.deleteEnterpriseRoleForExistingUsers(); 
	        }
        }
        else {
        	if(!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && !eprRoleMapped){
        		
				// Integer.parseInt runs before the try, so a parameter value that is not a whole
				// number throws out of licenseChanged and skips every later step. The negated
				// condition selects the enterprise roles whose version fails the comparison with
				// the configured version.
				Criteria cri = new Criteria(Column.getColumn("AaaRoleEdition", "VERSION"),Integer.parseInt(addFeatureRoleByDefault),4);
				cri  = cri.negate();
	        	try{
		        	List<Long> featureRoleIds = DCCoreUserHandler.getEnterpriseRoleIds(cri);
		       	 	DCCoreUserHandler.deleteEnterpriseRoleForExistingUsers(featureRoleIds);
	        	}
	        	catch(Exception e){
	        		logger.log(Level.SEVERE,"Exception in delete the enterprise role ids for existing users of criteria "+ cri,e);
	        	}
			   }
			   
		       }
         // Checked after the role mapping and deletion above, so the lookup sees the roles this
         // license leaves in place; with no login holding RDSScrRec_Epr, the screen-recording
         // settings are turned off.
         List rdsScrRecRoleUsers=DCCoreUserHandler.getLoginIDsForAAARoleName("RDSScrRec_Epr");
         if(rdsScrRecRoleUsers.isEmpty()){
         RDSUtil.getInstance().disableRDSScrRecSettings();
        	 
         }
        	
        try {
            // A null or empty customer list skips both branches. An exception for one customer
            // ends the loop, so later customers keep their previous message state.
            Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                        
            if (customerIds != null && customerIds.length>0) {
        	if (!isProfEdition) {
                    for (Long customerId : customerIds) {
                        // For non-professional editions, the prohibited-software message is
                        // unhidden for a customer with no InvSW rows matching this
                        // IS_USAGE_PROHIBITED value; customers that have such rows are left
                        // unchanged.
                        Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0, false);
                        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 0, false));

                        DataObject prohSWDo = DataAccess.get("InvSW", criteria);

                        if (prohSWDo.isEmpty()) {
                            MessageProvider.getInstance().unhideMessage("CONFIGURE_PROHIBITED_SOFTWARE", customerId);
                        }
                    }
        	}else{
        	    // Professional edition hides the message for every customer.
        	    for (Long customerId : customerIds) {
                        MessageProvider.getInstance().hideMessage("CONFIGURE_PROHIBITED_SOFTWARE", customerId);
        	    }
        	}
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in hide / unhide configure prohibited software message, apply license", ex);
        }

        // Tools EPR roles go to the admin only for a patch product on professional edition with
        // the RAP add-on; a failure is logged at INFO and ignored.
        if(CustomerInfoUtil.isPMPOrPatchEdition() && isProfEdition && CustomerInfoUtil.isRAPAddonEnabled()){
        	try {
	        	RAPAddonUtil.getInstance().mapToolsBasedRolesForAdmin(RAPAddonUtil.getInstance().getToolsEprRoles());
        	}catch(Exception e) {
        		logger.log(Level.INFO,  "Exception occurred while mapping tools EPR Roles", e);
        	}
        }
        // Products that are neither patch nor VMP map remote-access and modern-management roles
        // only when RAP holds; every patch or VMP product gets patch edition roles instead.
        if(!CustomerInfoUtil.isPMPOrPatchEdition() && !CustomerInfoUtil.isVMPProduct()){
        	if(CustomerInfoUtil.getInstance().isRAP()){
        		RAPUserHandler.mapRemoteAccessRolesForExistingUsers();
				RAPUserHandler.addMDMModernMgmtRolesForRAPExistingUsers();
        	}
        } else{
        	DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
        }
        
        // The ADSYNC_NOT_SCHEDULE reminder is always hidden on patch edition; on other editions it
        // is hidden when at least one ADDomainToSync row exists and shown when the table is empty.
        if (LicenseProvider.getGeneralLicenseAPI().isPatchEdition()) {
        	MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
        }else {
    		//No patch so check if AD Domain is scheduled or not.
        	try {
        		DataObject dataObject = SyMUtil.getPersistence().get("ADDomainToSync", (Criteria)null);
				if(!dataObject.isEmpty())
				{
					MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
				}else
				{
					MessageProvider.getInstance().unhideMessage("ADSYNC_NOT_SCHEDULE", null);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while checking ADDomainToSync has values...", e);
			}
        	
        }
        
        // With any ServerApps_Epr user, DCServerApplications is emptied before the XML is
        // generated; otherwise the rows are added or updated in place.
        ArrayList loginIDs=DCCoreUserHandler.getLoginIDsForAAARoleName("ServerApps_Epr");
        try
        {
	         if(loginIDs!=null && !loginIDs.isEmpty())
            {
                DataAccess.delete("DCServerApplications", (Criteria)null);
                EPMPatchUtil.getInstance().generateServerApplicationsXML();
            } else {
                EPMPatchUtil.getInstance().addOrUpdateServerApplications();
	         }
	         // Computer-limit allocations are rebalanced only for MSP setups on a non-evaluation
	         // license; an unlimited computer license skips the whole block.
	         if(!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && CustomerInfoUtil.getInstance().isMSP()){
		        	Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
		        	int noOfAllocatedComp =  new DCLicenseImplMSP().getTotalComputersAllocated();
		        	String noOfComputer = LicenseProvider.getInstance().getNoOfComutersManaged();
		        	if(!LicenseProvider.getInstance().isUnlimitedLicenseForComputers()){
		        		// A limit string that is not a number throws here and, through the outer
		        		// catch, skips every remaining step of this try block.
		        		int noOfCom = Integer.valueOf(noOfComputer);
		        		// Example: a registered license for 100 computers with 120 allocated, or
		        		// any free license, zeroes NO_OF_COMPUTERS for every customer and hides
		        		// the limit-reached message. With 80 allocated, the else branch runs
		        		// instead; with exactly 100, neither branch runs.
		        		if((LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense() && noOfAllocatedComp > noOfCom) || LicenseProvider.getGeneralLicenseAPI().isFreeLicense()){
		                if(customerIds != null && customerIds.length>0){
					Criteria criteria = new Criteria(Column.getColumn("ComputerLimitToCustomerMapping", "CUSTOMER_ID"),
					customerIds, 8); //No I18N 
		                    UpdateQuery updateQuery = new UpdateQueryImpl("ComputerLimitToCustomerMapping");
		                    updateQuery.setUpdateColumn("NO_OF_COMPUTERS", 0); //No I18N
		                    updateQuery.setCriteria(criteria); 
		                    SyMUtil.getPersistence().update(updateQuery);
					MessageProvider.getInstance().hideMessageForCustomers("MSP_ALLOCATED_LIMIT_REACHED_WRITE",
					Arrays.asList(customerIds)); //No I18N
		               }
			        	} else if(LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense() && noOfAllocatedComp < noOfCom
			        			&& customerIds != null && customerIds.length>0){
			        			// Collects the customers whose NO_OF_COMPUTERS meets the condition
			        			// against 0 and hides the limit-reached message only for them; an
			        			// empty result sends no hide call.
			        			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComputerLimitToCustomerMapping"));
			        			selectQuery.addSelectColumn(new Column("ComputerLimitToCustomerMapping","NO_OF_COMPUTERS"));
			        			selectQuery.addSelectColumn(new Column("ComputerLimitToCustomerMapping","CUSTOMER_ID"));
			        			Criteria customerCriteria = new Criteria(new Column("ComputerLimitToCustomerMapping", "CUSTOMER_ID"),
			        			customerIds, 8);
			        			selectQuery.setCriteria(customerCriteria.and(new Criteria(new Column("ComputerLimitToCustomerMapping","NO_OF_COMPUTERS"), 0,
			        			0)));
			        			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			    				Iterator<Row> itr = dataObject.getRows("ComputerLimitToCustomerMapping");
			    				List<Long> customersToCloseMsg = new ArrayList<Long>();
			    				while(itr.hasNext()){
			    					Row row = itr.next();
			    					Long customerID = row.getLong("CUSTOMER_ID");
			    					customersToCloseMsg.add(customerID);
			    				}
			    				if(!customersToCloseMsg.isEmpty()) {
			    					MessageProvider.getInstance().hideMessageForCustomers("MSP_ALLOCATED_LIMIT_REACHED_WRITE",customersToCloseMsg); //No I18N 
			    				}
			        	}
		        	}
        	}
			 // From here on, any exception jumps to the catch below and skips the rest of this
			 // block, including the adv search call, but not the inventory calls after it.
			 DeploymentTroubleshootingUtil.getInstance().enableOrDisableDeploymentTroubleShooting();
			 // Professional edition drops distribution-server records, driver and BIOS patch
			 // settings, BIOS credentials and their messages, all test groups and the download
			 // settings; other editions only unhide the AV definition message.
			 if(isProfEdition) {
				 removeROForProfEdition();
				 PatchDBHandler.getInstance().disablePatchDbSettingsForDriverAndBIOS();
				 new PatchConfigUtil().removeAVDriverBIOSTasks();
				 new PatchBIOSUtils().deleteAllBiosCredentialDetails();
				 MessageProvider.getInstance().hideMessage("BIOS_PASSWORD_PROTECTION_FEATURE_MSG");
				 MessageProvider.getInstance().hideMessage("DRIVER_BIOS_UPDATES");
				 PatchDBHandler.updateProfLicPatchDBSettings();
				 new TestGroupUtil().deleteAllTestGroups(null, "DC-SYSTEM-USER"); //No I18N
				 PatchDownloadUtil.getInstance().resetDownloadSettingsAndWindow();
			 } else {
				 MessageProvider.getInstance().unhideMessage("AV_DEF_MSG");
			 }
			 AdvSearchUtil.getInstance().getSearchProductSpecificHandler().disableAdvSearchForCertainEdition();
       }
        catch (Exception e)
        {
          e.printStackTrace();
        }
         // Runs outside the try, so the InvLicenseListener clearBlockExe and clearProhibitedSW
         // calls happen on professional edition even when an earlier step failed.
         if(isProfEdition){
                                InvLicenseListener.clearBlockExe(isProfEdition);
                                InvLicenseListener.clearProhibitedSW(isProfEdition);
         }
         
         
         
     }
    /**
     * Branch data is fetched before the try, so a failure there propagates to the caller. Work
     * happens only when isProfEditionAllowed finds distribution-server rows and the product is not
     * OSD.
     */
    public void removeROForProfEdition(){
        DataObject branchDO = WANHandler.getInstance().getBranchDataObject(null);
        try{
            if (isProfEditionAllowed()) {
				if (!CustomerInfoUtil.isOSDProduct()) {
					Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");
					 // Branch IDs are collected before any rows change, so both deletions below
					 // target every branch office in the data object.
					 Object[] branchIDs = DBUtil.getColumnValues(branchDO.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_ID");
					 // These changes and both row deletions stay in memory until the single update
					 // call writes the data object back.
					 branchDO.set("BranchOfficeDetails", "HAS_MASTERAGENT", Boolean.FALSE);
		             Long currentTime = SyMUtil.getCurrentTimeInMillis();
		             branchDO.set("BranchOfficeDetails","DB_UPDATED_TIME",currentTime);
		             branchDO.deleteRows("DisServerDetails", new Criteria(Column.getColumn("DisServerDetails","BRANCH_OFFICE_ID"),branchIDs,8));
		             branchDO.deleteRows("DisServerResource", new Criteria(Column.getColumn("DisServerResource","BRANCH_OFFICE_ID"),branchIDs,8));
		             SyMUtil.getPersistence().update(branchDO);
		             mstCreationLogger.log(Level.INFO," ====================== Professional Edition applied, Regenerate all MST's start ====================== ");
		             MSTLogHandler.getInstance().setSource("Migrating to Professional Edition"); 	
					 // The MSI creation task is scheduled by class name with operationType 6002
					 // and the current time, and it runs asynchronously, so this method returns
					 // without waiting for it.
					 Properties taskProps = new Properties();
					 taskProps.put("operationType", Integer.valueOf(6002));
		             String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask"; //No I18N
		             mstCreationLogger.log(Level.INFO,"----------------AgentUtil regenerateAgents() Task Properties : {0} -----------------",new Object[]{taskProps}); 
		             HashMap taskInfoMap = new HashMap();
		             taskInfoMap.put("schedulerTime", Long.valueOf(System.currentTimeMillis())); 	
		             ApiFactoryProvider.getSchedulerAPI().executeAsynchronously( taskClassName, taskInfoMap, taskProps );
		             mstCreationLogger.info( " Asynchronous msi creation task called.. ");
				}
             }
        }catch(DataAccessException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fetches its own copy of the branch data and returns true only when it is non-empty and holds
     * at least one DisServerDetails row.
     */
    public boolean isProfEditionAllowed(){
        // To check DMS in CC is migrated to branch server or not 
        DataObject branchDO = WANHandler.getInstance().getBranchDataObject(null);
        if(!branchDO.isEmpty() && branchDO.size("DisServerDetails")>0){
            return true;
        }else{
            return false;
        }
    }
}
