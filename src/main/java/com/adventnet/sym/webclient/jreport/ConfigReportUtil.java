/*
 * Builds report rows that describe the configurations of a collection. Each row is a two-entry
 * Hashtable of PARAMETER_NAME and PARAMETER_VALUE, appended to a List by putHashInList.
 * getPatchCollectionDetails and getCollectionDetails load the collection's configuration
 * DataObjects through ConfigUtil and flatten each one's own table rows into such a list, keyed by
 * the configuration's label. getModernConfigdetails instead asks ConfigDeployService for one
 * configuration's details and, by configuration id, hands them to one of many policy helpers;
 * these append label and value rows, "Details"/"value" pairs and "<linebreak>" separator rows to
 * the single list passed down. Visible labels come from getI18NKeyValue, which retries a missing
 * message with the session locale, and the remaining members are code-to-key formatters, file and
 * folder option writers, and schedule constants whose weekday and month values are bit flags
 * tested with isSet.
 */
package com.adventnet.sym.webclient.jreport;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.sym.start.util.DateTime;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.Locale;

/**
 * Holds only static members and is never instantiated; the logger below is the only shared state,
 * so no method depends on another having been called first.
 */
public class ConfigReportUtil {

    /**
     * Fully qualified class name, used only to name the logger on the next line.
     */
    static String className = ConfigReportUtil.class.getName();
    /**
     * Logger shared by every method here: failures are logged at WARNING before being wrapped or
     * swallowed, and getConfigDetails logs its row count at FINE.
     */
    static Logger out = Logger.getLogger(className);

    /**
     * Loads every configuration DataObject of the collection through ConfigUtil.getConfigurations
     * and maps each one to its flattened parameter rows from getConfigDetails. The key is the
     * configuration's LABEL plus its position, so two configurations labelled "Proxy" become
     * "Proxy_0" and "Proxy_1". A Hashtable keeps no order, so the numeric suffix is the only
     * record of the collection order. DataAccessException and SyMException are both logged and
     * rethrown as a SyMException with code 1001 that keeps the original as its cause.
     */
    public static Hashtable getPatchCollectionDetails(Long collectionID, HttpServletRequest request) throws SyMException {
        List configDOs = new ArrayList();
        List childList = new ArrayList();
        Hashtable masterHash = new Hashtable();
        try{
            // Each element is cast to DataObject below; a collection with no configurations gives
            // an empty Hashtable rather than an exception.
            configDOs = ConfigUtil.getConfigurations(collectionID);
            for(int i=0; i<configDOs.size();i++) {
                Row configDataRow = null;
                DataObject configDO = (DataObject) configDOs.get(i);
                // Only the first ConfigData row of each DataObject is read, and its CONFIG_ID must
                // be an Integer or the cast throws ClassCastException.
                configDataRow = configDO.getFirstRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                // The label comes from the configuration's parameters, not from the DataObject; a
                // missing LABEL yields the key "null_0", "null_1" and so on, because string
                // concatenation turns null into "null".
                Properties prop = ConfigUtil.getConfigurationParams(configID);
                String configName = (String) prop.get("LABEL");
                int configId = configID.intValue();
                childList = getConfigDetails(configId, configDO,request);
                // The index keeps several configurations of the same label apart
                masterHash.put(configName+"_"+i, childList);
            }//End of the Adding configurations into the collection
            // The result is returned even when it is empty, so an empty collection and a
            // collection whose configurations have no rows both end here normally.
            return masterHash;
        }
        catch(DataAccessException dae){
            out.log(Level.WARNING,"Exception in getCollectionDetails:",dae);
            // Both failure kinds are wrapped with the same code 1001, so callers can only tell
            // them apart through the wrapped cause.
            throw new SyMException(1001, "Exception in getCollectionDetails", dae);
        }
        catch(SyMException ex)  {
            out.log(Level.WARNING,"Exception in getCollectionDetails:",ex);
            throw new SyMException(1001, "Exception in getCollectionDetails", ex);
        }
    }

    /**
     * Returns one Hashtable per configuration, in collection order, each mapping the LABEL to that
     * configuration's parameter rows. Configurations with CONFIG_ID 411, 408, 409 or 413 are
     * handled apart: when the first hashtable of the list already holds rows under the same label,
     * those earlier rows are put in front of the new ones, so that label appears once with all its
     * parameters. Errors are wrapped the same way as in getPatchCollectionDetails.
     */
    public static ArrayList getCollectionDetails(Long collectionID, HttpServletRequest request) throws SyMException {
        List configDOs = new ArrayList();
        List childList = new ArrayList();
        ArrayList masterList = new ArrayList();
        Hashtable masterHash = new Hashtable();
        List macConfigPropList = new ArrayList();
        try{
            configDOs = ConfigUtil.getConfigurations(collectionID);
            for(int i=0; i<configDOs.size();i++) {
                // A fresh Hashtable for each configuration keeps each label's rows in their own
                // entry; the branch below may swap it for the first hashtable already in the list.
                masterHash = new Hashtable();
                Row configDataRow = null;
                DataObject configDO = (DataObject) configDOs.get(i);
                configDataRow = configDO.getFirstRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                Properties prop = ConfigUtil.getConfigurationParams(configID);
                String configName = (String) prop.get("LABEL");
                int configId = configID.intValue();
                childList = getConfigDetails(configId, configDO,request);
                
                // Worked case: a 411 configuration labelled L gives masterList [{L: [a]}]. A
                // following 408 configuration also labelled L finds [a] under L in element 0, so
                // its rows become [a, b], masterList is replaced by an empty list, and the put and
                // add below leave masterList as [{L: [a, b]}].
                if ((configId == 411) || (configId == 408) || (configId == 409) || (configId == 413)){
                    // Only element 0 of masterList is consulted, so merging depends on the first
                    // hashtable of the list holding the label.
                    if(masterList.size() != 0){
                        masterHash = (Hashtable) masterList.get(0);
                        macConfigPropList = (List) masterHash.get(configName);
                        // If many configurations contain the same config type then the details of parameters will be added
                        // to a sequential arraylist
                        if(macConfigPropList != null){ 
                            // addAll at index 0 keeps the earlier configuration's rows ahead of
                            // this one's, so the merged list still follows collection order.
                            childList.addAll(0, macConfigPropList);
                            // masterList is replaced by a new empty list; the put and add below
                            // put the merged hashtable back as its one element.
                            masterList= new ArrayList();
                        }   
                    }
                }
                // In a merge this replaces the label's earlier list in the reused hashtable with
                // the combined one; otherwise it fills the hashtable that masterHash currently
                // refers to.
                masterHash.put(configName,childList);
                masterList.add(masterHash);
            }//End of the Adding configurations into the collection
            // The order of masterList follows the order in which ConfigUtil.getConfigurations
            // returned the configurations.
            return masterList;
        }
        catch(DataAccessException dae){
            out.log(Level.WARNING,"Exception in getCollectionDetails:",dae);
            throw new SyMException(1001, "Exception in getCollectionDetails", dae);
        }
        catch(SyMException ex)  {
            out.log(Level.WARNING,"Exception in getCollectionDetails:",ex);
            throw new SyMException(1001, "Exception in getCollectionDetails", ex);
        }
    }
    
