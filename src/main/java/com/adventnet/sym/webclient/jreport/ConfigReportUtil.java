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

public class ConfigReportUtil {

    static String className = ConfigReportUtil.class.getName();
    static Logger out = Logger.getLogger(className);

    /**
     * Returns a single hashtable keyed by label plus "_" and position, for example "Label_0", with
     * each key mapping to that configuration's parameter list. Nothing is merged here.
     */
    public static Hashtable getPatchCollectionDetails(Long collectionID, HttpServletRequest request) throws SyMException {
        List configDOs = new ArrayList();
        List childList = new ArrayList();
        Hashtable masterHash = new Hashtable();
        try{
            configDOs = ConfigUtil.getConfigurations(collectionID);
            for(int i=0; i<configDOs.size();i++) {
                Row configDataRow = null;
                DataObject configDO = (DataObject) configDOs.get(i);
                configDataRow = configDO.getFirstRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                Properties prop = ConfigUtil.getConfigurationParams(configID);
                String configName = (String) prop.get("LABEL");
                int configId = configID.intValue();
                childList = getConfigDetails(configId, configDO,request);
                // The index keeps several configurations of the same label apart
                masterHash.put(configName+"_"+i, childList);
            }//End of the Adding configurations into the collection
            return masterHash;
        }
        catch(DataAccessException dae){
            out.log(Level.WARNING,"Exception in getCollectionDetails:",dae);
            // Both failure kinds are logged and rethrown as SyMException code 1001 with the cause
            // kept. The message names getCollectionDetails in both methods.
            throw new SyMException(1001, "Exception in getCollectionDetails", dae);
        }
        catch(SyMException ex)  {
            out.log(Level.WARNING,"Exception in getCollectionDetails:",ex);
            throw new SyMException(1001, "Exception in getCollectionDetails", ex);
        }
    }

    /**
     * Returns one hashtable per configuration of the collection, in order, each mapping the
     * configuration label to its parameter list. A collection with no configurations gives an
     * empty list.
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
                // Each configuration gets its own hashtable, so every list entry maps a single
                // label to its parameter list unless a merge above reuses the first one.
                masterHash = new Hashtable();
                Row configDataRow = null;
                DataObject configDO = (DataObject) configDOs.get(i);
                configDataRow = configDO.getFirstRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                Properties prop = ConfigUtil.getConfigurationParams(configID);
                String configName = (String) prop.get("LABEL");
                int configId = configID.intValue();
                childList = getConfigDetails(configId, configDO,request);
                
                // For configuration IDs 411, 408, 409 and 413, the parameters are merged with an
                // earlier list of the same label, if one is found in the first hashtable of
                // masterList.
                if ((configId == 411) || (configId == 408) || (configId == 409) || (configId == 413)){
                    if(masterList.size() != 0){
                        masterHash = (Hashtable) masterList.get(0);
                        macConfigPropList = (List) masterHash.get(configName);
                        // If many configurations contain the same config type then the details of parameters will be added
                        // to a sequential arraylist
                        if(macConfigPropList != null){ 
                            // Inserting at index 0 keeps the parameters of earlier configurations
                            // ahead of the current one's, so the merged list follows collection
                            // order.
                            childList.addAll(0, macConfigPropList);
                            // masterList restarts empty. The first hashtable, now holding the
                            // merged list, is added back below as its only entry.
                            masterList= new ArrayList();
                        }   
                    }
                }
                masterHash.put(configName,childList);
                masterList.add(masterHash);
            }//End of the Adding configurations into the collection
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
    
    // Adds a parameter name/value pair to the list as a hashtable
    private static void putHashInList(List childList,String paramName,String paramValue){
        // Each parameter becomes its own hashtable with the fixed keys PARAMETER_NAME and
        // PARAMETER_VALUE, so readers of the list must use those keys.
        Hashtable hash = new Hashtable();
        hash.put("PARAMETER_NAME",paramName);
        hash.put("PARAMETER_VALUE",paramValue);
        childList.add(hash);
    }
    
    // Formats a time given in minutes in the largest whole unit:
    // days if it divides evenly into days, else hours if it divides evenly into hours, else minutes
    private static String findValue(long value) throws Exception{
        String return_str = "";
        // The value is in minutes, and 24*60 is one day. For example, 2880 gives "2 days", 120
        // gives "2 hours" and 90 stays "90 mins". Zero divides evenly, so it reads as "0 days".
        long rem = value%(24*60);
        long quo  = value/(24*60);   
        if(rem==0){
            // A tab separates the number from the localized unit label.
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
     * Schedule type codes run from 0 to 7. The weekday and month constants below are distinct
     * powers of two, so several can be combined into one bit mask. DAYS and MONTHS list them in
     * the same order as their display and i18n arrays, so one index reads across all of them.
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
   
}
