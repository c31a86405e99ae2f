/*
 * Static helpers for inventory processing: user lookups read cached SID-to-ID tables, size helpers
 * scale raw byte or kilobyte counts, and the row builders copy agent values from a JSON object
 * into a Row. The row builders take column-property rows that each carry PROPERTY_ID, COLUMN_NAME
 * and DATATYPE. The property ID, written as a decimal string, is the JSON key, and
 * InvWMIDataHandler.setColumnValueInRow stores each value in the row. No state is kept between
 * calls beyond the logger and source name.
 */
package com.adventnet.sym.server.inventory.InvQueueData;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvWMIDataHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvBulkPopulatorUtil {

    private static String sourceClass = "InvBulkPopulatorUtil";
    private static Logger logger = Logger.getLogger("InventoryLog");

    private static final int KB_TO_MB = 1024;
    private static final double SIZE_TO_MB = (1024 * 1024);
    private static final double SIZE_TO_GB = (1024 * 1024 * 1024);

    /**
     * Returns 0 when the userMapping cache is absent or has no entry for the sid, so callers treat
     * 0 as "no user".
     */
    static public int getUserID(String sid) {
        int userID = 0;
        Hashtable userMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
        if (userMapping == null) {
            userMapping = new Hashtable();
        }
        if (userMapping.containsKey(sid)) {
            userID = ((Integer) userMapping.get(sid)).intValue();
        }
        return userID;
    }

    /**
     * Reads userComponentMapping only when getUserID found a nonzero ID; otherwise null is
     * returned.
     */
    static public Long getUserComponentId(String sid) {
        Long usercomponentID = null;
        int userID = getUserID(sid);
        if (userID != 0) {
            Hashtable userComponentMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
            if (userComponentMapping == null) {
                userComponentMapping = new Hashtable();
            }
            usercomponentID = Long.parseLong(userComponentMapping.get(sid).toString());
        }
        return usercomponentID;
    }

    /**
     * Matches on the runtime class name's string form, so any class whose name contains that text
     * counts; obj must be non-null.
     */
    static public boolean isUVHValue(Object obj) {
        if (obj.getClass().toString().contains("UniqueValueHolder")) {
            return true;
        }
        return false;
    }

    public static Integer convertKBtoMB(Long kbVal) {
        // Division happens on ints before rounding, so the fraction is already dropped: 2047 KB
        // gives 1, not 2. Values beyond int range are cut by intValue first.
        int convertedVal = Math.round(kbVal.intValue() / KB_TO_MB);
        return new Integer(convertedVal);
    }

    public static Integer getSizeInMB(Long value) {
        // Floating division then rounding to nearest: 1572864 bytes is 1.5 MB and rounds to 2.
        long convertedVal = Math.round(value / SIZE_TO_MB);
        return new Integer((int) convertedVal);
    }

    public static Integer getSizeInGB(Long value) {
        // Same as getSizeInMB at GB scale: 1610612736 bytes is 1.5 GB and rounds to 2.
        long convertedVal = Math.round(value / SIZE_TO_GB);
        return new Integer((int) convertedVal);
    }

    public static Double getSizeInGBDouble(long value) {
        double totalSize_GB = value / SIZE_TO_GB;
        DecimalFormatSymbols otherSymbols =  new DecimalFormatSymbols(Locale.getDefault());
        // The separator is forced to '.' whatever the default locale, so Double.valueOf can parse
        // the formatted text; the "#.##" pattern keeps at most two decimals, e.g. 1.5 GB becomes
        // "1.5".
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("#.##",otherSymbols);
        totalSize_GB = Double.valueOf(df.format(totalSize_GB));
        return totalSize_GB;
    }

    /** Forms a row from given inventory data.
     * <br> Iterates through the given column list and puts the corresponding
     * values from inventory data into the row.
     * @param classObject     - inventory data
     * @param retRow          - row to which inventory data needs to be added
     * @param columnList      - column property rows to be filled
     */
    public static Row createInvRowByClassID(JSONObject classObject, Row retRow, ArrayList columnList) throws SyMException {
        String sourceMethod = "createInvRowByClassID-overloaded";
        try {

            if (classObject != null && columnList != null) {
                int totalColumns = columnList.size();
                for (int i = 0; i < totalColumns; i++) {
                    Row rowProps = (Row) columnList.get(i);
                    Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
                    String strPropName = (String) rowProps.get("COLUMN_NAME");
                    Integer objDatatype = (Integer) rowProps.get("DATATYPE");

                    // A missing property yields the empty string, which is still handed to
                    // setColumnValueInRow rather than skipped.
                    String strVal = classObject.optString(Integer.toString(objPropID.intValue()) , "");
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);

                    if (strVal != null) {
                        // The returned row replaces retRow, so later columns are written to
                        // whatever row the handler gives back.
                        retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[]{retRow});
            return retRow;
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex2);
            // Any failure, including a bad cast of a column property, is rethrown as SyMException
            // with code 1001.
            throw new SyMException(1001, ex2);
        }
    }
    
    /**
     * Same mapping as createInvRowByClassID but driven by an iterator; errors are logged and the
     * partly filled row is returned instead of thrown.
     */
    public static Row createDefaultWMIRow(JSONObject classObject, Iterator columnIter, Row newRow) {
        try {
            while (columnIter.hasNext()) {
                Row rowProps = (Row) columnIter.next();
                Integer objPropID = (Integer) rowProps.get("PROPERTY_ID");
                String strPropName = (String) rowProps.get("COLUMN_NAME");
                Integer objDatatype = (Integer) rowProps.get("DATATYPE");
                String strVal = classObject.optString(Integer.toString(objPropID.intValue()) , "");
                logger.log(Level.FINEST, "Agent data for " + strPropName + " is : " + strVal);

                if (strVal != null) {
                    newRow = InvWMIDataHandler.setColumnValueInRow(newRow, strPropName, strVal, objPropID, objDatatype);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while creating default row ", e);
        }
        return newRow;
    }

    public static String getPropertyValueFromJSONObject(JSONObject inventoryData, int propertyID) {
        String sourceMethod = "getValueFromJSONObject";
            String value = "--";
            try {
                if (inventoryData != null) {
                    // A missing key and null data both give "--"; the result is trimmed, so a
                    // value of spaces comes back empty.
                    value = inventoryData.optString(Integer.toString(propertyID), "--");
                    if (value == null) {
                        value = "--";
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "JSONException while getting value for the property ", e);
            }
        return value.trim();
        }
    
}
