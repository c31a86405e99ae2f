/*
 * Converts Outlook options between the request's keys and four one-row tables. setConfigProps
 * reads each option into a field, falling back to the defaults the fields start with, and turns
 * the mail format name into a numeric code. getDataObject writes the first configuration's fields
 * into the four rows, all tied to the ConfigData row's ID. populateConfigDetails reads the four
 * rows back and turns the code into a name again; the key constants serve both directions, so
 * renaming one changes input and output alike.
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
 * The user's Microsoft Outlook options, one set a configuration: general (OutlookGenConfig: empty
 * the deleted items on exit, the default reminder in minutes), mail (OutlookMailConfig: the format
 * new mails are written in, keep copies of sent mails), message (OutlookMsgConfig: ask for read and
 * delivery receipts) and spelling (OutlookSpellChkConfig) options.
 */
public class OutlookConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String EMPTY_DELETED_ITEMS = "emptyDeletedItemsOnExit";
	public static final String REMINDER_TIME = "defaultReminderTime";
	public static final String MAIL_FORMAT = "mailFormat";
	public static final String SAVE_SENT_ITEMS = "saveSentItems";
	public static final String READ_RECEIPT = "requestReadReceipt";
	public static final String DELIVERY_RECEIPT = "requestDeliveryReceipt";
	public static final String CHECK_SPELLING = "checkSpellingBeforeSend";
	public static final String IGNORE_UPPERCASE = "ignoreWordsInUppercase";
	public static final String IGNORE_NUMBERS = "ignoreWordsWithNumbers";

	/** The mail formats by their stored code (1 HTML, 2 rich text, 3 plain text). */
	private static final String[] MAIL_FORMATS = {"html", "richText", "plainText"};

	/**
	 * These starting values match the literal defaults in setConfigProps and flag calls, so the
	 * two must be changed together.
	 */
	private boolean emptyDeletedItemsOnExit = false;
	private Integer defaultReminderTime = 15;
	/**
	 * Code 1 is html, following the order of MAIL_FORMATS.
	 */
	private Integer mailFormat = 1;
	private boolean saveSentItems = true;
	private boolean requestReadReceipt = false;
	private boolean requestDeliveryReceipt = false;
	private boolean checkSpellingBeforeSend = false;
	private boolean ignoreWordsInUppercase = false;
	private boolean ignoreWordsWithNumbers = false;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// Absent options keep their defaults; flags must be Booleans and the reminder a number,
		// else the input is reported missing.
		try {
			emptyDeletedItemsOnExit = flag(configHash, EMPTY_DELETED_ITEMS, false);
			// Takes a number or a numeric string, so 30 and "30" both give 30; "30 min" throws and
			// is reported as missing input.
			defaultReminderTime = configHash.get(REMINDER_TIME) == null ? 15 : Integer.valueOf(configHash.get(REMINDER_TIME).toString());
			// An absent format means html; a value that is not a String fails the cast.
			String format = configHash.get(MAIL_FORMAT) == null ? MAIL_FORMATS[0] : (String) configHash.get(MAIL_FORMAT);
			// Reset before matching, so an unknown name such as "markdown" leaves code 1 (html)
			// instead of a value from an earlier call.
			mailFormat = 1;
			for (int i = 0; i < MAIL_FORMATS.length; i++) {
				// Names match ignoring case: "PlainText" hits index 2 and stores 3.
				if (MAIL_FORMATS[i].equalsIgnoreCase(format)) {
					mailFormat = i + 1;
				}
			}
			saveSentItems = flag(configHash, SAVE_SENT_ITEMS, true);
			requestReadReceipt = flag(configHash, READ_RECEIPT, false);
			requestDeliveryReceipt = flag(configHash, DELIVERY_RECEIPT, false);
			checkSpellingBeforeSend = flag(configHash, CHECK_SPELLING, false);
			ignoreWordsInUppercase = flag(configHash, IGNORE_UPPERCASE, false);
			ignoreWordsWithNumbers = flag(configHash, IGNORE_NUMBERS, false);
		} catch (Exception e) {
			configActionlog.log(Level.WARNING, "Exception while setting Outlook config properties...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
	}

	/**
	 * Null returns the given default. A value that is not a Boolean, such as the string "true",
	 * throws ClassCastException, which setConfigProps turns into the missing-input error.
	 */
	private static boolean flag(LinkedHashMap configHash, String key, boolean defaultValue) {
		return configHash.get(key) == null ? defaultValue : (Boolean) configHash.get(key);
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Only the first configuration is used: a configuration holds one set of options.
			OutlookConfig outlookConfig = (OutlookConfig) configDetails[0];
			// Shared by all four rows; the data object must already hold the ConfigData row.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			// Rows are added in the order general, mail, message, spelling; populateConfigDetails
			// reads the same four tables.
			Row genRow = new Row("OutlookGenConfig");
			genRow.set("CONFIG_DATA_ID", configDataID);
			genRow.set("EMPTY_DELETED_ITEMS_ON_EXIT", outlookConfig.emptyDeletedItemsOnExit);
			genRow.set("DEFAULT_REMINDER_TIME", outlookConfig.defaultReminderTime);
			dataObject.addRow(genRow);
			Row mailRow = new Row("OutlookMailConfig");
			mailRow.set("CONFIG_DATA_ID", configDataID);
			mailRow.set("MAIL_FORMAT", outlookConfig.mailFormat);
			mailRow.set("SAVE_SENT_ITEMS", outlookConfig.saveSentItems);
			dataObject.addRow(mailRow);
			Row msgRow = new Row("OutlookMsgConfig");
			msgRow.set("CONFIG_DATA_ID", configDataID);
			msgRow.set("REQUEST_READ_RECEIPT", outlookConfig.requestReadReceipt);
			msgRow.set("REQUEST_DELIVERY_RECEIPT", outlookConfig.requestDeliveryReceipt);
			dataObject.addRow(msgRow);
			Row spellRow = new Row("OutlookSpellChkConfig");
			spellRow.set("CONFIG_DATA_ID", configDataID);
			spellRow.set("CHECK_BEFORE_SEND", outlookConfig.checkSpellingBeforeSend);
			spellRow.set("IGNORE_UPPERCASE", outlookConfig.ignoreWordsInUppercase);
			spellRow.set("IGNORE_WORDS_WITH_NUMBERS", outlookConfig.ignoreWordsWithNumbers);
			dataObject.addRow(spellRow);
			configActionlog.log(Level.INFO, "Config DO constructed for Outlook Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Outlook Config.", ex);
			// Build failures, including a detail of another type, are logged and rethrown as
			// SyMException 1001.
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// Whether there is anything to return depends only on the general table being present;
			// the other three rows are fetched along with it.
			if (configDO.containsTable("OutlookGenConfig")) {
				Row genRow = configDO.getRow("OutlookGenConfig");
				Row mailRow = configDO.getRow("OutlookMailConfig");
				Row msgRow = configDO.getRow("OutlookMsgConfig");
				Row spellRow = configDO.getRow("OutlookSpellChkConfig");
				LinkedHashMap outlookHash = new LinkedHashMap();
				outlookHash.put(EMPTY_DELETED_ITEMS, genRow.get("EMPTY_DELETED_ITEMS_ON_EXIT"));
				outlookHash.put(REMINDER_TIME, genRow.get("DEFAULT_REMINDER_TIME"));
				// The stored code is cast to Integer and unboxed.
				int format = (Integer) mailRow.get("MAIL_FORMAT");
				// Codes 1 to 3 map back to their names, so 2 gives richText; any other code, such
				// as 0 or 7, comes back as html.
				outlookHash.put(MAIL_FORMAT, MAIL_FORMATS[format >= 1 && format <= MAIL_FORMATS.length ? format - 1 : 0]);
				outlookHash.put(SAVE_SENT_ITEMS, mailRow.get("SAVE_SENT_ITEMS"));
				outlookHash.put(READ_RECEIPT, msgRow.get("REQUEST_READ_RECEIPT"));
				outlookHash.put(DELIVERY_RECEIPT, msgRow.get("REQUEST_DELIVERY_RECEIPT"));
				outlookHash.put(CHECK_SPELLING, spellRow.get("CHECK_BEFORE_SEND"));
				outlookHash.put(IGNORE_UPPERCASE, spellRow.get("IGNORE_UPPERCASE"));
				outlookHash.put(IGNORE_NUMBERS, spellRow.get("IGNORE_WORDS_WITH_NUMBERS"));
				configDetailsArray.add(outlookHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Outlook Config.", exp);
			// Read failures are logged and rethrown as SyMException 1002.
			throw new SyMException(1002, exp);
		}
	}
}
