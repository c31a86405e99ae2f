/*
 * Add-on lifecycle service that hands each create, start, stop and destroy step to AddOnService.
 * On start it also registers three license plugin implementations by class name, unless the setup
 * is SAS.
 */
package com.me.galderel.server.startup;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dcop.license.api.core.LicensePluginsHandler;
import com.me.devicemanagement.framework.addons.service.AddOnService;

public class DCAddonsOPService extends AddOnService {
	
    @Override
    public void synchronousCreate(DataObject object) throws Exception {
    	super.synchronousCreate(object);
    }
    
    @Override
    public void synchronousStart() throws Exception {
    	// The base start runs first, so if it throws, no plugin is registered.
    	super.synchronousStart();
        // SAS setups skip all three registrations, and every other setup registers them on each
        // start.
        if (!CustomerInfoUtil.isSAS()) {
            SyMUtil.getProductProperty("productname");
                LicensePluginsHandler.getInstance().registerPluginImpl("com.me.dcop.license.api.core.SecAddonPluginImpl");    
                LicensePluginsHandler.getInstance().registerPluginImpl("com.me.dcop.license.api.core.RAPAddonPluginImpl");    	    
                LicensePluginsHandler.getInstance().registerPluginImpl("com.me.dcop.license.api.core.EDRARWAddonPluginImpl");    
        }
    }
    
    @Override
    public void synchronousStop() throws Exception {
    	super.synchronousStop();
    }
    
    public void asynchronousStart()throws Exception {
    	
    }
    
    @Override
    public void synchronousDestroy() throws Exception {
    	super.synchronousDestroy();
    }

}
