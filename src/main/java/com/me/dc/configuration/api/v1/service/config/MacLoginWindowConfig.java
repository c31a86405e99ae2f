/*
 * Maps the login-window form to a single LoginWindowsettings row and back. setConfigProps fills
 * loginWindowText and the values map, keyed by column, by walking FLAGS and COUNTS and applying
 * their defaults. getDataObject copies that map, column by column, into the row for the first
 * configuration. populateConfigDetails walks the same two tables to turn columns back into form
 * keys, so a setting added to FLAGS or COUNTS is written and read with no other change in this
 * class.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Mac's login window, one LoginWindowsettings row: its message, the buttons and accounts it
 * shows, the logins it allows, the idle times (minutes, 0 none) for logging out and for the
 * screen saver, under the names the configuration report reads for the login window.
 */
public class MacLoginWindowConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String LOGIN_WINDOW_TEXT = "loginWindowText";

	/** The form key, the LoginWindowsettings column and the default of each flag. */
	private static final Object[][] FLAGS = {{"showShutdownButton", "SHOW_SHUTDOWN_BUTTON", true}, {"showFullName", "SHOW_FULL_NAME", false},
			{"showLocalUsers", "SHOW_LOCAL_USERS", true}, {"showMobileAccounts", "SHOW_MOBILE_ACCOUNTS", true}, {"includeNetworkUser", "INCLUDE_NETWORK_USER", false},
			{"showAdminUsers", "SHOW_ADMIN_USERS", true}, {"showOtherUsers", "SHOW_OTHER_USERS", false}, {"disableAutoLogin", "DISABLE_AUTO_LOGIN", false},
			{"enableConsoleLogin", "ENABLE_CONSOLE_LOGIN", false}, {"enableExternalAccounts", "ENABLE_EXTERNAL_ACCOUNTS", false},
			{"allowGuestAccount", "ALLOW_GUEST_ACCOUNT", false}, {"allowMultipleSession", "ALLOW_MULTIPLE_SESSION", true},
			{"askForPasswordInScreenSaver", "ASK_PASSWORD_IN_SCREEN_SAVER", false}};
	/** The form key and LoginWindowsettings column of each count; each defaults to 0. */
	private static final String[][] COUNTS = {{"showPasswordHintAfter", "SHOW_PASSWORD_HINT_AFTER"}, {"autoLogoutDelay", "AUTO_LOGOUT_DELAY"},
			{"windowIdleTimeForScreenSaver", "SCREEN_SAVER_IDLE_TIME"}};

	/**
	 * An absent text is stored as an empty string, not null.
	 */
	private String loginWindowText = "";
	/**
	 * Maps column name to value, in FLAGS order and then COUNTS order. Only setConfigProps fills
	 * it, so before that call the row gets just the ID and the text.
	 */
	private LinkedHashMap values = new LinkedHashMap();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// Flags must be Booleans and counts numbers; anything else is missing input.
		try {
			// A text that is not a String throws ClassCastException, which the catch turns into
			// the missing-input error.
			loginWindowText = configHash.get(LOGIN_WINDOW_TEXT) == null ? "" : (String) configHash.get(LOGIN_WINDOW_TEXT);
			for (Object[] flag : FLAGS) {
				// A null flag takes the third FLAGS entry, so an absent showShutdownButton stores
				// true. A string "true" fails the Boolean cast and is reported as missing input.
				values.put(flag[1], configHash.get(flag[0]) == null ? flag[2] : (Boolean) configHash.get(flag[0]));
			}
			for (String[] count : COUNTS) {
				// Counts go through toString and Integer.valueOf. Both 5 and "5" store 5, while
				// 5.0 or "five" throw NumberFormatException and become missing input; negative
				// numbers pass.
				values.put(count[1], configHash.get(count[0]) == null ? 0 : Integer.valueOf(configHash.get(count[0]).toString()));
			}
		} catch (Exception e) {
			configActionlog.log(Level.WARNING, "Exception while setting Login Window config properties...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one login window.
			MacLoginWindowConfig loginWindowConfig = (MacLoginWindowConfig) configDetails[0];
			Row settingsRow = new Row("LoginWindowsettings");
			// The settings row takes the ID of the ConfigData row the data object must already
			// carry.
			settingsRow.set("CONFIG_DATA_ID", dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID"));
			settingsRow.set("LOGIN_WINDOW_TEXT", loginWindowConfig.loginWindowText);
			// Each map key is already a LoginWindowsettings column, so no name lookup is needed
			// here.
			for (Object column : loginWindowConfig.values.keySet()) {
				settingsRow.set((String) column, loginWindowConfig.values.get(column));
			}
			dataObject.addRow(settingsRow);
			configActionlog.log(Level.INFO, "Config DO constructed for Login Window Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Login Window Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			if (configDO.containsTable("LoginWindowsettings")) {
				// Only one row is read; the result holds that one entry, or nothing when the table
				// is absent.
				Row settingsRow = configDO.getRow("LoginWindowsettings");
				LinkedHashMap loginWindowHash = new LinkedHashMap();
				loginWindowHash.put(LOGIN_WINDOW_TEXT, settingsRow.get("LOGIN_WINDOW_TEXT"));
				for (Object[] flag : FLAGS) {
					// Values come back exactly as the row holds them; no defaults are applied to
					// nulls on the way out.
					loginWindowHash.put(flag[0], settingsRow.get((String) flag[1]));
				}
				for (String[] count : COUNTS) {
					loginWindowHash.put(count[0], settingsRow.get(count[1]));
				}
				configDetailsArray.add(loginWindowHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Login Window Config.", exp);
			// Read failures are logged and rethrown as SyMException 1002, matching the code the
			// other configurations use.
			throw new SyMException(1002, exp);
		}
	}
}
