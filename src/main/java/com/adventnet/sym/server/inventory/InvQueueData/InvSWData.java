/*
 * Holds one software entry's fields, read from an agent JSON object keyed by numeric property IDs.
 * setInvSWDeletedData fills only name, version, edition, architecture, manufacturer and uninstall
 * string. setInvSWData fills every field, converts the install date to millis and sets
 * isCdKeyUpdate from license data. Both set the version to "-" when the sid is OS_EXT.
 */
package com.adventnet.sym.server.inventory.InvQueueData;

import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvWMIDataHandler;
import com.adventnet.sym.server.inventory.InventoryDataHandler;

import java.util.TimeZone;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class InvSWData {

    public static final String OS_INDEX = "OS_EXT";
    public static final String BIT_64 = "64-bit";
    public String swName;
    public String swVersion;
    public String editionType;
    public String architecture;
    public String manufacturerName;
    public String swFamily;
    public String installedUsers;
    public String swUninstallStr;
    public Long softwareInstalledDate;
    public String dateInStr;
    public String cdKey;
    public String productId;
    public boolean isCdKeyUpdate = false;

    /**
     * sid is dereferenced without a null check here, unlike in setInvSWData; manufacturer comes
     * from the plain value lookup rather than getManufacturerName.
     */
    public void setInvSWDeletedData(JSONObject softwareData, String sid){
        swName = InventoryDataHandler.getSoftwareName(softwareData);
        swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData, 1802);
        editionType = InventoryDataHandler.getValueFromJSONObject(softwareData, 1813);
        architecture = InventoryDataHandler.getSWArchitecture(softwareData);
        manufacturerName = InventoryDataHandler.getValueFromJSONObject(softwareData, 1803);
        swFamily = null;
        if (sid.equalsIgnoreCase(OS_INDEX)) {
            swVersion = "-";
        }
        swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
        // The uninstall string is cut to the declared length of InvSWInstalled.UNINSTALL_STRING.
        int length = InvDBUtil.getColumnLength("InvSWInstalled", "UNINSTALL_STRING");
        swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr, length);
    }

    public void setInvSWData(JSONObject softwareData, long computerOffsetTime, String sid){
        swName = InventoryDataHandler.getSoftwareName(softwareData);
        swVersion = InventoryDataHandler.getValueFromJSONObject(softwareData,1802);
        editionType = InventoryDataHandler.getValueFromJSONObject(softwareData,1813);
        architecture = InventoryDataHandler.getSWArchitecture(softwareData);
        manufacturerName = InventoryDataHandler.getManufacturerName(softwareData, 1803);
        swFamily = InventoryDataHandler.getValueFromJSONObject(softwareData,1816);

        // The OS entry also gets family "2".
        if (sid != null && sid.equalsIgnoreCase(OS_INDEX)) {
            swVersion = "-";
            swFamily = "2";
        }
        installedUsers = InventoryDataHandler.getValueFromJSONObject(softwareData,1814);
        swUninstallStr = InventoryDataHandler.getValueFromJSONObject(softwareData, 1805);
        int length = InvDBUtil.getColumnLength("InvSWInstalled", "UNINSTALL_STRING");
        swUninstallStr = InvDBUtil.getTrimmedValue(swUninstallStr, length);
        String date = InventoryDataHandler.getValueFromJSONObject(softwareData,1804);
        dateInStr = InventoryDataHandler.getValueFromJSONObject(softwareData,1817);
        // A numeric 1804 value is taken as millis unless it equals the 1817 text, e.g.
        // "1609459200000" with 1817 missing ("--") is used as is.
        if (NumberUtils.isNumber(date) && !(dateInStr.equals(date))) {
            softwareInstalledDate = new Long(date); // Numeric date is already in millis
        } else {
            softwareInstalledDate = InvWMIDataHandler.convertDateToMillis(date);
            // Otherwise the date is converted and shifted by the server's raw offset minus
            // computerOffsetTime: a server at UTC+5:30 (19800000 ms) and computer offset 0 add
            // 19800000. Results of 0 or less are left unshifted.
            if (softwareInstalledDate > 0) {
                softwareInstalledDate = softwareInstalledDate + TimeZone.getDefault().getRawOffset() - computerOffsetTime; // Converting the time with respect to the computer offset
            }
        }
        // When property 1817 is missing, the raw 1804 string stands in as the date text.
        if (dateInStr.equals("--")){
            dateInStr = date;
        }

        cdKey = InventoryDataHandler.getValueFromJSONObject(softwareData,1807);
        productId = InventoryDataHandler.getValueFromJSONObject(softwareData,1810);
        // Set when either the CD key or the product ID holds a real value; "Not known" is excluded
        // only for the CD key. The flag is never reset to false here, so reusing an instance keeps
        // it true.
        if ((cdKey.compareTo("--") != 0 && cdKey.compareTo("-") != 0 && cdKey.compareTo("") != 0 && !cdKey.equalsIgnoreCase("Not known")&& !cdKey.equalsIgnoreCase("Not available")) || (productId.compareTo("--") != 0 && productId.compareTo("-") != 0 && productId.compareTo("") != 0 && !productId.equalsIgnoreCase("Not available"))) {
                isCdKeyUpdate = true;
        }
    }

}
