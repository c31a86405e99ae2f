/*
 * Keeps one shared, static list of the handlers that report where custom groups are used in other
 * modules. getAllModules fills the list on first use with the configuration, patch, software
 * deployment, inventory, tools and security handlers, and returns the list itself rather than a
 * copy. registerCGDeployedModules and getAllModules lock on the class, so the lazy fill and other
 * registrations don't interleave.
 */
package com.me.dc.customgroup.core;

import com.adventnet.sym.server.inventory.InvCGDeployments;
import com.adventnet.sym.server.tools.ToolsCGDeployments;
import com.me.dc.configuration.core.CGUsageInConfigUtil;
import com.me.dc.softwaredeployment.core.CGUsageInSDUtil;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.smp.common.service.SecurityCgDeploymentImpl;
import com.me.uems.patch_mgmt.deployment.cgDeployments.PatchCGDeployments;

import java.util.ArrayList;
import java.util.List;

public class CGDeploymentUtil {
	
	protected static final List<CGDeployments> cgDeployedModules = new ArrayList<CGDeployments>();

	public static synchronized List<CGDeployments> getAllModules(){
		// The defaults are added only while the list is empty: a handler registered before the
		// first call means they are never added, and removing every handler makes the next call
		// add them again.
		if(cgDeployedModules.isEmpty()){
			//registering Deployed modules
			CGUsageInConfigUtil cgUsageInConfigUtil = CGUsageInConfigUtil.getInstance();
			registerCGDeployedModules(cgUsageInConfigUtil);
			PatchCGDeployments cgPatchDeployments = PatchCGDeployments.getInstance();
			registerCGDeployedModules(cgPatchDeployments);
			CGUsageInSDUtil cgSDUtil = new CGUsageInSDUtil();
			registerCGDeployedModules(cgSDUtil);
			InvCGDeployments invCGDeployments=new InvCGDeployments();
			registerCGDeployedModules(invCGDeployments);
			registerCGDeployedModules(ToolsCGDeployments.getInstance());
			//Security CG Usage
			SecurityCgDeploymentImpl secCgDeploymentImpl = new SecurityCgDeploymentImpl();
			registerCGDeployedModules(secCgDeploymentImpl);
		}
		return cgDeployedModules;
	}
	
	public static synchronized void registerCGDeployedModules(CGDeployments deployedModule){
		cgDeployedModules.add(deployedModule);
	}
	
	/**
	 * Removes one matching entry by equals; the list is left unchanged if the handler is absent.
	 */
	public void deRegisterCGDeployedModules(CGDeployments deployedModule){
		cgDeployedModules.remove(deployedModule);
	}
}