    /**
     * The parameters of one configuration of a collection, each a PARAMETER_NAME/PARAMETER_VALUE
     * hashtable (putHashInList): the columns of the configuration's own data rows in configDO
     * (table.column and value), leaving out the collection and configuration bookkeeping tables.
     */
    private static List getConfigDetails(int configId, DataObject configDO, HttpServletRequest request) throws DataAccessException {
        // Rows are appended table by table in the order getTableNames gives, then row by row and
        // column by column. A configuration stored in two rows of one table therefore yields two
        // runs of the same table.column names, one after the other.
        List childList = new ArrayList();
        // These three tables are left out. contains compares the table names exactly, case
        // included, so a name that differs only in case is not skipped.
        List<String> skipped = java.util.Arrays.asList("Collection", "CfgDataToCollection", "ConfigData");
        for (Object tableName : configDO.getTableNames()) {
            if (skipped.contains(tableName)) {
                continue;
            }
            Iterator rows = configDO.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    // Worked case: a column PATH of a row in table X holding "/tmp" becomes
                    // PARAMETER_NAME "X.PATH" with PARAMETER_VALUE "/tmp". A null column value
                    // shows as "--", and non-string values such as an Integer 5 become text
                    // through String.valueOf.
                    putHashInList(childList, tableName + "." + column, value == null ? "--" : String.valueOf(value));
                }
            }
        }
        // Logged at FINE with the configuration id and the number of rows collected, so it appears
        // only when the logger level is FINE or lower.
        out.log(Level.FINE, "Parameters of configuration {0}: {1}", new Object[]{configId, childList.size()});
        return childList;
    }

    // Adds a parameter name/value pair to the list as a hashtable
    private static void putHashInList(List childList,String paramName,String paramValue){
        // Each call adds a new two-entry Hashtable to the caller's list. Hashtable rejects null
        // keys and values, so a null paramValue, such as a missing map entry cast to String by a
        // caller, throws NullPointerException and stops that caller partway. Callers use the pair
        // "<linebreak>", "<linebreak>" as a separator row.
        Hashtable hash = new Hashtable();
        hash.put("PARAMETER_NAME",paramName);
        hash.put("PARAMETER_VALUE",paramValue);
        childList.add(hash);
    }
    
    // Formats a time given in minutes in the largest whole unit:
    // days if it divides evenly into days, else hours if it divides evenly into hours, else minutes
    private static String findValue(long value) throws Exception{
        String return_str = "";
        // Worked cases: 2880 minutes leaves no remainder by 1440 and gives "2", a tab, then the
        // days message. 120 gives "2" with the hours message, and 90 gives "90" with the minutes
        // message. Zero also divides evenly into days and comes out as "0" with the days message.
        long rem = value%(24*60);
        long quo  = value/(24*60);   
        if(rem==0){
            return_str = quo + "\t" + I18N.getMsg("dc.conf.outlook.days");
        }
        else{
            rem = value%(60);
            quo  = value/(60);
            if(rem==0){
                return_str = quo + "\t" +  I18N.getMsg("dc.conf.schdule.hours");
            }
            else{
                return_str =  value + "\t" +  I18N.getMsg("dc.conf.outlook.mins");
            }
        }
        return return_str;
    }
    
    /**
     * Schedule type codes 0 to 7 are plain values compared with ==, not bit flags. The task codes
     * that follow are create 1, modify 2 and delete 3, so their declaration order differs from
     * their numeric order. Weekdays SUN to SAT are the bits 1 to 64 and months JAN to DEC the bits
     * 1 to 2048, each a distinct power of two, so several can be OR-ed into one int and tested
     * with isSet. DAYS, DISPLAYDAYS and DISPLAYDAYS_I18N are parallel arrays indexed from Sunday
     * at 0, and the month arrays likewise from January at 0.
     */
    public static final int ONCE = 0;
    public static final int DAILY =1;
    public static final int WEEKLY=2;
    public static final int MONTHLYDATE=3;
    public static final int MONTHLYDAYOFWEEK=4;
    public static final int ONIDLE=5;
    public static final int ATSYSTEMSTART=6;
    public static final int ATLOGON=7;

    /** Specifies the task is created 
     */
    public static final int CREATETASK=1;
    
    /** Specifies the task is deleted 
     */
    public static final int DELETETASK=3;
    
    /** Specifies the task is modified 
     */
    public static final int MODIFYTASK=2;
    
    /*WEEKLY schedule constants*/
    
    /** Specifies the Week day Sunday.
     */
    public static final int SUN = 1;
    /** Specifies the Week day Monday.
     */
    public static final int MON = 2;
    /** Specifies the Week day Tuesday.
     */
    public static final int TUE = 4;
    /** Specifies the Week day Wednesday.
     */
    public static final int WED = 8;    
    /** Specifies the Week day Thursday.
     */
    public static final int THU = 16;    
    /** Specifies the Week day Friday.
     */
    public static final int FRI = 32;    
    /** Specifies the Week day Saturday.
     */
    public static final int SAT = 64;

    /** Specifies the Week days 
     */
    public static final int[] DAYS = {SUN,MON,TUE,WED,THU,FRI,SAT};
    
    /** Specifies the Week days String Mapping
     */
    public static final String[] DISPLAYDAYS = {"SUN","MON","TUE","WED","THU","FRI","SAT"};
    
    /** Specifies the Week days String Mapping internationalised
     */ 
    public static final String[] DISPLAYDAYS_I18N = {"dc.common.SUNDAY", "dc.common.MONDAY", "dc.common.TUESDAY", "dc.common.WEDNESDAY", "dc.common.THURSDAY", "dc.common.FRIDAY", "dc.common.SATURDAY"};


    /*MONTHLY schedule constants*/

    /** Specifies the Month January.
     */
    public static final int JAN = 1;
    /** Specifies the Month February.
     */
    public static final int FEB = 2;
    /** Specifies the Month March.
     */
    public static final int MAR = 4;
    /** Specifies the Month April.
     */
   public static final int APR = 8;
    /** Specifies the Month May.
     */
    public static final int MAY = 16;
    /** Specifies the Month June.
     */
    public static final int JUN = 32;
    /** Specifies the Month July.
     */
    public static final int JUL = 64;
    /** Specifies the Month August.
     */
    public static final int AUG = 128;
    /** Specifies the Month September.
     */
    public static final int SEP = 256;
    /** Specifies the Month October.
     */
    public static final int OCT = 512;
    /** Specifies the Month November.
     */
    public static final int NOV = 1024;
    /** Specifies the Month December.
     */
    public static final int DEC = 2048;
    /** Specifies the Year Months 
     */
    public static final int[] MONTHS = {JAN,FEB,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC};
    
    /** Specifies the Year Months String Mapping
     */
    public static final String[] DISPLAYMONTHS = {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
    
    /** Specifies the Year Months String Mapping internationalised
     */ 
    public static final String[] DISPLAYMONTHS_I18N = {"dc.common.JANUARY", "desktopcentral.common.February", "dc.common.MARCH", "dc.common.month.APRIL", "dc.common.MAY", "dc.common.JUNE", "dc.common.JULY", "dc.common.month.AUGUST", "dc.common.SEPTEMBER", "dc.common.OCTOBER", "dc.common.NOVEMBER", "dc.common.DECEMBER"};

    /**
     * Fetches one configuration's details through ConfigDeployService and appends display rows for
     * it to childList, which it also returns. The request hashtable carries the collection type,
     * the collection id and the mime version "v1". The reply must hold "configDetails", a list of
     * maps each with a "details" list, and each "details" list is handed as an iterator to the
     * helper chosen by configId. An id with no branch adds nothing, and customerID is forwarded
     * only for ids 754 and 771.
     */
    private static List getModernConfigdetails(List childList, Long collectionID, int configId, int collection_type, Long customerID) throws Exception {
        Hashtable configFieldsMap=new Hashtable();
    	configFieldsMap.put("mimeVersion","v1");
    	Hashtable returnHash=new Hashtable();
        returnHash.put("collectionType", collection_type);
        returnHash.put("collectionId", collectionID);
        returnHash.put("mimeVersion", configFieldsMap.get("mimeVersion"));
        // getSingleConfigDetails receives returnHash and gives back a hashtable that replaces it;
        // only its "configDetails" entry is read afterwards. configFieldsMap is passed too and
        // carries the same mime version.
        returnHash = new ConfigDeployService().getSingleConfigDetails(returnHash, collectionID,configFieldsMap);
        ArrayList allCfgDetailsArray = new ArrayList();
        // A reply without "configDetails" leaves this null, and the iterator call below throws
        // NullPointerException; an empty list adds no rows.
        allCfgDetailsArray = (ArrayList) returnHash.get("configDetails");
        Iterator allCfgDetailsArrayItr = allCfgDetailsArray.iterator();
        while (allCfgDetailsArrayItr.hasNext()) {
            LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
            ArrayList configDetailsArray = new ArrayList();
            allCfgDetailsHash = (LinkedHashMap) allCfgDetailsArrayItr.next();
            configDetailsArray = (ArrayList) allCfgDetailsHash.get("details");
            // The same childList goes to every helper call and every entry of configDetails, so
            // rows from several detail groups pile up in the order they arrive.
            Iterator configDetailsArrayItr = configDetailsArray.iterator();
            // Each id matches exactly one helper; for example, 774 goes to getMacWifiPolicyDetails
            // and 757 to getMacPasscodePolicyDetails.
            if (configId == 763) {
                getMacFontPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 768) {
                getMacGlobalHttpProxyPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 759) {
                getMacSystemPreferenceDetails(configDetailsArrayItr, childList);
            } else if (configId == 762) {
                getMacLoginWindowItemDetails(configDetailsArrayItr, childList);
            } else if (configId == 764) {
                getMacGatekeeperPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 769) {
                getMacAirprintPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 753) {
                getMacFirmwarePasswordDetails(configDetailsArrayItr, childList);
            } else if (configId == 751) {
                getMacRestrictionPolicyDetails(configDetailsArrayItr, childList);
            } else if(configId == 774) {
                getMacWifiPolicyDetails(configDetailsArrayItr, childList);
            } else if(configId == 757) {
            	getMacPasscodePolicyDetails(configDetailsArrayItr, childList);
            }  else if(configId == 775) {
            	getMacAppNotificationPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 758) {
                getMacWebContentFilterPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 760) {
                getMacEnergySaverDetails(configDetailsArrayItr, childList);
            } else if (configId == 766) {
                getMacVpnPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 754) {
                getMacPPPCPolicyDetails(configDetailsArrayItr, childList, customerID);
            } else if (configId == 771) {
                getMacDirectoryBindPolicyDetails(configDetailsArrayItr, childList, customerID);
            } else if(configId == 756) {
                getMacPerAppVPNPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 761) {
                getMacLoginWindowDetails(configDetailsArrayItr, childList);
            } else if (configId == 755) {
                getMacSystemExtensionPolicyDetails(configDetailsArrayItr,childList);
            } else if (configId == 767) {
                getMacCustomProfilesDetails(configDetailsArrayItr,childList);
            } else if (configId == 776) {
                getMacFirewallPolicyDetails(configDetailsArrayItr,childList);
            } else if (configId == 778) {
                getMacServiceMgmtDetails(configDetailsArrayItr, childList);
            } else if (configId == 777) {
                getExtensibleSSOPolicyDetails(configDetailsArrayItr, childList);
            }
        }
        return childList;
    }

    /**
     * Adds one fixed row per detail entry: the custom profile label with the value "config.xml".
     * Nothing else from the entry is shown.
     */
    private static void getMacCustomProfilesDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
              putHashInList(childList, getI18NKeyValue("dc.device_mgmt.custom_configuration_profile"), "config.xml");
        }
    }

    /**
     * Groups the allowed extensions of each detail entry by the team id of their provisioning
     * profile, then writes the user-override setting followed by a block of three rows for each
     * team. For each team it keeps the allowed categories and the list of bundle ids, with their
     * prefix up to the first dot removed. It also keeps a flag, isKernelAvailable, that starts
     * true when the first extension seen for the team lists no categories. The HashMap gives no
     * fixed team order in the output.
     */
    private static void getMacSystemExtensionPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();

            Map allowlistExtensions = new HashMap();
            ArrayList extensions = (ArrayList) configHash.get("extensions");
            Iterator extensionsItr = extensions.iterator();

            while(extensionsItr.hasNext()) {
                LinkedHashMap extension = (LinkedHashMap) extensionsItr.next();
                Map extensionMap = null;
                ArrayList provAppIdList = null;
                // A missing provisioningProfile or teamId throws NullPointerException here; team
                // ids are compared by their string form.
                String teamID = ((Map) extension.get("provisioningProfile")).get("teamId").toString();
                if (allowlistExtensions.get(teamID) == null) {
                    extensionMap = new HashMap();
                    ArrayList allowedExtensions = (ArrayList) extension.get("allowedExtensions");
                    // An empty allowedExtensions list is what sets the kernel flag; the flag later
                    // decides whether "KernelExtension" is put in front of the categories.
                    Boolean isKernelAvailable = allowedExtensions.isEmpty();
                    String provAppId = ((Map) extension.get("provisioningProfile")).get("provAppId").toString();
                    // indexOf('.') + 1 cuts everything up to and including the first dot, so
                    // "ABC123.com.example.tool" becomes "com.example.tool". A value without a dot
                    // gives indexOf -1, and substring(0) keeps it whole.
                    provAppId = provAppId.substring(provAppId.indexOf('.') + 1);

                    provAppIdList = new ArrayList();
                    provAppIdList.add(provAppId);

                    extensionMap.put("allowedExtensions",allowedExtensions);
                    extensionMap.put("provAppId", provAppIdList);
                    extensionMap.put("isKernelAvailable",isKernelAvailable);
                    allowlistExtensions.put(teamID,extensionMap);

                } else {
                    // For a later extension of the same team, a new bundle id is simply appended
                    // and its allowedExtensions are not looked at; only a repeated bundle id goes
                    // on to the flag logic.
                    extensionMap = (Map) allowlistExtensions.get(teamID);

                    String provAppId =  ((Map) extension.get("provisioningProfile")).get("provAppId").toString();
                    provAppId = provAppId.substring(provAppId.indexOf('.') + 1);

                    if (!((ArrayList) extensionMap.get("provAppId")).contains(provAppId)) {
                        provAppIdList = (ArrayList) extensionMap.get("provAppId");
                        provAppIdList.add(provAppId);
                    } else {
                        // For a repeated bundle id there are two cases. If the team is already
                        // flagged as kernel, a non-empty category list replaces the stored one and
                        // the flag stays true. If it is not flagged, an empty list sets the flag.
                        // Example: a first entry with categories [] sets the flag; a repeat with
                        // [A] keeps the flag, stores [A], and later prints "KernelExtension,A".
                        if ((Boolean) extensionMap.get("isKernelAvailable")) {
                            ArrayList allowedExtensions = (ArrayList) extension.get("allowedExtensions");
                            if (!allowedExtensions.isEmpty()) {
                                extensionMap.put("allowedExtensions",allowedExtensions);
                            }
                        } else if (((ArrayList) extension.get("allowedExtensions")).isEmpty()) {
                            extensionMap.put("isKernelAvailable",true);
                        }
                    }
                }

            }
            // These three rows are written once per detail entry, before the team blocks, even
            // when there are no extensions. allowUserOverride must be a Boolean, because a null
            // throws when unboxed.
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.mac.kernel_extensions.allow_user_override"));
            putHashInList(childList, "value",  getI18NKeyValue( ((Boolean) configHash.get("allowUserOverride")) ? "dc.common.YES" :"dc.common.NO"));
            putHashInList(childList, "<linebreak>", "<linebreak>");
            Iterator itr = allowlistExtensions.keySet().iterator();
            while(itr.hasNext()) {
                String teamId = itr.next().toString();
                Map extensionMap = (Map) allowlistExtensions.get(teamId);
                putHashInList(childList, getI18NKeyValue("dc.mdm.device_mgmt.team_id"), teamId);
                // String.join uses "," with no spaces, so [A, B] gives "A,B" and an empty list
                // gives the empty string.
                String allowedExtensions = String.join(",", (ArrayList<String>) extensionMap.get("allowedExtensions"));
                if((Boolean) extensionMap.get("isKernelAvailable")) {
                    // With the kernel flag set, [A, B] prints as "KernelExtension,A,B" and [] as
                    // just "KernelExtension"; the conditional avoids a trailing comma.
                    allowedExtensions = "KernelExtension" + (allowedExtensions.isEmpty() ? "" : ("," + allowedExtensions));
                }
                putHashInList(childList, getI18NKeyValue("mdm.kernel_extensions.allowed_extensions_categories"), allowedExtensions);

                String extensionBundles = String.join(",", (ArrayList<String>) extensionMap.get("provAppId"));
                putHashInList(childList, getI18NKeyValue("mdm.kernel_extensions.allowed_extensions"), extensionBundles);
            }

        }
    }

    /**
     * Writes the login window settings as alternating "Details" label rows and "value" rows. The
     * prompt style decides what follows: showFullName true shows the name-and-password prompt and
     * skips the five user-list options, while false shows the list prompt plus those options. The
     * (int) casts unbox from Integer, so a null or a Long in those fields throws.
     */
    private static void getMacLoginWindowDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            putHashInList(childList, "Details", getI18NKeyValue("dc.conf.logwin.mesg_logwin"));
            putHashInList(childList, "value",(String)configHash.get("loginWindowText"));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.disp_button"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showShutdownButton") ? "dc.common.YES" : "dc.common.NO")));
            putHashInList(childList, "Details", getI18NKeyValue("dc.conf.logwin.promt_login"));
            // Kept in a variable because it drives both the prompt text and the branch below; a
            // null here throws NullPointerException when unboxed.
            Boolean showFullName = (Boolean)configHash.get("showFullName");
            putHashInList(childList, "value",getI18NKeyValue((showFullName? "dc.conf.logwin.name_and_pass" : "dc.conf.logwin.list_of_user")));
            if (!showFullName) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_locl_user"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showLocalUsers") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_mob_acc"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showMobileAccounts") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_net_user"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("includeNetworkUser") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_admin"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showAdminUsers") ? "dc.common.YES" : "dc.common.NO" )));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_othr_opt"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showOtherUsers")? "dc.common.YES" : "dc.common.NO" )));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_pass_hint"));
            // Only zero versus non-zero is shown: 0 prints NO, and any other count, such as 3,
            // prints YES without the count itself.
            putHashInList(childList, "value",getI18NKeyValue(((int)configHash.get("showPasswordHintAfter") == 0  ? "dc.common.NO" : "dc.common.YES" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.disable_autolog"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("disableAutoLogin") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_console_log"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("enableConsoleLogin") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_ext_acc"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("enableExternalAccounts") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.allw_guest"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("allowGuestAccount") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_fast_switch"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("allowMultipleSession") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.logout_idle"));
            int autoLogoutDelay = (int)configHash.get("autoLogoutDelay");
            // A delay of 0 prints "--"; 15 prints "15 Minutes", with the word fixed in English
            // rather than looked up.
            putHashInList(childList, "value", (autoLogoutDelay  != 0 ? autoLogoutDelay + " Minutes" :"--"));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.displ_screensaver"));
            int windowIdleTimeForScreenSaver = (int)configHash.get("windowIdleTimeForScreenSaver");
            // Same rule as the logout delay: 0 shows "--", otherwise the number followed by "
            // Minutes".
            putHashInList(childList, "value", windowIdleTimeForScreenSaver  != 0 ? windowIdleTimeForScreenSaver + " Minutes" :"--");
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.prompt_pass"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("askForPasswordInScreenSaver") ? "dc.common.YES" : "dc.common.NO" )));
        }
    }

    /**
     * Writes each service-management rule as a separator row followed by a rule-type pair and a
     * rule-value pair. An entry with no rules adds nothing, since every rule starts its own
     * separator, and a null rule list throws NullPointerException in the for loop.
     */
    private static void getMacServiceMgmtDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            ArrayList macServiceMgmtRules = (ArrayList) configHash.get("macServiceMgmtRules");
            for(LinkedHashMap macServiceMgmtRule:(ArrayList<LinkedHashMap>) macServiceMgmtRules) {
                putHashInList(childList, "<linebreak>", "<linebreak>");
                Integer ruleType = (Integer) macServiceMgmtRule.get("ruleType");
                String ruleValue = (String) macServiceMgmtRule.get("ruleValue");

                String ruleTypeStr = "--";
                // Rule type codes 1 to 5 pick a translated type name, and any other code leaves
                // "--". A null ruleType throws NullPointerException, because switching on an
                // Integer unboxes it.
                switch (ruleType) {
                    case 1:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.teamid.rule");
                        break;
                    case 2:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.bundle.prefix.rule");
                        break;
                    case 3:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.bundle.rule");
                        break;
                    case 4:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.label.prefix.rule");
                        break;
                    case 5:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.label.rule");
                        break;
                }
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.servicemgmt.rule.type"));
                putHashInList(childList, "Value", ruleTypeStr);
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.servicemgmt.rule.value"));
                putHashInList(childList, "Value", ruleValue);
            }
        }
    }

    /**
     * Writes the per-app VPN settings of each detail entry in four groups split by separator rows:
     * the connection summary, the custom SSL details (type 6 only), the proxy settings, and the
     * apps the VPN covers. The connection type label defaults to the custom SSL key and is refined
     * only for type 6, by the plug-in identifier.
     */
    private static void getMacPerAppVPNPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            // connectionType must be an Integer; the (int) cast throws for null.
            int connectionType = (int)configHash.get("connectionType");
            String connectionTypeStr = "dc.mdm.mac_perapp.custom_ssl";

            // For type 6 the customssl identifier is compared, ignoring case, with four known
            // plug-in identifiers. A match picks that plug-in's label key, and anything else keeps
            // the custom SSL default. A type-6 entry without customssl throws NullPointerException
            // here.
            if(connectionType == 6) {
                String identifier = ((LinkedHashMap)configHash.get("customssl")).get("identifier").toString();

                if(identifier.equalsIgnoreCase("com.sonicwall.SonicWALL-Mobile-Connect") ) {
                    connectionTypeStr = "dc.mdm.mac_perapp.sonicwall";
                } else if(identifier.equalsIgnoreCase("com.f5.access.macos")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.f5_access";
                } else if(identifier.equalsIgnoreCase("com.citrix.NetScalerGateway.macos.app")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.citrix_sso";
                } else if(identifier.equalsIgnoreCase("com.wireguard.macos")) {
                    connectionTypeStr = "mdm.vpn.ios_wireguard";
                }
            }
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_type"));
            putHashInList(childList, "value",getI18NKeyValue(connectionTypeStr));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_name"));
            putHashInList(childList, "value",(String)configHash.get("connectionName"));
            putHashInList(childList, "Details",getI18NKeyValue("mdm.device_mgmt.perappvpn_send_all_traffic"));
            // providerType 1 shows the app-proxy text, and every other value shows the
            // packet-tunnel text.
            putHashInList(childList, "value",((int)configHash.get("providerType")) == 1 ? getI18NKeyValue("mdm.device_mgmt.perappvpn_traffic_app_proxy") : getI18NKeyValue("mdm.device_mgmt.perappvpn_traffic_packet_tunnel"));
            putHashInList(childList, "Details",getI18NKeyValue("mdm.device_mgmt.perappvpn_autoconnect"));
            putHashInList(childList, "value",getI18NKeyValue((Boolean)configHash.get("sendAllNwTraffic") ? "dc.common.YES" : "dc.common.NO" ));
            putHashInList(childList, "<linebreak>", "<linebreak>");
            if(connectionType == 6) {
                LinkedHashMap customssl = (LinkedHashMap)configHash.get("customssl");
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value",(String)customssl.get("serverName"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value",(String)customssl.get("account"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.plugin_identifier"));
                putHashInList(childList, "value",(String)customssl.get("identifier"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                int userAuthentication = (int)customssl.get("userAuthentication");
                // userAuthentication 0 is password, 1 is certificate, and any other value, 2
                // included, is password plus certificate. For 1 and 2 an identity certificate row
                // follows with the placeholder "--".
                putHashInList(childList, "value",getI18NKeyValue(userAuthentication == 0 ? "dc.common.PASSWORD" : userAuthentication == 1 ? "dc.mdm.device_mgmt.certificate" : "dc.mdm.device_mgmt.password_certificate"));
                if(userAuthentication == 1 || userAuthentication == 2) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
                putHashInList(childList, "<linebreak>", "<linebreak>");
                ArrayList customDataList = (ArrayList)configHash.get("customData");
                Iterator customDataItr = customDataList.iterator();
                while(customDataItr.hasNext()) {
                    LinkedHashMap customData = (LinkedHashMap)customDataItr.next();
                    // Custom data pairs with an empty key are left out; each kept pair gives a key
                    // row and a value row, both named with the custom-data text.
                    if(!customData.get("customKey").toString().equalsIgnoreCase("")){
                        putHashInList(childList, getI18NKeyValue("dc.mdm.profile.vpn_profile.custom_data") + " " +getI18NKeyValue("mdm.common.key"), (String) customData.get("customKey") );
                        putHashInList(childList, getI18NKeyValue("dc.mdm.profile.vpn_profile.custom_data") + " " + getI18NKeyValue("dc.conf.resbrowser.value"), (String) customData.get("customValue"));
                    }
                }
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // proxyType 1 lists the manual server, port and user name; 2 lists the automatic PAC
            // URL; 0 shows just the none text. Any other value adds no proxy rows, leaving two
            // separator rows next to each other.
            int proxyType = (int)configHash.get("proxyType");
            if(proxyType == 1) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("dc.common.MANUAL"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server"));
                putHashInList(childList, "value",(String)configHash.get("proxyServer"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.port"));
                // The port is printed through toString, so a numeric port works; a missing port
                // prints an empty string instead of null, which putHashInList could not store.
                putHashInList(childList, "value",(configHash.get("proxyServerPort") != null ? configHash.get("proxyServerPort").toString() : "") );
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.username"));
                putHashInList(childList, "value",(String)configHash.get("proxyUserName"));
            } else if(proxyType == 2) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("dc.common.AUTOMATIC"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
                putHashInList(childList, "value",(String)configHash.get("proxyPacUrl"));
            } else if(proxyType == 0) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("desktopcentral.common.None"));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // Each allowed app adds four rows in this order: display name, bundle identifier, code
            // requirement and signing identifier. A missing allowedApps list throws
            // NullPointerException.
            ArrayList allowedApps = (ArrayList)configHash.get("allowedApps");
            Iterator allowedAppsItr = allowedApps.iterator();
            while(allowedAppsItr.hasNext()) {
                LinkedHashMap allowedApp = (LinkedHashMap)allowedAppsItr.next();
                putHashInList(childList, getI18NKeyValue("dc.mdm.reports.app_name"), (String)allowedApp.get("groupDisplayName") );
                putHashInList(childList, getI18NKeyValue("dc.mdm.actionlog.appmgmt.bundle_identifier"), (String)allowedApp.get("identifier") );
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.code_requirement"), (String)allowedApp.get("codeRequirement") );
                putHashInList(childList, getI18NKeyValue("dc.mdm.profile.sigining_identifier"), (String)allowedApp.get("signingIdentifier") );
            }
        }
    }

    /**
     * For each detail entry, looks up the bind policy by its id through ModernConfigurationHandler
     * with the operation "bindpolicytemplate". It shows the directory, host name and
     * mobile-account setting from that reply, next to the OU path and admin groups taken from the
     * entry itself. One lookup is made per entry.
     */
    private static void getMacDirectoryBindPolicyDetails(final Iterator configDetailsArrayItr, final List childList, final Long customerID) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            final Long bindPolicyId = (Long) configHash.get("bindPolicyId");
            final String operation = "bindpolicytemplate";
            final JSONObject requestBody = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            JSONObject bindPolicyDetails = null;
            // The request has the shape {"msg_body": {"BIND_POLICY_ID": id, "CUSTOMER_ID":
            // customerID}}; the customer id is also passed to getMDMProfileUtils as its own
            // argument.
            jsonObject.put("BIND_POLICY_ID", bindPolicyId);
            jsonObject.put("CUSTOMER_ID", customerID);
            requestBody.put("msg_body", jsonObject);
            bindPolicyDetails = ModernConfigurationHandler.getInstance().getMDMProfileUtils(requestBody, customerID, operation);
            putHashInList(childList, "Details", getI18NKeyValue("mdm.adintegration.select_directory"));
            // org.json's JSONObject.get throws JSONException for a missing key, so a reply without
            // domain_name, user_name or create_ma_at_login ends this helper with only the rows
            // written so far.
            putHashInList(childList, "value", (String) bindPolicyDetails.get("domain_name"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.hostname"));
            putHashInList(childList, "value", (String) bindPolicyDetails.get("user_name"));
            // The literal "Access Type" is passed as a message key; getI18NKeyValue returns
            // whatever I18N gives for it, and falls back to the session-locale lookup when that
            // result is the key itself.
            putHashInList(childList, "Details", getI18NKeyValue("Access Type"));
            final Boolean createMobileAccount = (Boolean) bindPolicyDetails.get("create_ma_at_login");
            putHashInList(childList, "value", getI18NKeyValue(createMobileAccount ? "dc.common.YES" : "dc.common.NO"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.common.ORGANIZATIONAL_UNIT_PATH"));
            putHashInList(childList, "value", (String) configHash.get("adbindou"));
            String adminprivilegeadgroup = "";
            final ArrayList list = (ArrayList) configHash.get("adminprivilegeadgroup");
            final Iterator itr = list.iterator();
            // Joins the admin groups with commas and no spaces: ["a", "b", "c"] gives "a,b,c", a
            // single group gives just its name, and an empty list gives the empty string.
            adminprivilegeadgroup = (itr.hasNext() ? itr.next().toString() : "");
            while (itr.hasNext()) {
                adminprivilegeadgroup = adminprivilegeadgroup + "," + itr.next().toString();
            }
            putHashInList(childList, "Details", getI18NKeyValue("mdm.adintegration.ad_groups"));
            putHashInList(childList, "value", adminprivilegeadgroup);
        }
    }

    /**
     * For each detail entry, fetches the app-permission record by its id through
     * ModernConfigurationHandler with the operation "apppermissions". It then writes the app's
     * identity, one block per apple-event target, the allowed permission groups, and how
     * unspecified permissions are treated. Values are read through getJsonObject, so a missing key
     * yields "" instead of an exception.
     */
    private static void getMacPPPCPolicyDetails(final Iterator configDetailsArrayItr, final List childList, final Long customerID) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            // appPermissionConfigId must be a Long; the request carries it as
            // APP_PERMISSION_CONFIG_ID inside msg_body, with no customer id in the body.
            final Long appPermissionConfigId = (Long) configHash.get("appPermissionConfigId");
            final String operation = "apppermissions";
            final JSONObject requestBody = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            JSONObject appPermissionDetails = null;
            jsonObject.put("APP_PERMISSION_CONFIG_ID", appPermissionConfigId);
            requestBody.put("msg_body", jsonObject);
            appPermissionDetails = ModernConfigurationHandler.getInstance().getMDMProfileUtils(requestBody, customerID, operation);
            putHashInList(childList, "Details", getI18NKeyValue("mdm.common.IDENTIFIER"));
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "IDENTIFIER"));
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.macpppc.installation_path"));
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "INSTALLATION_PATH"));
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.macpppc.code_requirement"));
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "CODE_REQUIREMENT"));
            putHashInList(childList, "<linebreak>", "<linebreak>");
            Boolean otherPermissions = Boolean.FALSE;
            // A missing appleevents key makes getJsonObject return "", and the cast to JSONArray
            // then throws ClassCastException; the same holds for permissions further down.
            final JSONArray appleevents = (JSONArray) getJsonObject(appPermissionDetails, "appleevents");
            for (int i = 0; i < appleevents.length(); ++i) {
                final JSONObject appleevent = (JSONObject) appleevents.get(i);
                // otherPermissions is overwritten on each pass, so after the loop it holds the
                // "allowed" flag of the last apple event. With no apple events it stays FALSE, and
                // the final row shows the restrict text.
                otherPermissions = (Boolean) getJsonObject(appleevent, "allowed");
                putHashInList(childList, getI18NKeyValue("mdm.common.IDENTIFIER"), (String) getJsonObject(appleevent, "IDENTIFIER"));
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.installation_path"), (String) getJsonObject(appleevent, "INSTALLATION_PATH"));
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.code_requirement"), (String) getJsonObject(appleevent, "CODE_REQUIREMENT"));
                // STATIC_CODE_VALIDATION must be a Boolean; a missing key returns "" from
                // getJsonObject, and the boolean cast then throws ClassCastException.
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.static_code_validation"), getI18NKeyValue(((boolean) getJsonObject(appleevent, "STATIC_CODE_VALIDATION")) ? "dc.common.YES" : "dc.common.NO"));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // Maps each permission group name to its message key; the map is rebuilt for every
            // detail entry.
            final Map hash = new HashMap();
            hash.put("apple.macos.permission-group.Calendar", "dc.conf.outlook.calendar");
            hash.put("apple.macos.permission-group.Reminders", "mdm.macos.permission-group.Reminders");
            hash.put("apple.macos.permission-group.Photos", "mdm.macos.permission-group.Photos");
            hash.put("apple.macos.permission-group.SystemPolicyRemovableVolumes", "mdm.macos.permission-group.SystemPolicyRemovableVolumes");
            hash.put("apple.macos.permission-group.MediaLibrary", "mdm.macos.permission-group.MediaLibrary");
            hash.put("apple.macos.permission-group.SystemPolicySysAdminFiles", "mdm.macos.permission-group.SystemPolicySysAdminFiles");
            hash.put("apple.macos.permission-group.SpeechRecognition", "mdm.macos.permission-group.SpeechRecognition");
            hash.put("apple.macos.permission-group.SystemPolicyDownloadsFolder", "mdm.macos.permission-group.SystemPolicyDownloadsFolder");
            hash.put("apple.macos.permission-group.FileProviderPresence", "mdm.macos.permission-group.FileProviderPresence");
            hash.put("apple.macos.permission-group.AddressBook", "mdm.macos.permission-group.AddressBook");
            hash.put("apple.macos.permission-group.SystemPolicyNetworkVolumes", "mdm.macos.permission-group.SystemPolicyNetworkVolumes");
            hash.put("apple.macos.permission-group.Accessibility", "mdm.macos.permission-group.Accessibility");
            hash.put("apple.macos.permission-group.SystemPolicyAllFiles", "mdm.macos.permission-group.SystemPolicyAllFiles");
            hash.put("apple.macos.permission-group.PostEvent", "mdm.macos.permission-group.PostEvent");
            hash.put("apple.macos.permission-group.SystemPolicyDocumentsFolder", "mdm.macos.permission-group.SystemPolicyDocumentsFolder");
            hash.put("apple.macos.permission-group.SystemPolicyDesktopFolder", "mdm.macos.permission-group.SystemPolicyDesktopFolder");
            String allowedPermissions = "";
            final JSONArray permissions = (JSONArray) getJsonObject(appPermissionDetails, "permissions");
            for (int j = 0; j < permissions.length(); ++j) {
                final JSONObject permission = (JSONObject) permissions.get(j);
                if ((Boolean) getJsonObject(permission, "allowed")) {
                    // Only permissions flagged as allowed are listed, joined with ", " in the
                    // order of the permissions array. For example, allowed Photos and Calendar
                    // groups give the Photos text, a comma and space, then the Calendar text.
                    allowedPermissions = allowedPermissions + (allowedPermissions.isEmpty() ? "" : ", ") + getI18NKeyValue((String) hash.get((String) getJsonObject(permission, "group_name")));
                }
            }
            putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.allowed_permissions"), allowedPermissions);
            putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.permissions_not_specified"), getI18NKeyValue(otherPermissions ? "dc.mdm.inv.user_controlled" : "dc.conf.permgmt.restrict"));
        }
    }

    /**
     * Returns the value under paramName, or "" when org.json's get throws JSONException for a
     * missing key. Callers cast the result, so "" only works where a String is expected; a Boolean
     * or JSONArray cast of "" throws ClassCastException.
     */
    private static Object getJsonObject(JSONObject jsonObject, final String paramName) {
        try {
            return jsonObject.get(paramName);
        }
        catch (JSONException ex) {
            return "";
        }
    }

    /**
     * Writes the VPN settings of each detail entry in three parts: a connection summary with the
     * on-demand domain and idle timeout, the proxy settings, and a block for the connection type.
     * Type codes 0, 1, 2 and 6 select the L2TP, PPTP, IPSec and custom SSL labels and blocks. Any
     * other code keeps the custom SSL label and adds no type block.
     */
    private static void getMacVpnPolicyDetails(final Iterator configDetailsArrayItr, final List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            final int connectionType = (int) configHash.get("connectionType");
            String connectionTypeStr = "dc.mdm.device_mgmt.custom_ssl";
            if (connectionType == 0) {
                connectionTypeStr = "dc.mdm.device_mgmt.l2tp";
            }
            else if (connectionType == 1) {
                connectionTypeStr = "dc.mdm.device_mgmt.pptp";
            }
            else if (connectionType == 2) {
                connectionTypeStr = "dc.mdm.device_mgmt.ipsec_cisco";
            }
            else if (connectionType == 6) {
                final String identifier = ((LinkedHashMap) configHash.get("customssl")).get("identifier").toString();
                if (identifier.equalsIgnoreCase("com.sonicwall.SonicWALL-Mobile-Connect")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.sonicwall";
                }
                else if (identifier.equalsIgnoreCase("com.f5.access.macos")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.f5_access";
                }
                else if (identifier.equalsIgnoreCase("com.citrix.NetScalerGateway.macos.app")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.citrix_sso";
                }
                else if (identifier.equalsIgnoreCase("com.wireguard.macos")) {
                    connectionTypeStr = "mdm.vpn.ios_wireguard";
                }
            }
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_type"));
            putHashInList(childList, "value", getI18NKeyValue(connectionTypeStr));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_name"));
            putHashInList(childList, "value", (String) configHash.get("connectionName"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.vpn_profile.vpn_ondemand"));
            putHashInList(childList, "value", getI18NKeyValue(((boolean) configHash.get("enableVpnOnDemand")) ? "dc.common.YES" : "dc.common.NO"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.vpn_on_demand.get_domains"));
            String domainName = "--";
            // Only the first on-demand rule and the first entry of its connectifneeded list are
            // read; if either is empty, or that entry is null, the domain shows "--".
            final ArrayList ondemandrule = (ArrayList) configHash.get("ondemandrule");
            if (!ondemandrule.isEmpty()) {
                final ArrayList connectifneeded = (ArrayList) ((Map) ondemandrule.get(0)).get("connectifneeded");
                if (!connectifneeded.isEmpty() && connectifneeded.get(0) != null) {
                    domainName = ((Map) ((Map) connectifneeded.get(0)).get("vpnodrulesforconeval")).get("domainName").toString();
                }
            }
            putHashInList(childList, "value", domainName);
            final int disconnectOnIdleTimeout = (int) configHash.get("disconnectOnIdleTimeout");
            putHashInList(childList, "Details", getI18NKeyValue("mdm.vpn.disconnect_after_idle_time"));
            String disconnectOnIdleStr = "--";
            // Timeouts under a minute show in seconds and longer ones in whole minutes. 45 gives
            // "45" followed by the seconds text, and 150 gives "2" followed by the minutes text,
            // since integer division drops the 30 seconds. 0 or a negative value gives "--". The
            // number and the unit text are joined without a space.
            if (disconnectOnIdleTimeout > 0 && disconnectOnIdleTimeout < 60) {
                disconnectOnIdleStr = disconnectOnIdleTimeout + getI18NKeyValue("smp.dlp.dashboard.seconds");
            }
            else if (disconnectOnIdleTimeout >= 60) {
                disconnectOnIdleStr = disconnectOnIdleTimeout / 60 + getI18NKeyValue("smp.dlp.dashboard.minutes");
            }
            putHashInList(childList, "value", disconnectOnIdleStr);
            putHashInList(childList, "<linebreak>", "<linebreak>");
            final int proxyType = (int) configHash.get("proxyType");
            if (proxyType == 1) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("dc.common.MANUAL"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server"));
                putHashInList(childList, "value", (String) configHash.get("proxyServer"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.port"));
                putHashInList(childList, "value", (configHash.get("proxyServerPort") != null) ? configHash.get("proxyServerPort").toString() : "");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
                putHashInList(childList, "value", (String) configHash.get("proxyUserName"));
            }
            else if (proxyType == 2) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("dc.common.AUTOMATIC"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
                putHashInList(childList, "value", (String) configHash.get("proxyPacUrl"));
            }
            else if (proxyType == 0) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
            }
            // The type block follows the proxy group; each block casts the nested map for its
            // type, so a missing l2tp, ipsec, pptp or customssl map throws NullPointerException on
            // its first read.
            putHashInList(childList, "<linebreak>", "<linebreak>");
            if (connectionType == 0) {
                final LinkedHashMap l2tp = (LinkedHashMap) configHash.get("l2tp");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) l2tp.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) l2tp.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.send_all_traffic"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) l2tp.get("sendAllNwTraffic")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                // For L2TP, as for PPTP, userAuthentication 0 is password and any other value is
                // certificate; unlike custom SSL there is no combined option.
                putHashInList(childList, "value", getI18NKeyValue(((int) l2tp.get("userAuthentication") == 0) ? "dc.common.PASSWORD" : "dc.mdm.device_mgmt.certificate"));
            }
            else if (connectionType == 2) {
                final LinkedHashMap ipsec = (LinkedHashMap) configHash.get("ipsec");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) ipsec.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) ipsec.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.machine_authentication"));
                // machineAuthentication 0 means shared secret and any other value means
                // certificate; only the value 1 adds the identity-certificate row.
                final int machineAuthentication = (int) ipsec.get("machineAuthentication");
                putHashInList(childList, "value", getI18NKeyValue((machineAuthentication == 0) ? "dc.mdm.device_mgmt.shared_secret" : "dc.mdm.device_mgmt.certificate"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.group_name"));
                putHashInList(childList, "value", (String) ipsec.get("groupName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_hybrid_auth"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) ipsec.get("useHybridAuth")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.prompt_for_password"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) ipsec.get("promptForPassword")) ? "dc.common.YES" : "dc.common.NO"));
                if (machineAuthentication == 1) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
            }
            else if (connectionType == 1) {
                final LinkedHashMap pptp = (LinkedHashMap) configHash.get("pptp");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) pptp.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) pptp.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.encryption_level"));
                // encryptionLevel 0 shows the none text, 1 the automatic text, and any other value
                // the maximum 128-bit text.
                putHashInList(childList, "value", getI18NKeyValue(((int) pptp.get("encryptionLevel") == 0) ? "desktopcentral.common.None" : ((int) pptp.get("encryptionLevel") == 1) ? "dc.common.AUTOMATIC" : "dc.mdm.device_mgmt.maximum_128bit"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.send_all_traffic"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) pptp.get("sendAllNwTraffic")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                putHashInList(childList, "value", getI18NKeyValue(((int) pptp.get("userAuthentication") == 0) ? "dc.common.PASSWORD" : "dc.mdm.device_mgmt.certificate"));
            }
            else if (connectionType == 6) {
                final LinkedHashMap customssl = (LinkedHashMap) configHash.get("customssl");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) customssl.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) customssl.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.reports.app_name"));
                putHashInList(childList, "value", (String) customssl.get("name"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.plugin_identifier"));
                putHashInList(childList, "value", (String) customssl.get("identifier"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                final int userAuthentication = (int) customssl.get("userAuthentication");
                putHashInList(childList, "value", getI18NKeyValue((userAuthentication == 0) ? "dc.common.PASSWORD" : ((userAuthentication == 1) ? "dc.mdm.device_mgmt.certificate" : "dc.mdm.device_mgmt.password_certificate")));
                if (userAuthentication == 1 || userAuthentication == 2) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
                putHashInList(childList, "<linebreak>", "<linebreak>");
                final ArrayList customDataList = (ArrayList) configHash.get("customData");
                final Iterator customDataItr = customDataList.iterator();
                while (customDataItr.hasNext()) {
                    final LinkedHashMap customData = (LinkedHashMap) customDataItr.next();
                    // Empty custom keys are skipped; kept pairs use the fixed English labels
                    // "Custom Data Key" and "Custom Data value".
                    if (!customData.get("customKey").toString().equalsIgnoreCase("")) {
                        putHashInList(childList, "Custom Data Key", (String) customData.get("customKey"));
                        putHashInList(childList, "Custom Data value", (String) customData.get("customValue"));
                    }
                }
            }
        }
    }

    /*
     * Builds the detail rows for Mac energy saver, passcode policy, web content filter
     * and Wi-Fi policy settings.
     */
	@SuppressWarnings("null")
	private static void getMacEnergySaverDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		// Both power-source maps are required: a missing portableBatterySettings or
		// portableAcpowerSettings throws NullPointerException on the first read. Each setting
		// gives a header row with an empty name, followed by a battery row and a power-adapter
		// row.
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			LinkedHashMap portableBatterySettings = (LinkedHashMap) configHash.get("portableBatterySettings");
			LinkedHashMap portableAcpowerSettings = (LinkedHashMap) configHash.get("portableAcpowerSettings");
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_comp_sleep"));
			// A sleep time of 0 shows the NEVER message; 10 shows "10" followed by the minutes
			// text, using the map value's toString.
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), ((int) portableBatterySettings.get("systemSleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableBatterySettings.get("systemSleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), ((int) portableAcpowerSettings.get("systemSleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableAcpowerSettings.get("systemSleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_disp_sleep"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), ((int) portableBatterySettings.get("displaySleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableBatterySettings.get("displaySleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), ((int) portableAcpowerSettings.get("displaySleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableAcpowerSettings.get("displaySleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_disk_sleep"));
			// Only the exact value 5 shows YES for disk sleep; every other value, 0 included,
			// shows NO.
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"),  ((int) portableBatterySettings.get("diskSleepTime") == 5 ? getI18NKeyValue("dc.common.YES"): getI18NKeyValue("dc.common.NO")));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"),  ((int) portableAcpowerSettings.get("diskSleepTime") == 5 ? getI18NKeyValue("dc.common.YES"): getI18NKeyValue("dc.common.NO")));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.wake_network"));
			// Wake on network is not read for battery, so the battery row is always "--".
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), "--");
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), getI18NKeyValue(((Boolean) portableAcpowerSettings.get("wakeOnLan")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.start_aftr_pwrfail"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), getI18NKeyValue(((Boolean) portableBatterySettings.get("restartAfterPowerLoss")) ? "dc.common.YES" :"dc.common.NO"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), getI18NKeyValue(((Boolean) portableAcpowerSettings.get("restartAfterPowerLoss")) ? "dc.common.YES" :"dc.common.NO"));
		}
	}

	/**
	 * Writes passcode rules as "Details"/"value" pairs. Numeric limits use -1 to mean not set and
	 * show the none text, and the age and history rows appear only when restrictPasscode is false.
	 * The numeric fields must be Integer and the two flags Boolean, since a null or another type
	 * throws on the casts.
	 */
	@SuppressWarnings("null")
	private static void getMacPasscodePolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		String yesKey = "dc.common.YES";
		String noKey = "dc.common.NO";
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.contains"));

			// Builds the contents text from two flags tested as strings, ignoring case. With both
			// allowSimpleValue and requireAlphanumeric "true", the result is the simple text, a
			// comma, then the alphanumeric text. The comma is added only when the first part is
			// non-empty.
			String passcodeContains = getI18NKeyValue(configHash.get("allowSimpleValue") == null ? "" : (configHash.get("allowSimpleValue").toString().equalsIgnoreCase("true") ? "mdm.profile.passcode.simple" : ""));
			passcodeContains = passcodeContains + (passcodeContains.equalsIgnoreCase("") ? "" : ",") + getI18NKeyValue(configHash.get("requireAlphanumeric") == null ? "" : (configHash.get("requireAlphanumeric").toString().equalsIgnoreCase("true") ? "mdm.profile.passcode.alphanumeric" : ""));
			
			putHashInList(childList, "value", passcodeContains);
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.min_passcode_length"));
			// A value of -1 shows the none text and 4 shows "4"; the time-based limits below also
			// append the minutes text, so 5 becomes "5" followed by that text.
			putHashInList(childList, "value", ((Integer) configHash.get("minPasscodeLength") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minPasscodeLength").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.min_no_complex_chars"));
			putHashInList(childList, "value", ((Integer) configHash.get("minComplexChars") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minComplexChars").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.autolock_device_idle_for"));
			putHashInList(childList, "value", ((Integer) configHash.get("autoLockIdleFor") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("autoLockIdleFor").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.max_no_failed_attempts"));
			putHashInList(childList, "value", ((Integer) configHash.get("maxFailedAttempts") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("maxFailedAttempts").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.grace_period_device_lock"));
			putHashInList(childList, "value", ((Integer) configHash.get("maxGracePeriod") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("maxGracePeriod").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.mins_failed_login_reset"));
			putHashInList(childList, "value", ((Integer) configHash.get("minsFailedLoginReset") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minsFailedLoginReset").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.restrict_users_modifying"));
			// Kept in a variable because it also decides, further down, whether the age and
			// history rows are shown.
			Boolean restrictPasscode = (Boolean) configHash.get("restrictPasscode");
			putHashInList(childList, "value", getI18NKeyValue(restrictPasscode ? yesKey : noKey));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.change_at_next_auth"));
			Boolean changeAtNextAuth = (Boolean) configHash.get("changeAtNextAuth");
			putHashInList(childList, "value", getI18NKeyValue(changeAtNextAuth ? yesKey : noKey));
			
			if (!restrictPasscode) {
				// passcode age and history apply only when users may modify the passcode
				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.max_passcode_age"));
				// maxPasscodeAge is shown with the days text and noOfPasscodeMaintained as a bare
				// number; either one missing throws NullPointerException on toString.
				putHashInList(childList, "value", (configHash.get("maxPasscodeAge").toString() + " " + getI18NKeyValue("dc.mdm.common.days")));
				
				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.no_passcode_to_be_maintain"));
				putHashInList(childList, "value", (configHash.get("noOfPasscodeMaintained").toString()));
			}
		}
	}

	/**
	 * Writes web content filter settings as "Details"/"value" pairs: the browser and socket
	 * filtering flags, the organization, plug-in and server identifiers, the filter grade, and the
	 * packet filtering settings. Flags go through getYesOrNo and text through getNoneOrString, so
	 * empty or missing strings show the none text.
	 */
	@SuppressWarnings("null")
	private static void getMacWebContentFilterPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.plugin.filterWebkit"));
			Boolean filterBrowser = (Boolean) configHash.get("filterBrowser");
			putHashInList(childList, "value", getYesOrNo(filterBrowser));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socket.title"));
			Boolean filterSocket = (Boolean) configHash.get("filterSocket");
			putHashInList(childList, "value", getYesOrNo(filterSocket));

			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.enroll.dep.org_name"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("organization")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.plugin.id"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("pluginBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.apn_server"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("serverAddress")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socketBundleID"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("filterDataBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socketDesignedID"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("filterDataCodeReq")));

			// filterGrade 1 shows the firewall text and 2 the inspect text; 0 and any other value
			// keep "--". The (int) cast needs an Integer, so a null throws.
			int filterGrade = (int) configHash.get("filterGrade");
			String filterGradeStr = "--";
			switch(filterGrade) {
				case 0:
					break;
				case 1:
					filterGradeStr = getI18NKeyValue("mdm.profiles.mac.filter.firewall");
					break;
				case 2:
					filterGradeStr = getI18NKeyValue("mdm.profiles.mac.filter.inspect");
					break;
			}

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.grade"));
			putHashInList(childList, "value", filterGradeStr);

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packet.title"));
			putHashInList(childList, "value", getYesOrNo((Boolean) configHash.get("filterPacket")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packetBundleID"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("filterPacketBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packetDesignedID"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("filterPacketCodeReq")));
		}
	}

	/**
	 * Translates YES or NO for a Boolean flag; a null value throws NullPointerException when
	 * unboxed.
	 */
	private static String getYesOrNo(Boolean value) throws Exception
	{
		return getI18NKeyValue(value ? "dc.common.YES" : "dc.common.NO");
	}

	/**
	 * null and -1 both map to the none key; for any other number its text, such as "5", is passed
	 * to getI18NKeyValue as the key.
	 */
	private static String getNoneOrInteger(Integer value) throws Exception
	{
		return getI18NKeyValue(value == null || value==-1 ? "mdm.common.none" : value.toString());
	}

	/**
	 * null and "" map to the none key; any other string is passed to getI18NKeyValue as the
	 * message key.
	 */
	private static String getNoneOrString(String value) throws Exception
	{
		return getI18NKeyValue(value == null || value.isEmpty() ? "mdm.common.none" : value.toString());
	}

	/**
	 * Appends each element followed by ", ", so ["a", "b"] gives "a, b, " with the separator after
	 * the last element too. An empty array leaves "", which yields the none text through
	 * getNoneOrString.
	 */
	private static String getArrayAsCommaSeparatedStrings(JSONArray array) throws Exception
	{
		String value = "";
		for (int i=0; i<array.length();i++)
		{
			value=value+array.getString(i) + ", ";
		}
		return getNoneOrString(value);
	}

	/**
	 * Writes Wi-Fi settings in order: the SSID, the auto-join and hidden flags, the security type,
	 * enterprise protocol details for types 4, 5 and 6, then the proxy settings. The security
	 * label is chosen from codes 0 to 7; a code outside that range leaves the security "Details"
	 * row without a value row.
	 */
	@SuppressWarnings("null")
	private static void getMacWifiPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.devicemgmt.wifi_ssid"));
			putHashInList(childList, "value", (String) configHash.get("serviceSetIdentifier"));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.deviceMgmt.auto_join_network"));
			putHashInList(childList, "value", getI18NKeyValue(((Boolean) configHash.get("autoJoin")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.hidden_network"));
			putHashInList(childList, "value", getI18NKeyValue(((Boolean) configHash.get("hiddenNetwork")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.security_type"));
			
			// Each code from 0 to 7 matches exactly one branch, so the order of the tests, with 7
			// before 3, does not change the result.
			int securityType = (int) configHash.get("securityType");
			if(securityType == 0)
			{
				putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
			}
			else if(securityType == 1)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wep"));
			}
			else if(securityType == 2)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wpa_wpa2"));
			}
			else if(securityType == 7)
			{
				putHashInList(childList, "value", getI18NKeyValue("mdm.device_mgmt.WPA3"));
			}
			else if(securityType == 3)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.any_personal"));
			}
			else if(securityType == 4)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wep_enterprise"));
			}
			else if(securityType == 5)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wpa_wpa2_enterprise"));
			}
			else if(securityType == 6)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.any_enterprise"));
			}
			
			String protocols ="";
			// wifiEnterprise is optional; when it is absent, no enterprise rows are written,
			// whatever the security type.
			LinkedHashMap wifiEnterprise = (LinkedHashMap) configHash.get("wifiEnterprise");
			if (wifiEnterprise != null) {
				
				// Builds the protocol list in the fixed order TLS, LEAP, EAP-FAST, TTLS, PEAP,
				// EAP-SIM, EAP-AKA, adding a comma only once the list is non-empty; tls and peap
				// true gives the TLS text, a comma, then the PEAP text. All seven flags must be
				// Booleans, since a null throws on unboxing.
				protocols = ((Boolean)wifiEnterprise.get("tls")) ? getI18NKeyValue("dc.mdm.device_mgmt.tls") : "";
				protocols=protocols+(((Boolean)wifiEnterprise.get("leap"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.leap")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapFast"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.eap_fast")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("ttls"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.ttls") ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("peap"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.peap")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapSim"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.eap_sim")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapAka"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("mdm.profile.wifi.protocol.eap_aka")) : "");

				// The enterprise rows are written only for types 4, 5 and 6; for other types the
				// protocol list is built but not shown.
				if(securityType ==4 || securityType ==5 || securityType ==6)
				{
					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.protocols_supported"));
					putHashInList(childList, "value", protocols);

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_protected_access_credential"));
					// usePac, provisionPac and provisionPacAnonymous are tested as strings, so
					// Boolean true and the text "TRUE" both show YES; a missing value passes "" as
					// the key.
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("usePac") == null ? "" : (wifiEnterprise.get("usePac").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.provision_protected_access_credential"));
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("provisionPac") == null ? "" : (wifiEnterprise.get("provisionPac").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.provision_pac_anonymously"));
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("provisionPacAnonymous") == null ? "" : (wifiEnterprise.get("provisionPacAnonymous").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
					// A missing or empty user name shows "--".
					putHashInList(childList, "value", 	(wifiEnterprise.get("userName") == null ? "--" : (wifiEnterprise.get("userName").toString().equalsIgnoreCase("") ? "--" :wifiEnterprise.get("userName").toString() )));

					// The authentication protocol row is added only when TTLS is among the enabled
					// protocols.
					if((Boolean) wifiEnterprise.get("ttls"))
					{
						putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.authentication_protocol"));

						// innerIdentity 0 to 3 select PAP, CHAP, MSCHAP and MSCHAPv2; any other
						// value passes "" as the key. It must be an Integer when TTLS is on.
						int innerIdentity = (int) wifiEnterprise.get("innerIdentity");
						String innerIdentityStr = getI18NKeyValue(innerIdentity == 0 ? "dc.mdm.device_mgmt.pap"
								: innerIdentity == 1 ? "dc.mdm.device_mgmt.chap"
								: innerIdentity == 2 ? "dc.mdm.device_mgmt.mschap"
								: innerIdentity == 3 ? "dc.mdm.device_mgmt.mschapv2" :
								"");
						putHashInList(childList, "value", innerIdentityStr);
					}
				

					// The per-connection password and outer identity rows follow for every
					// enterprise type, whether TTLS is on or not.
					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_per_conn_password"));
					putHashInList(childList, "value",  getI18NKeyValue(wifiEnterprise.get("usePerConnectionPwd") == null ? "" : (wifiEnterprise.get("usePerConnectionPwd").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.externally_visible_identification"));
					putHashInList(childList, "value",  (wifiEnterprise.get("outerIdentity") == null ? "--" : (wifiEnterprise.get("outerIdentity").toString().equalsIgnoreCase("") ? "--" :wifiEnterprise.get("outerIdentity").toString())));
				}
			}
			
			// Same proxy rules as the VPN helpers: 1 is manual, 2 automatic, 0 none, and any other
			// code adds nothing.
			int proxyType = (int) configHash.get("proxyType");
			if (proxyType == 1)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("dc.common.MANUAL"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server"));
				putHashInList(childList, "value", (String) configHash.get("proxyServer"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.port"));
				putHashInList(childList, "value", (configHash.get("proxyServerPort") != null ? (configHash.get("proxyServerPort").toString()) : ""));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
				putHashInList(childList, "value", (String) configHash.get("proxyUserName"));
			}
			else if (proxyType == 2)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("dc.common.AUTOMATIC"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
				putHashInList(childList, "value",  (String) configHash.get("proxyPacUrl"));
			}
			else if (proxyType == 0)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
			}
		}
	}

    /*
     * Each helper appends to the caller's childList and returns nothing. Any cast or lookup failure
     * propagates as the declared Exception, leaving the rows already added in the list.
     */
// Mac policy helpers: turn configuration maps into label and value rows for the report child list.
private static void getMacRestrictionPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
 {
  // Every restriction takes two rows: the group label as name with the restriction text as value,
  // then a row named "values" holding allow or restrict. Groups follow in a fixed order, split by
  // separator rows: device functionality, security, the sync settings under the
  // dc.mdm.device_mgmt.icloud label, and classroom.
  while(configDetailsArrayItr.hasNext())
  {
  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_use_camera"));
  // The ternary reads as null ? "" : (isTrue ? allow : restrict). A missing setting therefore
  // passes "" as the key, while a Boolean false or any text other than "true" shows restrict.
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUseOfCamera") == null ? "" : (configHash.get("allowUseOfCamera").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.deviceMgmt.restriction.allow_screen_capture"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowScreenCapture") == null ? "" : (configHash.get("allowScreenCapture").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.spotlight_internet_search"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowSpotlightResult") == null ? "" : (configHash.get("allowSpotlightResult").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_content_caching"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowContentCaching") == null ? "" : (configHash.get("allowContentCaching").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_definition_lookup"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowDictionaryLookup") == null ? "" : (configHash.get("allowDictionaryLookup").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_music_service"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowMusicService") == null ? "" : (configHash.get("allowMusicService").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_auto_unlock"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowAutoUnlock") == null ? "" : (configHash.get("allowAutoUnlock").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_activity_continuation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowActivityContinuation") == null ? "" : (configHash.get("allowActivityContinuation").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_universal_control"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUniversalControl") == null ? "" : (configHash.get("allowUniversalControl").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,"<linebreak>","<linebreak>");
  // The security group starts after the separator row, and each of its settings is again named by
  // the group label.
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.profile.restriction.allow_touch_id"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowTouchId") == null ? "" : (configHash.get("allowTouchId").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.device_mgmt.allow_itunes_file_sharing"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowItunesFileSharing") == null ? "" : (configHash.get("allowItunesFileSharing").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.device_mgmt.allowAutofill"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("safariAllowAutofill") == null ? "" : (configHash.get("safariAllowAutofill").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.devicemgmt.profile.passwordSharingRestriction"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowPasswordSharing") == null ? "" : (configHash.get("allowPasswordSharing").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.devicemgmt.profile.passwordProximityRequests"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowPasswordProximity") == null ? "" : (configHash.get("allowPasswordProximity").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("dc.mdm.device_mgmt.allow_profile_installation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowProfileInstallation") == null ? "" : (configHash.get("allowProfileInstallation").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("dc.mdm.device_mgmt.allow_usb_restriction_mode"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUsbRestrictionMode") == null ? "" : (configHash.get("allowUsbRestrictionMode").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,"<linebreak>","<linebreak>");
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("dc.mdm.device_mgmt.allow_managed_app_cloud_sync"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudDocumentSync") == null ? "" : (configHash.get("allowCloudDocumentSync").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("dc.mdm.device_mgmt.allow_cloud_keychain_sync"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudKeychainSync") == null ? "" : (configHash.get("allowCloudKeychainSync").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_desktop_document"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudDesktopDocument") == null ? "" : (configHash.get("allowCloudDesktopDocument").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_bookmarks"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudBookmarks") == null ? "" : (configHash.get("allowCloudBookmarks").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_mail"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudMail") == null ? "" : (configHash.get("allowCloudMail").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_notes"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudNotes") == null ? "" : (configHash.get("allowCloudNotes").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_calender"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudCalender") == null ? "" : (configHash.get("allowCloudCalender").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_reminders"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudReminders") == null ? "" : (configHash.get("allowCloudReminders").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_addressbook"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudAddressbook") == null ? "" : (configHash.get("allowCloudAddressbook").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_photo_lib"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudPhotoLib") == null ? "" : (configHash.get("allowCloudPhotoLib").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  //Class room Restrictions
  putHashInList(childList,"<linebreak>","<linebreak>");
  // Classroom settings use the same allow or restrict rendering, with each value read under the
  // key exactly as written here.
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceClassRoomAutoJoin"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomAutoJoin") == null ? "" : (configHash.get("forceClassroomAutoJoin").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceUnPromptAppLock"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomAppdevicelock") == null ? "" : (configHash.get("forceClassroomAppdevicelock").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.allowRemoteObservation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowClassroomRemoteview") == null ? "" : (configHash.get("allowClassroomRemoteview").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceUnPromptRecording"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomRemoteview") == null ? "" : (configHash.get("forceClassroomRemoteview").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.leaveClassroom"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("requestToLeaveClassroom") == null ? "" : (configHash.get("requestToLeaveClassroom").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
    }
 }

/**
 * Shows only that a firmware password is configured: one row per detail entry with an empty value,
 * and nothing else from the entry.
 */
private static void getMacFirmwarePasswordDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  putHashInList(childList,getI18NKeyValue("mdm.profile.firmware_password_configured"),"");
	  }
}

/**
 * Writes one host row and one resource-path row per entry, passing the host label literal as a
 * message key. A missing hostAddress or resourcePath is a null value, which putHashInList cannot
 * store.
 */
private static void getMacAirprintPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  putHashInList(childList,getI18NKeyValue("Hostname/IP address"),(String)configHash.get("hostAddress"));
	  putHashInList(childList,getI18NKeyValue("mdm.airprint.resourcePath"),(String)configHash.get("resourcePath"));
	  }
}

/**
 * gatekeeperSetting 1 and 2 each write the allowed-sources row and a YES or NO row for the
 * control-click override; 3 writes only the sources row; any other value writes nothing.
 * allowOverrideGatekeeper is unboxed only for 1 and 2, so its null matters only there.
 */
private static void getMacGatekeeperPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // Unboxed at once, so a missing gatekeeperSetting throws before any row of this entry is
	  // written.
	  int gatekeeperSetting=(Integer)configHash.get("gatekeeperSetting");
	  Boolean allowOverrideGatekeeper=(Boolean)configHash.get("allowOverrideGatekeeper");
	  if(gatekeeperSetting==1)
	  {
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.app_store"));
		  if(allowOverrideGatekeeper)
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.YES"));
		  else
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.NO"));
	  }
	  else if(gatekeeperSetting==2)
	  {
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.store_and_dev"));
		  if(allowOverrideGatekeeper)
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.YES"));
		  else
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.NO"));
		  
	  }
	  else if(gatekeeperSetting ==3)
		  
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.anywhere"));
	  
	  }
	
}

/**
 * Every login item of every entry becomes a path row followed by an operation row that always
 * reads the add text.
 */
private static void getMacLoginWindowItemDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	LinkedHashMap loginItem=null;
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // A missing loginWindowItems list throws NullPointerException; an empty one adds no rows for
	  // that entry. path is read with toString, so a missing path throws too.
	  ArrayList loginItemsList = (ArrayList)configHash.get("loginWindowItems");
	  Iterator loginItemListItr = loginItemsList.iterator();
	 
	   while(loginItemListItr.hasNext())
	   {  
		   loginItem = (LinkedHashMap) loginItemListItr.next();
		   putHashInList(childList,getI18NKeyValue("dc.conf.logitm.item_path"),loginItem.get("path").toString());
		   putHashInList(childList,getI18NKeyValue("dc.conf.osx.oper"),getI18NKeyValue("dc.common.add"));
		  
	   }
		  
	  }
}

    /**
     * Writes extensible single sign-on settings for each entry. -1 marks an unset authentication
     * method or screen-locked behaviour, and those rows are skipped. Extension data, realm and
     * registration token are skipped when null or empty, and realm is also skipped unless type is
     * 0. Type, team identifier and extension identifier are always written, followed by separated
     * lists of denied apps and of hosts or URLs. The Integer fields must be present, since
     * comparing them with -1 or 0 unboxes them.
     */
    private static void getExtensibleSSOPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
		while (configDetailsArrayItr.hasNext()){
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			Integer authenticationMethod = (Integer) configHash.get("authenticationMethod");
			String extensionData = (String) configHash.get("extensionData");
			String extensionIdentifier = (String) configHash.get("extensionIdentifier");
			String teamIdentifier = (String) configHash.get("teamIdentifier");
			Integer screenLockedBehavior = (Integer)configHash.get("screenLockedBehavior");
			Integer type = (Integer)configHash.get("type");
			String realm = (String)configHash.get("realm");
			String registrationToken = (String)configHash.get("registrationToken");
			
			//Authentication Method
			if(authenticationMethod != -1)
			{
				// Method 0 shows the password text, and any other value apart from -1 shows the
				// secure-enclave-key text.
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.authentication_method"),
						(authenticationMethod == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.authentication_method.Password") :
							getI18NKeyValue("dc.conf.macextensiblesso.value.authentication_method.UserSecureEnclaveKey"));
			}
			
			//Extension data
			if(extensionData != null && !extensionData.isEmpty())
			{
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.extension_data"), extensionData);
			}
			
			//Screen locked behaviour, only when it is set
			if(screenLockedBehavior != -1)
			{
				//Screen locked behaviour value
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.screen_locked_behavior"),
						(screenLockedBehavior == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.screen_locked_behavior.cancel") :
							getI18NKeyValue("dc.conf.macextensiblesso.value.screen_locked_behavior.donothandle"));
			}
			
			//Realm
			if(realm != null && !realm.isEmpty() && type == 0)
			{
				// Realm appears only for type 0, the credential type; redirect entries never list
				// one.
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.realm"), realm);
			}
			
			//Registration token
			if(registrationToken != null && !registrationToken.isEmpty())
			{
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.registration_token"), registrationToken);
			}
			
			
						//Type
							putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.type"),
									(type == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.type.credential") :
										getI18NKeyValue("dc.conf.macextensiblesso.value.type.redirect"));
					
					//Team identifier
						putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.team_identifier"), teamIdentifier);
			
						
			//Extension Identifier 
			putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.extension_identifier"), extensionIdentifier);
			
			//Denied apps
			putHashInList(childList, "<linebreak>", "<linebreak>");
			// Each denied app is a map shown by its groupDisplayName alone; a missing list throws
			// NullPointerException.
			List deniedAppsDetails = (List)configHash.get("deniedAppsDetails");
			for(int i=0; i<deniedAppsDetails.size(); i++)
			{
				LinkedHashMap details = (LinkedHashMap)deniedAppsDetails.get(i);
				String deniedAppName = (String)details.get("groupDisplayName");
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.denied_app_name"), deniedAppName);
			}
			
			putHashInList(childList, "<linebreak>", "<linebreak>");
			//HostsandURLs 
			List hostsAndUrls = (List)configHash.get("hostsAndUrls");
			for(int i=0; i<hostsAndUrls.size(); i++)
			{
				String hostsAndUrlsString = (String)hostsAndUrls.get(i);
				// Each entry of hostsAndUrls is labelled host when type is 0 and URL otherwise;
				// the list must hold Strings.
				putHashInList(childList,
						getI18NKeyValue((type == 0) ? "dc.conf.macextensiblesso.hostsandurls.host" : "dc.conf.macextensiblesso.hostsandurls.url"),
								hostsAndUrlsString);
			}
		}
		
	}

    /**
     * Writes one block per app-notification setting of each entry: a separator, the enabled flag,
     * the app names, and, only when notifications are enabled, the alert type and five YES or NO
     * flags. These YES and NO values come from I18N.getMsg directly, so they skip the
     * session-locale fallback that getI18NKeyValue adds.
     */
    private static void getMacAppNotificationPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
    	while (configDetailsArrayItr.hasNext()){
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		
    		// Settings are handled in list order; a missing appNotificationSettings list throws
    		// NullPointerException.
    		ArrayList notificationSettings = (ArrayList)configHash.get("appNotificationSettings");
    		for(int i=0; i<notificationSettings.size(); i++)
    		{
    			LinkedHashMap notificationSetting = (LinkedHashMap)notificationSettings.get(i);
    			List appList = (ArrayList)notificationSetting.get("apps");
    			List appNameList = new ArrayList();
    			LinkedHashMap appDetails = null;
    			for(int j=0; j<appList.size(); j++){
    				appDetails = (LinkedHashMap) appList.get(j);
    				appNameList.add((String) appDetails.get("appName"));
    			}
    			putHashInList(childList, "<linebreak>", "<linebreak>");
    			Boolean isNotificationsEnabled = (Boolean)notificationSetting.get("notificationsEnabled");
    			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.notifications_enabled"));
    			putHashInList(childList,"Value",((Boolean)notificationSetting.get("notificationsEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
    			
    			
    			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.apps"));
    			// The app names are printed with List.toString, so ["A", "B"] shows as "[A, B]"
    			// with the brackets, and no apps gives "[]".
    			putHashInList(childList,"Value",appNameList.toString());
    			if(isNotificationsEnabled){
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.alert_type"));
        			// alertType is compared as trimmed text, so an Integer 1 and the string " 1 "
        			// both match "1". A missing value becomes "null" and, like "0" or any unknown
        			// code, falls to the type-0 text.
        			String alertType = String.valueOf(notificationSetting.get("alertType")).trim();
        			String alertTypeMsg = "";
    				switch(alertType){
    					case "1":
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_1");
    						break;
    						
    					case "2":
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_2");
    						break;
    						
    					case "0":
    					default:
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_0");
    						break;
    				}
    				putHashInList(childList,"Value",alertTypeMsg);
    				putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.critical_alert_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("criticalAlertEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.show_in_lock_screen"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("showInLockScreen"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.show_in_notification_center"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("showInNotificationCenter"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.badges_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("badgesEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.sounds_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("soundsEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
    			}
    		}
    		
    	}
		
	}

    /**
     * Collects the disabled preference panes of each entry into six category strings and hands
     * them to systemPreferenceRender. Each identifier is first mapped to a pane number, and the
     * number picks both the category and the message key. A category string stays null until its
     * first pane, which keeps categories with no disabled pane out of the report.
     */
    private static void getMacSystemPreferenceDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
    	String personal;
		String network;
		String account;
		String hardware;
		String system;
		String app;
		
		//Preference pane identifier -> pane ID
		Map hash=new HashMap();
		// The map is built once per call and shared by all entries; its values are numeric
		// strings, parsed below.
		hash.put("com.apple.preferences.users","1"); 
		hash.put("com.apple.preference.general","2"); 
		hash.put("com.apple.preference.universalaccess","3"); 
		hash.put("com.apple.preferences.appstore","4"); 
		hash.put("com.apple.preferences.softwareupdate","5"); 
		hash.put("com.apple.preferences.Bluetooth","6"); 
		hash.put("com.apple.preference.digihub.discs","7"); 
		hash.put("com.apple.preference.datetime","8"); 
		hash.put("com.apple.preference.desktopscreeneffect","9"); 
		hash.put("com.apple.preference.displays","10"); 
		hash.put("com.apple.preference.energysaver","11"); 
		hash.put("com.apple.prefpanel.fibrechannel","12"); 
		hash.put("com.apple.preferences.icloud","13"); 
		hash.put("com.apple.preference.internet","14"); 
		hash.put("com.apple.preference.ink","15"); 
		hash.put("com.apple.preferences.internetaccounts","16"); 
		hash.put("com.apple.preference.keyboard","17"); 
		hash.put("com.apple.Localization","18"); 
		hash.put("com.apple.preference.expose","19"); 
		hash.put("com.apple.preference.mouse","20");
		hash.put("com.apple.preference.network","21"); 
		hash.put("com.apple.preference.notifications","22"); 
		hash.put("com.apple.preferences.parentalcontrols","23"); 
		hash.put("com.apple.preference.printfax","24"); 
		hash.put("com.apple.preferences.configurationprofiles","25"); 
		hash.put("com.apple.preference.security","26"); 
		hash.put("com.apple.preferences.sharing","27"); 
		hash.put("com.apple.preference.sound","28"); 
		hash.put("com.apple.preference.speech","29"); 
		hash.put("com.apple.preference.spotlight","30"); 
		hash.put("com.apple.preference.startupdisk","31"); 
		hash.put("com.apple.prefs.backup","32"); 
		hash.put("com.apple.preference.trackpad","33"); 
		hash.put("com.apple.Xsan","34"); 
		hash.put("com.oracle.java.JavaControlPanel","35"); 
		hash.put("com.adobe.flashplayerpreferences","36"); 
		hash.put("com.apple.preference.dock","37"); 
		
		while (configDetailsArrayItr.hasNext()){
			// Reset for each entry, so panes of one entry never carry over into the next entry's
			// rows.
			personal = null;
			network = null;
			account = null;
			hardware = null;
			system = null;
			app = null;
			
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			// A missing disabledPreferences list throws; an empty list leaves all six categories
			// null, and the render step then writes no rows for that entry.
			ArrayList disabledList = (ArrayList)configHash.get("disabledPreferences");
			Iterator disabledListItr = disabledList.iterator();
			while (disabledListItr.hasNext()) {
				// An identifier missing from the map makes hash.get return null and toString throw
				// NullPointerException, ending the helper. Pane 19 is mapped but has no case, so
				// it adds nothing.
				int paneID = Integer.parseInt(hash.get(disabledListItr.next().toString()).toString());
				switch (paneID) {
					case 1://"com.apple.preferences.users"
						// The first pane of a category turns null into "" before appending, and
						// later panes add ", " first. Disabling the users and date-time panes thus
						// gives the users text, a comma and space, then the date-time text in the
						// system category.
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.users_groups");
						break;
					case 2://"com.apple.preference.general"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.common.General");
						break;
					
					case 3://"com.apple.preference.universalaccess"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.accessibility");
						break;
					case 4://"com.apple.preferences.appstore"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.app_Store");
						break;
					case 5://"com.apple.preferences.softwareupdate"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.soft_update");
						break;
					case 6://"com.apple.preferences.Bluetooth"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.conf.syspref.bluetooth");
						break;
					case 7://"com.apple.preference.digihub.discs"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.cd_dvd");
						break;
					case 8://"com.apple.preference.datetime"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.date_time");
						break;
					case 9://"com.apple.preference.desktopscreeneffect"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.disp_and_screensaver");
						break;
					case 10://"com.apple.preference.displays"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.displays");
						break;
					case 11://"com.apple.preference.energysaver"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.energy_saver");
						break;
					case 12://"com.apple.prefpanel.fibrechannel"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.fibrechannel");
						break;
					case 13://"com.apple.preferences.icloud"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.mdm.device_mgmt.icloud");
						break;
					case 14://"com.apple.preference.internet"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.mobileme");
						break;
					case 15://"com.apple.preference.ink"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.ink");
						break;
					case 16://"com.apple.preferences.internetaccounts"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.internet_acc");
						break;
					case 17://"com.apple.preference.keyboard"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.common.KEYBOARD");
						break;
					case 18://"com.apple.Localization"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.lang_txt");
						break;
					
					case 20://"com.apple.preference.mouse"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.usconfig.mouse");
						break;
					case 21://"com.apple.preference.network"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.common.NETWORK");
						break;
					case 22://"com.apple.preference.notifications"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.common.notifications");
						break;
					case 23://"com.apple.preferences.parentalcontrols"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.parental_controls");
						break;
					case 24://"com.apple.preference.printfax"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.print_scan");
						break;
					case 25://"com.apple.preferences.configurationprofiles"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.mdm.device_mgmt.profiles");
						break;
					case 26://"com.apple.preference.security"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.security_privacy");
						break;
					case 27://"com.apple.preferences.sharing"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.conf.syspref.sharing");
						break;
					case 28://"com.apple.preference.sound"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.inv.common.Sound");
						break;
					case 29://"com.apple.preference.speech"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.dict_speech");
						break;
					case 30://"com.apple.preference.spotlight"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.spotlight");
						break;
					case 31://"com.apple.preference.startupdisk"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.startup_disk");
						break;
					case 32://"com.apple.prefs.backup"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.time_machine");
						break;
					case 33://"com.apple.preference.trackpad"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.trackpad");
						break;
					case 34://"com.apple.Xsan"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.xsan");
						break;
					case 35://"com.oracle.java.JavaControlPanel"
						app = (app == null ? "" : app + ", ");
						app += getI18NKeyValue("dc.conf.syspref.java");
						break;
					case 36://"com.adobe.flashplayerpreferences"
						app = (app == null ? "" : app + ", ");
						app += getI18NKeyValue("dc.conf.syspref.flash_player");
						break;
					case 37://"com.apple.preference.dock"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.dock");
						break;
					}
			}
			//Print in report
			systemPreferenceRender(personal, network, account, hardware, system, app, childList);
			
		}
		
	}

    /**
     * Adds a font-name row and an add-operation row per entry, then returns the same list it was
     * given; getModernConfigdetails does not use the returned value.
     */
    private static List getMacFontPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
		while (configDetailsArrayItr.hasNext()) {
			
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			putHashInList(childList,getI18NKeyValue("dc.conf.font"), (String)configHash.get("fontName"));
			putHashInList(childList,getI18NKeyValue("dc.conf.osx.oper"), getI18NKeyValue("dc.common.add"));
			
		}
		return childList;
	}

    /**
     * proxyType 1 shows the manual server, port and user name, and 2 the automatic PAC URL; any
     * other value, 0 included, adds no rows. Returns the list it was given.
     */
    private static List getMacGlobalHttpProxyPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
    	while (configDetailsArrayItr.hasNext()) {
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		
    		int proxyType = (Integer)configHash.get("proxyType");
    		if(proxyType == 1){ //1-Manual, 2-Automatic
    			putHashInList(childList,"Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
    			putHashInList(childList,"value", getI18NKeyValue("dc.common.MANUAL"));
    			putHashInList(childList,"Details",getI18NKeyValue("dc.mdm.device_mgmt.server"));
    			putHashInList(childList,"value", (String)configHash.get("proxyServer"));
    			putHashInList(childList,"Details",getI18NKeyValue("dc.mdm.device_mgmt.port"));
    			putHashInList(childList,"value", configHash.get("proxyServerPort") != null ? configHash.get("proxyServerPort").toString() : "");
    			putHashInList(childList,"Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
    			putHashInList(childList,"value", (String)configHash.get("proxyUserName"));
    		}else if (proxyType == 2){
    			putHashInList(childList,"Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
    			putHashInList(childList,"value", getI18NKeyValue("dc.common.AUTOMATIC"));
    			putHashInList(childList,"Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
    			putHashInList(childList,"value", (String)configHash.get("proxyPacUrl"));
    		}
    	}
		return childList;
    }

    /**
     * Writes firewall settings per entry. A value other than 1 shows just the disabled text. When
     * enabled, the block-all-incoming row comes first, and only when that value is not 0 do the
     * signed-app, stealth and logging rows and the restricted-app list follow. The logging option
     * is shown only when enableLogging is 1, and the other Integer fields are unboxed, so a null
     * among them throws NullPointerException.
     */
    private static void getMacFirewallPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
    	while (configDetailsArrayItr.hasNext()) {
    		
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		Integer enableFirewall = (Integer)configHash.get("enableFirewall");
    		Integer blockAllIncoming = (Integer)configHash.get("blockAllIncoming");
    		Integer allowSigned = (Integer)configHash.get("allowSigned");
    		Integer allowSignedApp = (Integer)configHash.get("allowSignedApp");
    		Integer enableStealthMode = (Integer)configHash.get("enableStealthMode");
    		Integer enableLogging = (Integer)configHash.get("enableLogging");
    		Integer loggingOption = (Integer)configHash.get("loggingOption");
    		
    		putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.firewall"));
    		if(enableFirewall == 1){
    			putHashInList(childList,"value", getI18NKeyValue("dc.inv.ENABLED_RULE"));
    			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.block_all_incoming"));
    			putHashInList(childList,"value", getPropertiesValue(blockAllIncoming));
    			// Example: blockAllIncoming 0 prints the blocked text and ends the enabled block,
    			// while 1 or 2 print the allowed or user-defined text and go on to the rows below.
    			if(blockAllIncoming != 0){
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.allowSigned"));
        			putHashInList(childList,"value", getPropertiesValue(allowSigned));
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.allowSignedApp"));
        			putHashInList(childList,"value", getPropertiesValue(allowSignedApp));
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.enableStealthMode"));
        			putHashInList(childList,"value", getPropertiesValue(enableStealthMode));
        			// enableLogging is the one field checked for null, so a policy without it
        			// skips both logging rows.
        			if(enableLogging != null){
        				putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.enableLogging"));
            			putHashInList(childList,"value", getPropertiesValue(enableLogging));
        				if(enableLogging == 1){
            				putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.LoggingOption"));
            				putHashInList(childList,"value", getLoggingOptionValue(loggingOption));	
        				}
        			}
        			
           			putHashInList(childList,"<linebreak>", "<linebreak>");
        			ArrayList apps = (ArrayList)configHash.get("restrictedApps");
        			Iterator appsItr = apps.iterator();
        			while(appsItr.hasNext()){
        				LinkedHashMap restrictedAppDetails = (LinkedHashMap)appsItr.next();
        				putHashInList(childList,getI18NKeyValue("dc.mdm.reports.app_name"), (String)restrictedAppDetails.get("appName"));
        				putHashInList(childList,getI18NKeyValue("dc.mdm.actionlog.appmgmt.bundle_identifier"), (String)restrictedAppDetails.get("bundleId"));
        				// Each restricted app's allowIncomingConnection is shown through
        				// getPropertiesValue, under the block-all-incoming label.
        				putHashInList(childList,getI18NKeyValue("dc.conf.firewallPolicy.block_all_incoming"), getPropertiesValue((Integer)restrictedAppDetails.get("allowIncomingConnection")));
        			}
    			}
    		}else{
    			putHashInList(childList,"value", getI18NKeyValue("dc.inv.DISABLED_RULE"));
    		}
    	}
	}

    /**
     * 0 gives the blocked text, 1 the allowed text, and any other value the user-defined text.
     * Callers pass Integer values, which are unboxed on the way in, so a null throws before this
     * method runs.
     */
    private static String getPropertiesValue(int value)throws Exception{
    	if(value == 0){
    		return getI18NKeyValue("dc.usbreport.blocked_status");
    	}else if (value == 1) {
    		return getI18NKeyValue("dc.common.ALLOWED");
    	}else{
    		return getI18NKeyValue("dc.conf.firewallPolicy.userDefined");
    	}
    }

    /**
     * 0 gives the throttled text, 1 the brief text, and every other value the detail text.
     */
    private static String getLoggingOptionValue(int value) throws Exception
    {
        if(value == 0)
        {
            return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.throttled");
        }
        else if(value == 1)
        {
            return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.brief");
        }
        return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.detail");
    }

    /**
     * Writes a Category row and a Restricted Panes row for each non-null category, always in the
     * order personal, network, account, hardware, system, app; a category the caller left null
     * writes nothing.
     */
    private static void systemPreferenceRender(String personal, String network, String account, String hardware, String system, String app, List childList)
            throws Exception {
        if (personal != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.mdm.enroll.personal"));
            putHashInList(childList, "Restricted Panes", personal);
        }
        if (network != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.NETWORK"));
            putHashInList(childList, "Restricted Panes", network);
        }
        if (account != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.conf.syspref.account"));
            putHashInList(childList, "Restricted Panes", account);
        }
        if (hardware != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.HARDWARE"));
            putHashInList(childList, "Restricted Panes", hardware);
        }
        if (system != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.SYSTEM"));
            putHashInList(childList, "Restricted Panes", system);
        }
        if (app != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.conf.syspref.app"));
            putHashInList(childList, "Restricted Panes", app);
        }
    }

    /**
     * Adds YES or NO rows for file and folder options, each only for the action codes it applies
     * to. Sub-folders and continue-on-error apply to 3, 4, 8 and 9; read-only, hidden and system
     * files to 3 through 9; overwrite existing to 1 through 6; create destination to 1 through 4,
     * 10 and 11. Row names are message keys left untranslated, while values are translated.
     * Example: action 10 gives only the create-destination row.
     */
    private static void updateFFConfigMoreOptionParams(Integer ff_ActionExtn, Row fileFolderOptionRow, List childList) {
        try {
            String value;
            // Each column is read before its action check, so a null or non-Integer column throws
            // even for an action that would not show it. The catch then logs the error and skips
            // the remaining options, keeping the rows already added.
            int option = (Integer) fileFolderOptionRow.get("INC_SUB_FOLDERS");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.inc_sub_fold", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("OVERWRITE_READ_ONLY");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.read_only", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("CONTINUE_ON_ERROR");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.cont_on_err", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("OVERWRITE_EXISTING");
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5
                    || ff_ActionExtn == 6) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.exist_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("INC_HIDDEN");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.hid_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("INC_SYSTEM");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.file_fol_det.inc_sys_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("CREATE_DIR");
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 10
                    || ff_ActionExtn == 11) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.file_fol_det.cre_dest", I18N.getMsg(value));
            }
        } catch (Exception ex) {
            // Every exception, including a null ff_ActionExtn failing to unbox, is logged at
            // WARNING and swallowed, so the caller gets a partly filled list.
            out.log(Level.WARNING, "Exception in updateFFConfigMoreOptionParams:", ex);
        }
    }

    // Stored times are in seconds; only the date part of the formatted value is shown.
    private static void updateFFConfigParams(Integer ff_ActionExtn, Row fileFolderOptionRow, List childList) {
        // Only actions 1 to 6 get time criteria. The modified, created and accessed criteria each
        // use type 1 for before, 2 for after, 3 for on and 4 for between, and other types add
        // nothing. Example: FILE_CHANGED_TIME 86400 becomes 86400000 milliseconds before
        // formatting, and the row shows only the part before the first space of the formatted
        // text.
        try {
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5
                    || ff_ActionExtn == 6) {
                // CHANGE_TIME_CRI_TYPE must be present for actions 1 to 6; a null throws, is
                // logged by the catch, and ends this method before the created and accessed
                // criteria.
                int timeOption = (Integer) fileFolderOptionRow.get("CHANGE_TIME_CRI_TYPE");
                if (timeOption == 1 || timeOption == 2 || timeOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_CHANGED_TIME");
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    if (timeOption == 1) {
                        putHashInList(childList, "dc.conf.conf_det.mod_bfore", result[0]);
                    } else if (timeOption == 2) {
                        putHashInList(childList, "dc.conf.conf_det.mod_after", result[0]);
                    } else if (timeOption == 3) {
                        putHashInList(childList, "dc.conf.conf_det.mod_on", result[0]);
                    }
                } else if (timeOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_CHANGED_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_CHANGED_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    // The between value reads: the FROM text, " : ", the start date, a comma and a
                    // newline, the TO text, " : ", then the end date.
                    putHashInList(childList, "dc.conf.conf_det.mod_btw", I18N.getMsg("dc.common.FROM") + " : " + result[0]
                            + ",\n" + I18N.getMsg("dc.common.TO") + " : " + result1[0]);
                }
                int creatOption = (Integer) fileFolderOptionRow.get("CREATE_TIME_CRI_TYPE");
                if (creatOption == 1 || creatOption == 2 || creatOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_CREATED_TIME");
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    if (creatOption == 1) {
                        putHashInList(childList, "dc.conf.file_fol_det.created_bfor", result[0]);
                    } else if (creatOption == 2) {
                        putHashInList(childList, "dc.conf.file_fol_det.created_after", result[0]);
                    } else if (creatOption == 3) {
                        putHashInList(childList, "dc.common.CREATED_ON", result[0]);
                    }
                } else if (creatOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_CREATED_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_CREATED_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    putHashInList(childList, "dc.conf.file_fol_det.created_btween", I18N.getMsg("dc.common.FROM") + " : "
                            + result[0] + I18N.getMsg("dc.common.TO") + " : " + result1[0]);
                }
                int accessOption = (Integer) fileFolderOptionRow.get("ACCESS_TIME_CRI_TYPE");
                if (accessOption == 1 || accessOption == 2 || accessOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_ACCESS_TIME");
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    if (accessOption == 1) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_bfor", result[0]);
                    } else if (accessOption == 2) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_after", result[0]);
                    } else if (accessOption == 3) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_on", result[0]);
                    }
                } else if (accessOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_ACCESS_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_ACCESS_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    putHashInList(childList, "dc.conf.file_fol_det.acces_bween", I18N.getMsg("dc.common.FROM") + " : "
                            + result[0] + I18N.getMsg("dc.common.TO") + ": " + result1[0]);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and then swallowed, so a missing time column leaves the list
            // holding only the rows added before it.
            out.log(Level.WARNING, "Exception in updateFFConfigMoreOptionParams:", ex);
        }
    }

    /**
     * True when every bit of preDefinedType is set in typeArg. Example: MON | WED is 2 | 8 = 10;
     * isSet(10, WED) gives 10 & 8 = 8, which is true, and isSet(10, TUE) gives 10 & 4 = 0, which
     * is false. A mask of 0 always returns true, and a combined mask such as MON | TUE needs both
     * bits.
     */
    public static final boolean isSet(int typeArg, int preDefinedType) {
        return ((typeArg & preDefinedType) == preDefinedType);
    }

    /**
     * 2 gives the false key and 3 the no-changes key; every other value, 1 included, keeps the
     * true key. The key itself is returned, not its translated text.
     */
    private static String userMgmtAdvance(int value) {
        String advsettings = "dc.conf.usrmgm_det.true";
        try {
            int settings = value;
            if (settings == 2) {
                advsettings = "dc.conf.usrmgm_det.false";
            } else if (settings == 3) {
                advsettings = "dc.conf.usrmgmt.no_changes_made";
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getConfigDetails:", ex);
        }
        return advsettings;
    }

    /**
     * Codes 1 to 4 give the add-key, write-value, delete-key and delete-value keys, and any other
     * code gives "". The key is returned untranslated.
     */
    public static String getRegistryAction(int action) {
        String regaction = "";
        if (action == 1) {
            regaction = "dc.conf.regconf.add_key";
        } else if (action == 2) {
            regaction = "dc.conf.regconf.write_val";
        } else if (action == 3) {
            regaction = "dc.conf.regconf.del_key";
        } else if (action == 4) {
            regaction = "dc.conf.regconf.del_val";
        }
        return regaction;
    }

    /**
     * Returns the YES or NO message key, not the translated text.
     */
    private static String getBooleanString(boolean value) {
        if (value) {
            return "dc.common.YES";
        } else {
            return "dc.common.NO";
        }
    }

    /**
     * Maps a timeout in seconds to its translated text for the fixed choices from 60 (one minute)
     * up to 18000 (five hours), and 0 to never. Any other value, such as 90, returns "".
     */
    private static String getPowerMgmtString(int value) {
        String displayName = "";
        try {
            int settings = value;
            if (settings == 60) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_1min");
            } else if (settings == 120) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_2min");
            } else if (settings == 180) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_3min");
            } else if (settings == 300) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_5min");
            } else if (settings == 600) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_10min");
            } else if (settings == 900) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_15min");
            } else if (settings == 1200) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_20min");
            } else if (settings == 1500) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_25min");
            } else if (settings == 1800) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_30min");
            } else if (settings == 2700) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_45min");
            } else if (settings == 3600) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_1hr");
            } else if (settings == 7200) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_2hr");
            } else if (settings == 10800) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_3hr");
            } else if (settings == 14400) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_4hr");
            } else if (settings == 18000) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_5hr");
            } else if (settings == 0) {
                displayName = I18N.getMsg("dc.common.NEVER");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getPowerMgmtString:", ex);
        }
        return displayName;
    }

    /**
     * Lists the browsers that are both enabled in props under IE, GC, FF or EG and requested by
     * the matching apply flag, in that fixed order and joined with ", ". For example, props true
     * for IE and FF with apply_ie and apply_ff true gives two names separated by a comma. A
     * missing props key or a null flag throws on unboxing; the catch logs it and returns the names
     * gathered so far.
     */
    public static String supportedBrowsersValue(Properties props, Boolean apply_ie, Boolean apply_gc, Boolean apply_ff,
            Boolean apply_eg) {
        String applyTo = "";
        try {
            if ((Boolean) props.get("IE") && apply_ie) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.common.INTERNET_EXPLORER");
            }
            if ((Boolean) props.get("GC") && apply_gc) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.google_chrome");
            }
            if ((Boolean) props.get("FF") && apply_ff) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.firefox");
            }
            if ((Boolean) props.get("EG") && apply_eg) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.edge");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in supportedBrowsersValue:", ex);
        }
        return applyTo;
    }

    /**
     * Action codes 0 to 4 map to the do-nothing, sleep, shut-down, ask and hibernate texts, and
     * other codes return "".
     */
    private static String getPowerMgmt(int value) {
        String displayName = "";
        try {
            int settings = value;
            if (settings == 0) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.do_nothing");
            } else if (settings == 1) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.sleep");
            } else if (settings == 2) {
                displayName = I18N.getMsg("dc.common.SHUTDOWN");
            } else if (settings == 3) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.ask_wat_to_do");
            } else if (settings == 4) {
                displayName = I18N.getMsg("dc.common.HIBERNATE");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getPowerMgmtString:", ex);
        }
        return displayName;
    }

    // Maps filter object type ids to their labels.
    private static Hashtable getFilterObjectLabel()
    {
        // Keys are autoboxed Integer ids, so lookups must use an Integer; a Long key finds
        // nothing. Ids 17 and 52 both map to "Branch".
        Hashtable labelHash = new Hashtable();
        labelHash.put(1, "Domain");
        labelHash.put(4, "Group");
        labelHash.put(3, "OU");
        labelHash.put(7, "User");
        labelHash.put(8, "IP");
        labelHash.put(18,"IPRange");
        labelHash.put(9, "Computer");
        labelHash.put(16, "CustomGroup");
        labelHash.put(17, "Branch");
        labelHash.put(52,"Branch");
        return labelHash;
    }

    /**
     * Builds a status for each device id from three comma-separated lists, using the ids exactly
     * as split, spaces included. The lists are applied as enable, then disable, then no-change, so
     * an id in more than one list keeps the last status; enable "a,b" with disable "b" leaves a
     * unblocked and b blocked. A null list throws on split, and the catch logs it and returns what
     * was filled before.
     */
    private static Properties getDevicesStatusProps(String enableList,String disableList,String noChangeList) throws Exception {
        Properties props = new Properties();
        try {
            String[] enableArr = enableList.split(",");
            String[] disableArr = disableList.split(",");
            String[] nochangeArr = noChangeList.split(",");
            
            for(int i =0; i < enableArr.length; i++){
                props.put(enableArr[i],I18N.getMsg("dc.usbreport.unblocked_status"));
            }
            for(int i =0; i < disableArr.length; i++){
                props.put(disableArr[i],I18N.getMsg("dc.usbreport.blocked_status"));
            }
            for(int i =0; i < nochangeArr.length; i++){
                props.put(nochangeArr[i],I18N.getMsg("dc.usbreport.nochange_status"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getDevicesStatusProps:", ex);
        }
        return props;
    }

    public static String getI18NKeyValue(String msgKey) throws Exception
    {
        // Looks the key up with I18N.getMsg; a result equal to the key, ignoring case, counts as
        // not found, and the key is then looked up again through I18NUtil for the user's session
        // locale. A key that has a message thus returns it at once, while an unknown key gets one
        // more try in the session locale.
        String msgValue = I18N.getMsg(msgKey);
        if(msgKey.equalsIgnoreCase(msgValue))
        {
            Locale locale = I18NUtil.getUserLocaleFromSession();
            msgValue = I18NUtil.getJSMsgFromLocale(locale, msgKey);
        }
        return msgValue;
    }
   
}
