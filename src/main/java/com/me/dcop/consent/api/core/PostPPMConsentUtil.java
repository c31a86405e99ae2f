/*
 * Gathers helpers for consent handling and for the help-desk integrations shown alongside it.
 * These helpers read the database-lock upload setting, clear two server parameters, look up
 * consents by group and name, and report which integrations are active. The consent queries each
 * open a connection through RelationalAPI and run a joined select. Each closes the connection and
 * data set in finally, logging close failures without rethrowing. activeIntegrationsList combines
 * the server settings of three help-desk products with the agent menu flag and the presence of
 * ServiceNow credentials into one map keyed by flag name.
 */
package com.me.dcop.consent.api.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostPPMConsentUtil {
		
		public static Logger logger = Logger.getLogger(PostPPMConsentUtil.class.getName());
		
		
		/**
		 * Returns IS_AUTOMATIC of the DbLockSettings row; a DataAccessException is logged and
		 * gives false, while a null IS_AUTOMATIC throws on unboxing to the boolean return.
		 */
		public static boolean getDefaultDblocksUploadSettings(){
	    	try{
		    	DataObject dbLockSettingsDo = SyMUtil.getPersistence().get("DbLockSettings",(Criteria)null);
		    	Row settingsRow = dbLockSettingsDo.getRow("DbLockSettings");
		    	return (Boolean) settingsRow.get("IS_AUTOMATIC");
	    	}catch(DataAccessException ex){
	    		logger.log(Level.SEVERE,"Exception while retrieving dblock settings table",ex);
	    	}
	    	return false;
	    }
		public static void disablePostPPMDialogBox() {
			SyMUtil.deleteServerParameter("PPMConsentMsg");
		    SyMUtil.deleteServerParameter("PPMSecureComm");
		}

		/**
		 * Returns the CONSENT_ID of the consent with the given name inside the named group,
		 * joining ConsentGroupTable to Consent on CONSENT_GROUP_ID. When several rows match, the
		 * loop keeps the last one read, and when none match, 0 is returned. Query failures
		 * propagate to the caller; only close failures are swallowed.
		 */
		public static long consentIdForCosentName(String consentName, String consentGroup) throws Exception{
			Connection conn=null;
			DataSet ds=null;
			long consentIds=0l;
			try
			{
				SelectQuery consentsForParticularGroup=new SelectQueryImpl(Table.getTable("ConsentGroupTable"));
				Criteria groupNameCriteria=new Criteria(new Column("ConsentGroupTable", "CONSENT_GROUP_NAME"), consentGroup , QueryConstants.EQUAL);
				Criteria consentNameCriteria=new Criteria(new Column("Consent", "CONSENT_NAME"), consentName , QueryConstants.EQUAL);

				consentsForParticularGroup.addJoin(new Join("ConsentGroupTable", "Consent", new String[] { "CONSENT_GROUP_ID" }, new String[] { "CONSENT_GROUP_ID" }, Join.INNER_JOIN));
				Criteria fullCri=groupNameCriteria.and(consentNameCriteria);
				consentsForParticularGroup.setCriteria(fullCri);
				consentsForParticularGroup.addSelectColumn(Column.getColumn("Consent", "CONSENT_ID"));
				conn=RelationalAPI.getInstance().getConnection();
				ds=RelationalAPI.getInstance().executeQuery(consentsForParticularGroup, conn);
				while(ds.next()){
					consentIds =ds.getAsLong("CONSENT_ID");
				}


			}finally
			{
				// Closing runs on every exit, including a thrown query, and a failed close is only
				// logged so it cannot replace the method's own exception.
				if(conn!=null){
					try{conn.close();}catch(SQLException e){logger.log(Level.SEVERE,"Exception in consentIdForCosentName", e);}
				}
				if (ds != null) {
					try{ds.close();}catch(SQLException e){logger.log(Level.SEVERE,"Exception in consentIdForCosentName",e);}
				}
			}
			return consentIds;
		}
		
		/**
		 * Each check runs only if the earlier ones found nothing, so at most one of isSDPEnabled,
		 * isSDPODEnabled and isAEEnabled is true. A null IS_ENABLED of HelpDesk or AssetExplorer
		 * fails on unboxing; a null one of HelpDeskOD counts as false. Any exception leaves the map
		 * missing some or all keys.
		 */
		public static Map<String, Boolean> activeIntegrationsList() {
			Boolean isSDPEnabled = false;
			Boolean isSDPODEnabled = false;
			Boolean isAEnabled = false;
			Map<String, Boolean> activeIntegrations = new HashMap<String, Boolean>();
			try {
				Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
				if (props != null) {
					isSDPEnabled = (Boolean) props.get("IS_ENABLED");
				}
				if (!isSDPEnabled) {
					props = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
					if (props != null && props.get("IS_ENABLED") != null) {
						isSDPODEnabled = (Boolean) props.get("IS_ENABLED");
					}
				}
				if (!isSDPEnabled && !isSDPODEnabled) {
					props = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
					if (props != null) {
						isAEnabled = (Boolean) props.get("IS_ENABLED");
					}
				}
				// The help-desk flag comes from the agent menu setting, not from the three product
				// checks above, so it can be true alongside any of them.
				activeIntegrations.put("isHelpDeskEnabled", isHelpDeskEnabled());
				activeIntegrations.put("isSDPEnabled", isSDPEnabled);
				activeIntegrations.put("isSDPODEnabled", isSDPODEnabled);
				activeIntegrations.put("isAEEnabled", isAEnabled);
				activeIntegrations.put("isServiceNowEnabled", isServiceNowConfigured());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while getting list of integrations", e);
			}
			return activeIntegrations;
		}
		
		/**
		 * Reports whether the send-request menu is shown to agents, but gives false outright,
		 * without querying, when the SDP_HTR_INTEGRATION integration parameter is set. With no
		 * criteria the select reads all AgentSettings rows, and only the first row's
		 * SHOW_SEND_REQ_MENU decides; an empty table gives false.
		 */
		private static boolean isHelpDeskEnabled() throws Exception {
			if (SolutionUtil.getInstance().getIntegrationParams("SDP_HTR_INTEGRATION")) {
				return false;
			}
			
			Connection conn=null;
			DataSet ds=null;
			try
			{
				Criteria criteria = null;
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AgentSettings"));
				query.setCriteria(criteria);
				query.addSelectColumn(new Column("AgentSettings", "SHOW_SEND_REQ_MENU"));
				conn=RelationalAPI.getInstance().getConnection();
				ds=RelationalAPI.getInstance().executeQuery(query, conn);
				
				if (!ds.next()) {
					return false;
				}
				// The value is read before the finally block closes the data set and connection,
				// so closing does not affect it.
				return ds.getAsBoolean("SHOW_SEND_REQ_MENU");
			}finally
			{
				if(conn!=null){
					try{conn.close();}catch(SQLException e){logger.log(Level.SEVERE,"Exception isHelpDeskEnabled", e);}
				}
				if (ds != null) {
					try{ds.close();}catch(SQLException e){logger.log(Level.SEVERE,"Exception isHelpDeskEnabled",e);}
				}
			}
		}

		/**
		 * True as soon as any ServiceNowCredentials row exists; the stored values themselves are
		 * not checked.
		 */
		public static boolean isServiceNowConfigured() throws DataAccessException {
			DataObject dataObject = DataAccess.get("ServiceNowCredentials", (Criteria) null);
			return !dataObject.isEmpty();
		}
		
		/**
		 * The two inner joins mean the result is true only when some consent in the named group
		 * has at least one ConsentStatus row; a group with consents but no status rows, or an
		 * unknown group name, gives false.
		 */
		public static Boolean isConsentAlreadyPresentForGroup(String grpName) throws Exception{

			Connection conn=null;
			DataSet ds=null;
			try
			{
				SelectQuery consentsForParticularGroup=new SelectQueryImpl(Table.getTable("ConsentGroupTable"));
				Criteria groupNameCriteria=new Criteria(new Column("ConsentGroupTable", "CONSENT_GROUP_NAME"), grpName , QueryConstants.EQUAL);
				consentsForParticularGroup.addJoin(new Join("ConsentGroupTable", "Consent", new String[] { "CONSENT_GROUP_ID" }, new String[] { "CONSENT_GROUP_ID" }, Join.INNER_JOIN));
				consentsForParticularGroup.addJoin(new Join("Consent", "ConsentStatus", new String[]{"CONSENT_ID"}, new String[]{"CONSENT_ID"}, Join.INNER_JOIN));
				consentsForParticularGroup.setCriteria(groupNameCriteria);
				consentsForParticularGroup.addSelectColumn(Column.getColumn("Consent", "CONSENT_ID"));
				conn=RelationalAPI.getInstance().getConnection();
				ds=RelationalAPI.getInstance().executeQuery(consentsForParticularGroup, conn);
				return ds.next();

			}finally
			{
				if(conn!=null){
					try{conn.close();}catch(SQLException e){logger.log(Level.SEVERE,"error in isConsentAlreadyPresentForGroup", e);}
				}
				if (ds != null) {
					try{ds.close();}catch(SQLException e){logger.log(Level.SEVERE,"error in isConsentAlreadyPresentForGroup",e);}
				}
			}
		}
		/**
		 * Applies the same value to the agent settings of every customer returned by
		 * getCxIdsWithMspFilter(1), one customer at a time; an exception stops the loop and leaves
		 * the customers already updated as changed.
		 */
		public static void changeHelpDeskStatus(boolean value) throws SyMException {
			Long[] customerIds = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(1);
			for (Long customerId : customerIds) {
			    SettingsUtil.updateAgentSettings(customerId, value);
			}
		}
}
