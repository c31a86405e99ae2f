/*
 * Runs the service startup sequence when synchronously initiated: system-level handling, which
 * registers a domain listener, then org-level handling. The org-level step runs the one-time
 * startup branch, enables resume download and creates the promotion scheduler. The startup branch
 * picks at most one action, using a system property and two parameters read from the
 * PatchDBDetails table. initialize, destroy and asynchronousInitiate do nothing.
 */
package com.me.galderel.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PMPServiceUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.service.PatchManagerPlusService;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.uems.patch_mgmt.listener.PMPSoMADListenerImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPServiceHandler extends PatchManagerPlusService implements ServiceHandlerAPI{
	
	private Logger logger = Logger.getLogger(PMPServiceHandler.class.getName());
	@Override
	public void initialize() {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void synchronousInitiate() {
		// System-level work runs before org-level work, and each of these overrides calls its
		// superclass version before its own steps.
		handleSystem();
		handleOrg();
	}

	@Override
	public void asynchronousInitiate() {
		
	}
	@Override
	public void handleSystem() {
		super.handleSystem();
		setPMPSoMDomainListener();
	}

	@Override
	public void handleOrg() {
		super.handleOrg();	
		firstStartupHandling();
		PMPServiceUtil.enableResumeDownload();
		PMPServiceUtil.createPCPPromotionScheduler();
	  }
	
	 /**
	  * Each call creates a new listener and adds it to the DomainHandler singleton; nothing here
	  * checks whether one was already added.
	  */
	 public static void setPMPSoMDomainListener() {
	        PMPSoMADListenerImpl pmpSomDomainList = new PMPSoMADListenerImpl();
	        DomainHandler.getInstance().addDomainListener(pmpSomDomainList);
	   }
	 
	 public void firstStartupHandling() {
			 String isclientdataavailable = System.getProperty("isClientDataAlreadyAvailable");
			 // Both parameters are read before any branch is chosen, even when the first branch
			 // makes them unused.
			 String agentSettingsForPMP = getPatchDBParameter("MODIFY_AGENT_SETTINGS_FOR_PMP"); //No I18N
			 String regenAgentXMLforSSP = getPatchDBParameter("AGENT_XML_REGEN_FOR_SSP"); //No I18N
			 logger.log(Level.INFO, "firstInitialize isClientDataAlreadyAvailable from property:  "+isclientdataavailable);
			 // The branches exclude each other and are checked in order, with exact,
			 // case-sensitive string matches. For example, if the property is "false" and
			 // MODIFY_AGENT_SETTINGS_FOR_PMP is "true", only the scheduler and the "startup"
			 // settings change run. A property of "False" or null falls through to the parameter
			 // checks.
			 if (  isclientdataavailable!= null && isclientdataavailable.equals("false")) {
				 PMPServiceUtil.createADUpdateScheduler();
				 PMPServiceUtil.modifyAgentSettings("startup");
			 }else if ( agentSettingsForPMP!= null && agentSettingsForPMP.equals("true")) {
				 PMPServiceUtil.disableAgentSettings();
			 } else if ( regenAgentXMLforSSP!= null && regenAgentXMLforSSP.equals("true")) {
				        PMPServiceUtil.modifyAgentSettings("migrate");
						// Sets the flag back to "false" after the "migrate" call, so this branch
						// is not taken again while the parameter stays "false".
						PatchUtil.getInstance().setPatchDBParam("AGENT_XML_REGEN_FOR_SSP", "false");// No I18N
			 }
			 // Runs on every call, whichever branch was taken, including none.
			 NetworkDevicesUtil.getInstance().removeNmapZip();
	   }
	 
	 /**
	  * Looks up rows in PatchDBDetails whose PARAM_NAME equals paramKey and returns PARAM_VALUE
	  * from the first one. It returns null when there is no row or when any exception occurs; the
	  * exception is logged as a warning. Callers treat null the same as a non-matching value.
	  */
	 public String getPatchDBParameter(String paramKey) {
			try {
		          Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME"); //No I18N
		          Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
		          DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
		          if (sharefolderDO.isEmpty()) return null;
		          Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
		          String paramValue = (String) sfrow.get("PARAM_VALUE");
		          return paramValue;
			} catch (Exception ex ) {
				logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:" + paramKey + " from DB." , ex); //NO i18N
			}
			return null;
	 }
}
