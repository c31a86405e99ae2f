/*
 * Keeps one row per customer in the WakeUpNowSettings table, holding a port and a time interval,
 * and passes an enable flag to the agent post-install settings before agent settings XMLs are
 * regenerated. getWolSettings reads the row and can also save it, then fills a map for the caller.
 * saveWolSettings always writes the row and reports whether the agent step succeeded. Both write
 * methods parse their inputs the same way and create the row when none exists for the customer.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WolCommonUtil{
	private static Logger logger = Logger.getLogger("WakeonLanLogger");

	private static WolCommonUtil wolUtilObj;
	/**
	 * The instance is created on the first call and reused after that; the class holds no
	 * per-instance state.
	 */
	public static WolCommonUtil getInstance(){
		if(wolUtilObj == null ){
			wolUtilObj = new WolCommonUtil();
		}
		return wolUtilObj;
	}
	/**
	 * Input is parsed and stored only when saveSettingFlag is non-null. In every case the method
	 * ends by writing the stored or inserted WAITTIME, NOWPORT and a fixed CASTTYPE of 2 into
	 * settingsMap.
	 */
	public void getWolSettings(String saveSettingFlag, Long customerId, Long loginId, String waitTimeStr, 
			String  magicPort, String enableWolAutoSettings, String actionToPerform, Map<String, Object> settingsMap, HttpServletRequest request) 
	throws DataAccessException{
		int waitTime = 5;
		int castType = 2;
		int port = 7;
		Criteria customerCriteria = new Criteria(new Column("WakeUpNowSettings","CUSTOMER_ID"),(Object)customerId,QueryConstants.EQUAL);
		DataObject configDO = SyMUtil.getPersistence().get("WakeUpNowSettings",customerCriteria);

		if(saveSettingFlag != null){
			if (magicPort != null){
				// A blank string keeps the default; a value of zero or less also falls back, so
				// "0" gives port 7. Non-numeric text makes Integer.parseInt throw
				// NumberFormatException, which this method does not catch.
				if (magicPort.trim().equals("")){
					port = 7;
				}else{
					port = Integer.parseInt(magicPort);
					if (port <= 0){
						port = 7;
					}
				}
			}
			if(waitTimeStr!=null){
				if (waitTimeStr.trim().equals("")){
					waitTime = 5;
				}else{
					waitTime = Integer.parseInt(waitTimeStr);
					if(waitTime<=0){
						waitTime = 5;
					}
				}
			}
			// The WAITTIME put here is replaced at the end by the value read back from the row.
			settingsMap.put("showMsg",true);
			settingsMap.put("ENABLE_WOL_SETTINGS", enableWolAutoSettings);
			settingsMap.put("WAITTIME", waitTime);
		}
		// When a row exists and no save was asked for, the row is left unchanged and its stored
		// values replace the defaults.
		if( !configDO.isEmpty() ){
			Row settingRow = configDO.getFirstRow("WakeUpNowSettings");
			if(saveSettingFlag != null){
				settingRow.set("PORT", port);
				settingRow.set("TIME_INTERVAL",waitTime);
				configDO.updateRow(settingRow);
				SyMUtil.getPersistence().update(configDO);
			}
			waitTime = (Integer)settingRow.get("TIME_INTERVAL");
			port	 = (Integer)settingRow.get("PORT");
		}else{
			DataObject newConfigDO = new WritableDataObject();
			Row settingRow = new Row("WakeUpNowSettings");
			settingRow.set("CUSTOMER_ID", customerId);
			settingRow.set("LOGIN_ID", loginId);
			settingRow.set("PORT", port);
			settingRow.set("TIME_INTERVAL",waitTime);
			newConfigDO.addRow(settingRow);
			SyMUtil.getPersistence().add(newConfigDO);
			waitTime = (Integer)settingRow.get("TIME_INTERVAL");
			port = (Integer)settingRow.get("PORT");
		}
		// Agent settings are handled after the row is written; any failure in that step is logged
		// there and not passed back.
		showOrSaveWOLAutomationSettings(actionToPerform, customerId, enableWolAutoSettings, request);

		settingsMap.put("WAITTIME",waitTime);
		settingsMap.put("CASTTYPE",castType);
		settingsMap.put("NOWPORT",port);
	}

	/**
	 * The only status returned is "saveStatus", and it reflects the agent settings step alone. A
	 * failure writing the row surfaces as DataAccessException instead.
	 */
	public Properties saveWolSettings(Long customerId, Long loginId, String  magicPort, String waitTimeStr, 
			String enableWolAutoSettings) throws DataAccessException{
		Properties saveProps = new Properties();
		int waitTime = 5;
		int port = 7;

		Criteria customerCriteria = new Criteria(new Column("WakeUpNowSettings","CUSTOMER_ID"),(Object)customerId,QueryConstants.EQUAL);
		DataObject configDO = SyMUtil.getPersistence().get("WakeUpNowSettings",customerCriteria);

		if (magicPort != null){
			if (magicPort.trim().equals("")){
				port = 7;
			}else{
				port = Integer.parseInt(magicPort);
				if (port <= 0){
					port = 7;
				}
			}
		}
		if(waitTimeStr!=null){
			if (waitTimeStr.trim().equals("")){
				waitTime = 5;
			}else{
				waitTime = Integer.parseInt(waitTimeStr);
				if(waitTime<=0){
					waitTime = 5;
				}
			}
		}
		if( !configDO.isEmpty() ){
			Row settingRow = configDO.getFirstRow("WakeUpNowSettings");
			settingRow.set("PORT", port);
			settingRow.set("TIME_INTERVAL",waitTime);
			configDO.updateRow(settingRow);
			SyMUtil.getPersistence().update(configDO);
		}else{
			DataObject newConfigDO = new WritableDataObject();
			Row settingRow = new Row("WakeUpNowSettings");
			settingRow.set("CUSTOMER_ID", customerId);
			settingRow.set("LOGIN_ID", loginId);
			settingRow.set("PORT", port);
			settingRow.set("TIME_INTERVAL",waitTime);
			newConfigDO.addRow(settingRow);
			SyMUtil.getPersistence().add(newConfigDO);
		}
		boolean automationSaved = saveWolAutomationSettings(customerId, enableWolAutoSettings);

		saveProps.put("saveStatus", automationSaved ? "true" : "false");
		return saveProps;
	}

	/**
	 * Only the exact actions "saveSettings" and "showSettings" do anything; null or any other
	 * value does nothing.
	 */
	public void showOrSaveWOLAutomationSettings(String actionToPerform, Long customerId, String enableWolAutoSettings, HttpServletRequest request){
		Properties instProps = new Properties();
		try{
			if (actionToPerform != null && actionToPerform.equals("saveSettings")){
				instProps.put("CUSTOMER_ID", customerId);
				if(enableWolAutoSettings!=null){
					instProps.setProperty("ENABLE_WOL_SETTINGS", enableWolAutoSettings);
				}
				AgentSettingsUtil.addOrUpdateAgentPostInstSettings(instProps);
				AgentSettingsUtil.generateAgentSettingsXMLs(customerId);
			}else if (actionToPerform != null && actionToPerform.equals("showSettings")){
				SettingsUtil.getAgentPostInstallSettings(request);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception in showOrSaveWOLAutomationSettings...",ex);
		}
	}

	/**
	 * Builds the same properties as the "saveSettings" branch above, but returns false instead of
	 * hiding the failure.
	 */
	public boolean saveWolAutomationSettings(Long customerId, String enableWolAutoSettings){
		Properties instProps = new Properties();
		try{
			instProps.put("CUSTOMER_ID", customerId);
			if(enableWolAutoSettings!=null){
				instProps.setProperty("ENABLE_WOL_SETTINGS", enableWolAutoSettings);
			}
			AgentSettingsUtil.addOrUpdateAgentPostInstSettings(instProps);
			AgentSettingsUtil.generateAgentSettingsXMLs(customerId);
		}catch(SyMException ex){
			logger.log(Level.WARNING, "Exception in showOrSaveWOLAutomationSettings...",ex);
			return false;
		}
		return true;
	}
}
