/*
 * Converts a firewall form to rows and back. setConfigProps maps the status string to a code,
 * parses each port through FirewallPortConfigItem, keeps each rule as a three-string array and
 * then checks the required fields. getDataObject writes these under the id of the first ConfigData
 * row and gives each rule a ConfigDataItem numbered in list order. populateConfigDetails turns the
 * stored codes back into the same form strings, with fallbacks for codes that have no name.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The computer's Windows firewall, one set a configuration: whether the firewall is switched on
 * (FirewallConfig), the ports it allows or blocks (FirewallPortConfigItem, FirewallPortConfig rows)
 * and the existing rules it enables or disables, each an item (ConfigDataItem) with its
 * FirewallRule row, whose names and groups the firewall rule and group lists offer.
 */
public class FirewallConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String FIREWALL_STATUS = "firewallStatus";
	public static final String PORTS = "ports";
	public static final String RULES = "rules";
	public static final String RULE_NAME = "ruleName";
	public static final String GROUP_NAME = "groupName";
	public static final String RULE_ACTION = "action";

	/** The firewall states by their stored code: 0 off, 1 on, 2 left as it is. */
	private static final String[] STATUSES = {"disable", "enable", "doNotModify"};
	/** The port actions by the codes FirewallPortConfigItem stores. */
	private static final String[] PORT_ACTIONS = {"allow", "", "doNotModify", "", "block"};

	/**
	 * The default is 2, doNotModify, and setConfigProps resets the field to 2 before matching.
	 */
	private Integer firewallStatus = 2;
	private List<FirewallPortConfigItem> ports = new ArrayList<>();
	/**
	 * Each rule is stored as {name, group, action}; the group defaults to the empty string and the
	 * action to "enable".
	 */
	private List<String[]> rules = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// Any exception while parsing, such as a status that is not a string or a port entry that
		// is not a map, is logged and rethrown as the input-missing DCAPIException.
		try {
			// The status is matched ignoring case, so "Enable" gives 1, while a missing or unknown
			// value such as "off" keeps code 2.
			String status = configHash.get(FIREWALL_STATUS) == null ? STATUSES[2] : (String) configHash.get(FIREWALL_STATUS);
			firewallStatus = 2;
			for (int i = 0; i < STATUSES.length; i++) {
				if (STATUSES[i].equalsIgnoreCase(status)) {
					firewallStatus = i;
				}
			}
			if (configHash.get(PORTS) != null) {
				for (Object port : (List) configHash.get(PORTS)) {
					FirewallPortConfigItem portItem = new FirewallPortConfigItem();
					portItem.setConfigProps((LinkedHashMap) port, props);
					ports.add(portItem);
				}
			}
			if (configHash.get(RULES) != null) {
				for (Object rule : (List) configHash.get(RULES)) {
					LinkedHashMap ruleHash = (LinkedHashMap) rule;
					String action = ruleHash.get(RULE_ACTION) == null ? "enable" : (String) ruleHash.get(RULE_ACTION);
					rules.add(new String[]{(String) ruleHash.get(RULE_NAME), ruleHash.get(GROUP_NAME) == null ? "" : (String) ruleHash.get(GROUP_NAME), action});
				}
			}
		} catch (Exception e) {
			configActionlog.log(Level.WARNING, "Exception while setting Firewall config properties...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
		// A port needs its number and protocol and a rule its name.
		for (FirewallPortConfigItem port : ports) {
			// These checks run after parsing and throw directly, so they skip the warning log in
			// the catch above.
			if (port.port.isEmpty() || port.protocol.isEmpty()) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
		}
		for (String[] rule : rules) {
			if (rule[0] == null || rule[0].isEmpty()) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one firewall setting.
			FirewallConfig firewallConfig = (FirewallConfig) configDetails[0];
			// The ConfigData row must already exist, because its id keys the status, port and item
			// rows.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			Row firewallRow = new Row("FirewallConfig");
			firewallRow.set("CONFIG_DATA_ID", configDataID);
			firewallRow.set("FIREWALL_STATUS", firewallConfig.firewallStatus);
			dataObject.addRow(firewallRow);
			for (FirewallPortConfigItem port : firewallConfig.ports) {
				Row portRow = new Row("FirewallPortConfig");
				portRow.set("CONFIG_DATA_ID", configDataID);
				portRow.set("PORT", port.port);
				portRow.set("PROTOCOL", port.protocol);
				portRow.set("PORT_FRIENDLY_NAME", port.portDisplayName);
				// The port's action code is written exactly as FirewallPortConfigItem holds it;
				// PORT_ACTIONS names those codes when reading back.
				portRow.set("ACTION", port.action);
				dataObject.addRow(portRow);
			}
			// Rules get EXECUTION_ORDER 0, 1, 2 in input order. Each FirewallRule row points at
			// its item through CONFIG_DATA_ITEM_ID, so the item row is added first.
			int order = 0;
			for (String[] rule : firewallConfig.rules) {
				Row itemRow = new Row("ConfigDataItem");
				itemRow.set("CONFIG_DATA_ID", configDataID);
				itemRow.set("EXECUTION_ORDER", order++);
				dataObject.addRow(itemRow);
				Row ruleRow = new Row("FirewallRule");
				ruleRow.set("CONFIG_DATA_ITEM_ID", itemRow.get("CONFIG_DATA_ITEM_ID"));
				ruleRow.set("RULE_NAME", rule[0]);
				ruleRow.set("GROUP_NAME", rule[1]);
				// 1 enables the rule; any other action disables it.
				ruleRow.set("RULE_ACTION", rule[2].equalsIgnoreCase("enable") ? 1 : 0);
				dataObject.addRow(ruleRow);
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Firewall Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Firewall Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			if (configDO.containsTable("FirewallConfig")) {
				LinkedHashMap firewallHash = new LinkedHashMap();
				// The cast needs a stored Integer, and a null status fails the unboxing and is
				// reported as SyMException 1002. A status outside 0..2, such as 5, reads back as
				// "doNotModify".
				int status = (Integer) configDO.getRow("FirewallConfig").get("FIREWALL_STATUS");
				firewallHash.put(FIREWALL_STATUS, STATUSES[status >= 0 && status < STATUSES.length ? status : 2]);
				ArrayList portList = new ArrayList();
				Iterator portRows = configDO.getRows("FirewallPortConfig");
				while (portRows.hasNext()) {
					Row portRow = (Row) portRows.next();
					LinkedHashMap portHash = new LinkedHashMap();
					int action = (Integer) portRow.get("ACTION");
					// Codes 0, 2 and 4 read back as allow, doNotModify and block. Codes 1 and 3,
					// whose names are empty, and any code outside 0..4 also read back as "block".
					portHash.put(FirewallPortConfigItem.ACTION, action >= 0 && action < PORT_ACTIONS.length && !PORT_ACTIONS[action].isEmpty() ? PORT_ACTIONS[action] : "block");
					portHash.put(FirewallPortConfigItem.PORT, portRow.get("PORT"));
					portHash.put(FirewallPortConfigItem.PROTOCOL, portRow.get("PROTOCOL"));
					portHash.put(FirewallPortConfigItem.PORT_FRIENDLY_NAME, portRow.get("PORT_FRIENDLY_NAME"));
					portList.add(portHash);
				}
				firewallHash.put(PORTS, portList);
				// The rules are items of the configuration, read with the items' tables.
				ArrayList ruleList = new ArrayList();
				// Nothing here sorts by EXECUTION_ORDER; rules come back in the order getRows
				// yields them.
				Iterator ruleRows = configDO.getRows("FirewallRule");
				while (ruleRows.hasNext()) {
					Row ruleRow = (Row) ruleRows.next();
					LinkedHashMap ruleHash = new LinkedHashMap();
					ruleHash.put(RULE_NAME, ruleRow.get("RULE_NAME"));
					ruleHash.put(GROUP_NAME, ruleRow.get("GROUP_NAME"));
					// RULE_ACTION 1 reads as "enable" and any other value as "disable", matching
					// the 1 or 0 that getDataObject writes.
					ruleHash.put(RULE_ACTION, Integer.valueOf(1).equals(ruleRow.get("RULE_ACTION")) ? "enable" : "disable");
					ruleList.add(ruleHash);
				}
				firewallHash.put(RULES, ruleList);
				configDetailsArray.add(firewallHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Firewall Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
