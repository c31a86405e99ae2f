/*
 * Turns a browser form into database rows and back. setConfigProps reads the form map into flags
 * for four browsers, a home page and lists of favourite and Firefox preference items, and each
 * item parses its own sub-map. getDataObject writes those fields under the id of the first
 * ConfigData row. populateConfigDetails reads the stored tables back into a single map with the
 * keys the form uses. Each favourite gets a ConfigDataItem row, numbered in list order, while the
 * Firefox preferences are written directly under the configuration.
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
 * The user's browsers, one set a configuration: the browsers it applies to (BrowserConfig, whose
 * flags the configuration tracker counts), the home page (IEHomepageConfig), the favourites
 * (BrowserFavourites, each an item, ConfigDataItem, with its IEFavoritesConfig row) and the
 * Firefox preferences (FirefoxConfigurationEditor, BrowserConfigParams rows).
 */
public class BrowserConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String HOME_PAGE = "homePage";
	public static final String FAVOURITES = "favourites";
	public static final String FIREFOX_PREFERENCES = "firefoxPreferences";

	/** The browser flags: form key and BrowserConfig column. */
	private static final String[][] BROWSERS = {{"internetExplorer", "INTERNET_EXPLORER"}, {"googleChrome", "GOOGLE_CHROME"}, {"firefox", "FIREFOX"}, {"edge", "EDGE"}};
	/**
	 * The stored FF_VALUE_TYPE code is used as an index into these Firefox value types when
	 * reading back: 0 is boolean, 1 integer and 2 string, and string is also the fallback.
	 */
	private static final String[] FIREFOX_TYPES = {"boolean", "integer", "string"};

	/**
	 * Index i holds the flag for BROWSERS[i], so each form key stays paired with its column, and a
	 * new browser needs only a new pair in BROWSERS.
	 */
	private Boolean[] browsers = new Boolean[BROWSERS.length];
	private String homePage = "";
	private List<BrowserFavourites> favourites = new ArrayList<>();
	private List<FirefoxConfigurationEditor> preferences = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		boolean anyBrowser = false;
		for (int i = 0; i < BROWSERS.length; i++) {
			// Only a real Boolean true counts; a missing key, null or the string "true" leaves the
			// flag false. For {"firefox": true} the flags become false, false, true, false and
			// anyBrowser ends true.
			browsers[i] = Boolean.TRUE.equals(configHash.get(BROWSERS[i][0]));
			anyBrowser |= browsers[i];
		}
		// A browser configuration applies to one browser at least.
		if (!anyBrowser) {
			configActionlog.log(Level.SEVERE, "Input fields missing in Browser Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		// A missing home page is kept as the empty string, which getDataObject then writes to
		// HOMEPAGE_URL.
		homePage = configHash.get(HOME_PAGE) == null ? "" : (String) configHash.get(HOME_PAGE);
		if (configHash.get(FAVOURITES) != null) {
			// Each list element must be a map for one favourite. Favourites are appended in input
			// order, and that order later becomes their execution order.
			for (Object favourite : (List) configHash.get(FAVOURITES)) {
				BrowserFavourites favouriteItem = new BrowserFavourites();
				favouriteItem.setConfigProps((LinkedHashMap) favourite, props);
				favourites.add(favouriteItem);
			}
		}
		if (configHash.get(FIREFOX_PREFERENCES) != null) {
			for (Object preference : (List) configHash.get(FIREFOX_PREFERENCES)) {
				FirefoxConfigurationEditor preferenceItem = new FirefoxConfigurationEditor();
				preferenceItem.setConfigProps((LinkedHashMap) preference, props);
				preferences.add(preferenceItem);
			}
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one browser setting.
			BrowserConfig browserConfig = (BrowserConfig) configDetails[0];
			// The ConfigData row must already be in the DataObject, because its id keys every row
			// added below.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			Row browserRow = new Row("BrowserConfig");
			browserRow.set("CONFIG_DATA_ID", configDataID);
			for (int i = 0; i < BROWSERS.length; i++) {
				browserRow.set(BROWSERS[i][1], browserConfig.browsers[i]);
			}
			dataObject.addRow(browserRow);
			Row homePageRow = new Row("IEHomepageConfig");
			homePageRow.set("CONFIG_DATA_ID", configDataID);
			homePageRow.set("HOMEPAGE_URL", browserConfig.homePage);
			dataObject.addRow(homePageRow);
			// Favourites get EXECUTION_ORDER 0, 1, 2 and so on in the order setConfigProps
			// appended them. Each favourite's own row is linked to its item through the item's
			// CONFIG_DATA_ITEM_ID.
			int order = 0;
			for (BrowserFavourites favourite : browserConfig.favourites) {
				Row itemRow = new Row("ConfigDataItem");
				itemRow.set("CONFIG_DATA_ID", configDataID);
				itemRow.set("EXECUTION_ORDER", order++);
				dataObject.addRow(itemRow);
				dataObject.addRow(favourite.getRow(itemRow.get("CONFIG_DATA_ITEM_ID")));
			}
			for (FirefoxConfigurationEditor preference : browserConfig.preferences) {
				dataObject.addRow(preference.getRow(configDataID));
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Browser Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Browser Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// With no BrowserConfig table the result is an empty list, not a map of defaults.
			if (configDO.containsTable("BrowserConfig")) {
				// A single map is built for the whole configuration from the table's row.
				Row browserRow = configDO.getRow("BrowserConfig");
				LinkedHashMap browserHash = new LinkedHashMap();
				for (String[] browser : BROWSERS) {
					browserHash.put(browser[0], browserRow.get(browser[1]));
				}
				Row homePageRow = configDO.getRow("IEHomepageConfig");
				// A missing home page row reads back as the empty string, which matches what
				// setConfigProps stores for a missing key.
				browserHash.put(HOME_PAGE, homePageRow == null ? "" : homePageRow.get("HOMEPAGE_URL"));
				ArrayList favouriteList = new ArrayList();
				Iterator favouriteRows = configDO.getRows("IEFavoritesConfig");
				while (favouriteRows.hasNext()) {
					Row favouriteRow = (Row) favouriteRows.next();
					LinkedHashMap favouriteHash = new LinkedHashMap();
					// ACTION 1 reads as "add"; any other stored value, null included, reads as
					// "remove".
					favouriteHash.put(BrowserFavourites.OPERATION, Integer.valueOf(1).equals(favouriteRow.get("ACTION")) ? "add" : "remove");
					favouriteHash.put(BrowserFavourites.NAME, favouriteRow.get("FAVORITE_NAME"));
					favouriteHash.put(BrowserFavourites.FOLDER, favouriteRow.get("FOLDER_PATH"));
					favouriteHash.put(BrowserFavourites.URL, favouriteRow.get("TARGET_URL"));
					favouriteList.add(favouriteHash);
				}
				browserHash.put(FAVOURITES, favouriteList);
				ArrayList preferenceList = new ArrayList();
				Iterator preferenceRows = configDO.getRows("BrowserConfigParams");
				while (preferenceRows.hasNext()) {
					Row preferenceRow = (Row) preferenceRows.next();
					LinkedHashMap preferenceHash = new LinkedHashMap();
					boolean isAdd = Integer.valueOf(1).equals(preferenceRow.get("FF_OPERATION"));
					preferenceHash.put(FirefoxConfigurationEditor.OPERATION, isAdd ? "add" : "remove");
					preferenceHash.put(FirefoxConfigurationEditor.PREFERENCE_NAME, preferenceRow.get("FF_KEY"));
					// Only an add keeps a type and value (FirefoxConfigurationEditor.getRow).
					if (isAdd) {
						Object type = preferenceRow.get("FF_VALUE_TYPE");
						// A type that is not an Integer in range falls back to "string". For
						// example, a stored 1 gives "integer", while a stored 7 or null gives
						// index 2, "string".
						preferenceHash.put(FirefoxConfigurationEditor.DATA_TYPE, FIREFOX_TYPES[type instanceof Integer && (Integer) type >= 0 && (Integer) type < FIREFOX_TYPES.length ? (Integer) type : 2]);
						preferenceHash.put(FirefoxConfigurationEditor.VALUE, preferenceRow.get("FF_VALUES"));
					}
					preferenceList.add(preferenceHash);
				}
				browserHash.put(FIREFOX_PREFERENCES, preferenceList);
				configDetailsArray.add(browserHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Browser Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
