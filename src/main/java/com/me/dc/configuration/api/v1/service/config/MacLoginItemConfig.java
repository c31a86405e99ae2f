/*
 * Turns a request's login items into LoginItems_OSX rows and reads them back. setConfigProps
 * checks each item and keeps its path and hide flag in input order. getDataObject writes one row
 * per distinct path across all the configurations passed, each under the CONFIG_DATA_ID of the
 * data object's first ConfigData row. populateConfigDetails gathers every stored row into a single
 * detail entry, using the same keys the input uses.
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
 * The apps, documents or folders a Mac opens at login: each detail entry holds a list of items
 * (path, and whether the item is hidden when it opens), one LoginItems_OSX row each, under the
 * names the configuration report reads for login items.
 */
public class MacLoginItemConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String LOGIN_ITEMS = "loginWindowItems";
	public static final String PATH = "path";
	public static final String HIDE = "hide";

	/** Each item: path, hidden. */
	private List<Object[]> loginItems = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// The items value must be a non-empty List; null, a map or an empty list are all rejected
		// before any item is read.
		if (!(configHash.get(LOGIN_ITEMS) instanceof List) || ((List) configHash.get(LOGIN_ITEMS)).isEmpty()) {
			configActionlog.log(Level.SEVERE, "Input fields missing in Login Items Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		for (Object item : (List) configHash.get(LOGIN_ITEMS)) {
			LinkedHashMap itemHash = (LinkedHashMap) item;
			// A path that is null or only whitespace fails the whole call; items added by earlier
			// iterations stay in loginItems.
			if (itemHash.get(PATH) == null || itemHash.get(PATH).toString().trim().isEmpty()) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
			// The path is kept untrimmed, so " /Apps/Mail.app " is stored with its spaces. Only a
			// Boolean true marks the item hidden; a missing hide or any other value stores false.
			loginItems.add(new Object[]{itemHash.get(PATH).toString(), Boolean.TRUE.equals(itemHash.get(HIDE))});
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Every row links to the configuration through this ID, so the data object must
			// already hold a ConfigData row.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			List<Object> paths = new ArrayList<>();
			for (Configuration configDetail : configDetails) {
				// Paths are compared across all configurations with String equality. "/A" in the
				// first and "/A" in the second give one row with the first one's hide flag, while
				// "/a" gives a second row.
				for (Object[] item : ((MacLoginItemConfig) configDetail).loginItems) {
					// A path given twice is kept once.
					if (paths.contains(item[0])) {
						continue;
					}
					paths.add(item[0]);
					Row itemRow = new Row("LoginItems_OSX");
					itemRow.set("CONFIG_DATA_ID", configDataID);
					itemRow.set("ITEM_PATH", item[0]);
					itemRow.set("HIDE_ITEM", item[1]);
					dataObject.addRow(itemRow);
				}
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Login Items Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Login Items Config.", ex);
			// Any failure, including a detail that is not a MacLoginItemConfig, is logged and
			// rethrown as SyMException 1001.
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// Without the table the result is an empty list. With it, every row goes into one
			// entry, so items from several input entries come back as one list.
			if (configDO.containsTable("LoginItems_OSX")) {
				ArrayList items = new ArrayList();
				Iterator itemRows = configDO.getRows("LoginItems_OSX");
				while (itemRows.hasNext()) {
					Row itemRow = (Row) itemRows.next();
					LinkedHashMap itemHash = new LinkedHashMap();
					itemHash.put(PATH, itemRow.get("ITEM_PATH"));
					itemHash.put(HIDE, itemRow.get("HIDE_ITEM"));
					items.add(itemHash);
				}
				LinkedHashMap loginItemHash = new LinkedHashMap();
				loginItemHash.put(LOGIN_ITEMS, items);
				configDetailsArray.add(loginItemHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Login Items Config.", exp);
			// Read failures are logged and rethrown as SyMException 1002.
			throw new SyMException(1002, exp);
		}
	}
}
