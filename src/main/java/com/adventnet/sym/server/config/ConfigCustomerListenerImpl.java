/*
 * Reacts to customer lifecycle events for the configuration module, and only the addition of a
 * customer triggers any work.
 */
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.GeneralCustomerListenerImpl;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.configuration.api.v1.service.MacDriverDeployService;
import com.me.dc.customgroup.core.CustomGroupDaoUtil;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigCustomerListenerImpl implements CustomerListener{
	/**
	 * Records under GeneralCustomerListenerImpl's class name, so these entries appear under that
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(GeneralCustomerListenerImpl.class.getName());
	
	/**
	 * Hides the trash-deletion message for the new customer. Then, when the install supports
	 * modern management and the customer has no enrolled-Mac custom group yet, it sets up the
	 * enrolled Mac profile, adding a login ID for the system user first outside SAS. Failures in
	 * that setup are logged at SEVERE and not propagated. The message hiding runs outside the try,
	 * so its exceptions do propagate.
	 */
	public void customerAdded(CustomerEvent customerEvent) 
	{
		Long customerId = customerEvent.customerID;
		logger.log(Level.INFO,"ConfigCustomerListenerImpl () CustomerAdded  going hide trash alert message in config list page for customer  ::"+customerId);
		MessageProvider.getInstance().hideMessage("TRASH_DELETE_MSG", customerId);
		try {
			//Enrolled Mac automatic deployment
			if (ApiFactoryProvider.getMDMDCIntegrationUtilAPI().isModernManagementCapable()) {
				Long enrolledCgId = CustomGroupUtil.getCGId("Mac_Mdm_Enrolled@OperSys_14", customerId);
				if (!CustomGroupDaoUtil.isCGExist(enrolledCgId,customerId)) {
					if (!CustomerInfoUtil.isSAS()) {
						MacDriverDeployService.getInstance().addLoginIdForDcSystemUser();
					}
					MacDriverDeployService.getInstance().enrolledMacProfileHandling(customerId);
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while creating CG for mac driver deployment", ex);
		} 
	}

	public void customerDeleted(CustomerEvent customerEvent) 
	{
		
		

	}

	public void customerUpdated(CustomerEvent customerEvent) 
	{

	}
	public void firstCustomerAdded(CustomerEvent customerEvent) {
		
	}
}
