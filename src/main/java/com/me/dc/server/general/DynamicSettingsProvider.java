/*
 * Builds support-contact data for the UI from configuration sections read through
 * FrameworkConfigurations, and refreshes that configuration from a downloaded JSON settings file.
 * The care-number and sales lookups read the CARE_NUMBERS_PROPERTIES and SALES_CONTACT_PROPERTIES
 * sections, pick entries for the server's country and fall back to configured defaults. The sync
 * method downloads a settings file and passes each top-level key to FrameworkConfigurations. It
 * then moves the file into the conf folder and records the last-modified time, so the next
 * download can send an If-Modified-Since header.
 */
package com.me.dc.server.general;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.dms.DMSDownloadUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.ems.framework.common.api.utils.AdminCommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicSettingsProvider {

    private static Logger logger = Logger.getLogger(DynamicSettingsProvider.class.getName());
    /**
     * Resolved once when the class loads, so a later change to the server.home system property is
     * not seen; if the property is unset, the path begins with the text "null".
     */
    private static String dynamicSettingsJsonPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "dynamic-settings.json";

    public static final String CARE_NUMBERS_PROPERTIES = "CARE_NUMBERS_PROPERTIES";
    public static final String DEFAULT_TOLL_FREE= "DefaultTollFree";
    public static final String TOLL_FREE        = "TollFree";
    public static final String TELEPHONE        = "Telephone";
    public static final String DID              = "DID";
    public static final String SALES_CONTACT_PROPERTIES = "SALES_CONTACT_PROPERTIES";

    /**
     * A null country code from the provider fails inside the overload's try block and yields the
     * fixed US fallback rather than an exception.
     */
    public static JSONObject getCareNumbersUIListJson() throws Exception{
        return getCareNumbersUIListJson(DCApiFactoryProvider.getCountryProviderApi().getCountryCode());
    }

    public static JSONObject getCareNumbersUIListJson(String countryCode) throws Exception{
        JSONObject careJson = new JSONObject();

        try {
            // Uppercased so the lookups match upper-case keys whatever the caller's case, e.g.
            // "in" becomes "IN".
            countryCode = countryCode.toUpperCase(); // to handle case sensitivity
            logger.log(Level.INFO, "Country code received for conclude initial care number : "+countryCode);

            String defaultTollFree = (String) FrameworkConfigurations.getSpecificPropertyIfExists(CARE_NUMBERS_PROPERTIES, DEFAULT_TOLL_FREE, null);
            JSONObject tollFreeNumbers = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(CARE_NUMBERS_PROPERTIES, TOLL_FREE, null);
            JSONObject telephoneNumbers = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(CARE_NUMBERS_PROPERTIES, TELEPHONE, null);
            JSONObject didNumbers = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(CARE_NUMBERS_PROPERTIES, DID, null);

            Object initialNumber = "";
            // Reported alongside the number so the UI knows which country the initial number
            // belongs to; the default branch replaces it with the default key.
            String initialNumberCountry = countryCode; 

            // Priority: Country Telephone > Country TollFree > Default TollFree
            if(telephoneNumbers.has(countryCode)){
                initialNumber = telephoneNumbers.get(countryCode);
            }
            else if(tollFreeNumbers.has(countryCode)){
                initialNumber = tollFreeNumbers.get(countryCode);
            }
            else {
                // Example: country "XY" is absent from both maps and DefaultTollFree is "US", so
                // the result is tollFreeNumbers["US"] with "US" as the country; if that key is
                // missing too, get throws and the catch block supplies the fixed fallback.
                initialNumber = tollFreeNumbers.get(defaultTollFree);
                initialNumberCountry = defaultTollFree;
            }
            // An entry may hold several numbers as an array; only the first becomes the initial
            // number, while the full maps added below still carry all of them.
            if(initialNumber instanceof JSONArray){
                initialNumber = ((JSONArray)initialNumber).get(0).toString();
            }
            careJson.put("initialCareNumber", initialNumber.toString());
            careJson.put("initialCareCountry", initialNumberCountry);

            careJson.put(TOLL_FREE, tollFreeNumbers);
            careJson.put(TELEPHONE, telephoneNumbers);
            careJson.put(DID, didNumbers);
        } catch(Exception e) {
            // Reached on any failure, such as a missing section, a null map or an absent default
            // key; the three number maps are then not in the result.
            careJson.put("initialCareNumber", "+1 555 010 0000");
            careJson.put("initialCareCountry", "US");
            logger.log(Level.WARNING, "Exception occurred while concat care numbers json : ", e);
        }

        return careJson;
    }
	
	/**
	 * Exceptions are only logged, so callers never see a failed sync; only status 0 changes the
	 * configuration, the stored file or the stored timestamp.
	 */
	public static void syncDynamicSettingsJsonFromCRS() {
        try {
            String downloadFileTempLoc = System.getProperty("server.home") + File.separator + "conf" + File.separator + "User-Conf" + File.separator + "temp-dynamic-settings.json";
            String userSettings = System.getProperty("server.home") + File.separator + "conf" + File.separator + "User-Conf" + File.separator + "user_settings.conf";
            String ifModSinceKey = "care_numbers_if_modified_since";

            Properties headers = new Properties();
            Properties userGeneralProps = FileAccessUtil.readProperties(userSettings);
            // The header is sent only when a non-blank value was stored earlier, so the first run
            // downloads without a condition.
            if(userGeneralProps.containsKey(ifModSinceKey) && userGeneralProps.getProperty(ifModSinceKey).trim().length()>0){
                headers.put("If-Modified-Since", userGeneralProps.getProperty(ifModSinceKey).trim());
                logger.log(Level.INFO, "Headers for crs download : " + headers);
            }

            DownloadStatus downloadStatus = DMSDownloadUtil.getInstance().downloadRequestedFileForComponent("Server", "DynamicSettings", downloadFileTempLoc, null, headers).getDownloadStatus();

            if(downloadStatus.getStatus() == 0){
                logger.log(Level.INFO, "Dynamic Settings json has been download successfully, Going to update the cache.");
                // Parsed before anything is moved; if parsing throws, the previous file and
                // timestamp stay and the next sync retries with the old header.
                JSONObject newSettingsJson = JsonUtils.loadJsonFile(new File(downloadFileTempLoc));
                Iterator<String> keys = newSettingsJson.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    // Keys absent from the downloaded file are not touched here, so their current
                    // configuration values remain.
                    FrameworkConfigurations.temporarilySetFrameworkConfigurations(key, newSettingsJson.get(key));
                }
                // Runs only after every key was applied, replacing any existing settings file.
                Files.move(Paths.get(downloadFileTempLoc), Paths.get(dynamicSettingsJsonPath), StandardCopyOption.REPLACE_EXISTING);

                Properties properties = new Properties();
                // Saved for the next call, where it becomes the If-Modified-Since header value.
                properties.put(ifModSinceKey, downloadStatus.getLastModifiedTime());
                FileAccessUtil.storeProperties(properties, userSettings, true);

                Files.deleteIfExists(Paths.get(downloadFileTempLoc));
            }else if(downloadStatus.getStatus() == 10010){
                logger.log(Level.INFO, "Dynamic Settings json not modified");
            }else{
                logger.log(Level.WARNING, "Dynamic Settings json download failed.");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to sync Dynamic Settings json from crs : ", e);
        }
    }
	
	/**
	 * The country code is fetched outside the try, so a failure there propagates to the caller; a
	 * failure inside the try returns whatever entries were added before it, possibly an empty map.
	 */
	public static Map getSalesDetails() {
		Map<String,Object> salesDetails = new HashMap<>();
		String countryCode = DCApiFactoryProvider.getCountryProviderApi().getCountryCode().toUpperCase();
	    try{
			String defaultCountry = (String) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, "DefaultCountry", null);
			String defaultMailID = (String) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, "DefaultMailID", null);
			String defaultTelephone = (String) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, "DefaultTelephone", null);
			JSONObject salesMailIDs = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, "SalesMailID", null);
			JSONObject telephoneNumbers = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, TELEPHONE, null);
			JSONObject faxNumbers = (JSONObject) FrameworkConfigurations.getSpecificPropertyIfExists(SALES_CONTACT_PROPERTIES, "Fax", null);
			String country;
			// The telephone entry alone decides the reported country: present gives the country
			// code and its first number, absent gives DefaultCountry and DefaultTelephone.
			if(telephoneNumbers.has(countryCode)) {
			    country = countryCode;
			    Object telephone = telephoneNumbers.get(countryCode);
			    if(telephone instanceof JSONArray){
			        salesDetails.put("initialSalesNumber", ((JSONArray)telephone).get(0).toString());
			    }
			    else{
			        salesDetails.put("initialSalesNumber", telephone.toString());
			    }
			}else {
			    country = defaultCountry;
			    salesDetails.put("initialSalesNumber", defaultTelephone);
			}
			// The mail ID falls back independently of the telephone, so the reported country and
			// the mail ID may come from different sources.
			if(salesMailIDs.has(countryCode)) {
			    salesDetails.put("salesMailID", salesMailIDs.get(countryCode));
			}else {
			    salesDetails.put("salesMailID", defaultMailID);
			}
			// Fax has no default, so a country without a fax entry leaves the Fax key out of the
			// result.
			if(faxNumbers.has(countryCode)) {
			    Object countryBasedFax = faxNumbers.get(countryCode);
			    if(countryBasedFax instanceof JSONArray){
			        salesDetails.put("Fax", ((JSONArray)countryBasedFax).get(0).toString());
			    }
			    else{
			        salesDetails.put("Fax", countryBasedFax.toString());
			    }
			}
			salesDetails.put("initialSalesCountry", country);
			// The whole telephone map is converted and returned so the UI can list other
			// countries' numbers.
			salesDetails.put("Telephone", AdminCommonUtil.toMap(telephoneNumbers));
        }
        catch (Exception ex){
            logger.log(Level.WARNING,"error while retrieving sales details ",ex);
        }
		return salesDetails;
	}
}
