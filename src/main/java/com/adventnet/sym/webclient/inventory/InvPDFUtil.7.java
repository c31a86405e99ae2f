package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil 
{
   static Logger out = Logger.getLogger( InvPDFUtil.className );

    // Builds the hardware detail maps for the given hardware type, translating raw column keys into
    // localized display labels.
    private List getHwDetailList(String hwType,List detailHash, String redactStr){
        List hwDetailList = new ArrayList<>();
        try {
            String newKey;
            for (Iterator iterator = detailHash.iterator(); iterator.hasNext();) {
                Hashtable hwHash = (Hashtable) iterator.next();
                Hashtable hwDetailHash = new Hashtable<>();
                for (Enumeration e = hwHash.keys(); e.hasMoreElements();) {
                    // Every key not matched below keeps this empty label. All such keys in one row
                    // therefore share a single entry, and only the last one enumerated survives.
                    newKey = "";
                    String key =(String) e.nextElement();
                    // Concatenation turns any stored value into its string form before it is
                    // localized or suffixed.
                    String newValue = "" + hwHash.get(key);
                    if("InvHW__HW_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.HARDWARE_NAME");
                    } else if("InvManufacturer__MANUFACTURER_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MANUFACTURER");
                    } else if("InvHWComponent__COMPONENT_STATUS".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_STATUS");
                    } else if("InvHWComponent__COMPONENT_DESC".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DESCRIPTION");
                    } else if("InvBios__VERSION".equals(key) || "InvProcessor__VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERSION");
                    } else if("InvBios__RELEASE_DATE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.RELEASE_DATE");
                    } else if("InvBios__YEAR_OF_INSTALLATION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.YEAR_OF_INSTALLATION");
                    } else if("InvHWComponent__DEVICE_ID".equals(key) && "serialport".equals(hwType)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_ID");
                    } else if("InvHWComponent__DEVICE_ID".equals(key) && "network".equals(hwType)) {
                        newKey = I18N.getMsg("dc.common.MAC_ADDRESS");
                    } else if("InvPOTSModem__ATTACHED_TO_PORT".equals(key)) {
                        newKey = I18N.getMsg("dc.inv.common.ATTACHED_TO");
                    } else if("InvPOTSModem__TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_TYPE");
                    } else if("InvPOTSModem__MAX_BAUD_RATE_TO_PHONE".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Maximum_Baud_Rate_to_Phone");
                    } else if("InvPOTSModem__MAX_BAUD_RATE_TO_PORT".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Maximum_Baud_Rate_to_Port");
                    } else if("InvPOTSModem__MODEL".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MODEL");
                    } else if("InvMonitor__SERIAL_NUMBER".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SERIAL_NUMBER");
                    } else if("InvMonitor__SCREEN_HEIGHT".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SCREEN_HEIGHT");
                    } else if("InvMonitor__SCREEN_WIDTH".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SCREEN_WIDTH");
                    } else if("InvMonitor__MONITOR_TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MONITOR_TYPE");
                    } else if("InvMonitor__PIXELS_PER_INCH_HORIZONTAL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Horizontal_PixelsInch");
                    } else if("InvMonitor__PIXELS_PER_INCH_VERTICAL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Vertical_PixelsInch");
                    } else if("InvNetworkAdapter__IP_ADDR".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IP_ADDRESS");
                    } else if("InvNetworkAdapter__DNS_DOMAIN".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DNSDOMAIN");
                    } else if("InvNetworkAdapter__DNS_HOST_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DNSHOSTNAME");
                    } else if("InvNetworkAdapter__IS_PRIMARY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IS_PRIMARY");
                    } else if("InvNetworkAdapter__IS_DHCP_ENABLED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPENABLED");
                    } else if("InvNetworkAdapter__DHCP_LEASE_OBTAINED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPLEASEOBTAINED");
                    } else if("InvNetworkAdapter__DHCP_EXPIRED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPLEASEEXPIRES");
                    } else if("InvNetworkAdapter__DHCP_SERVER".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPSERVER");
                    } else if("InvNetworkAdapter__DEFAULT_IP_GATEWAY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEFAULTIPGATEWAY");
                    } else if("InvNetworkAdapter__IP_SUBNET".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IPSUBNET");
                    } else if("PCMCIAErrorCode__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.config.common.CONFIG_MGR_ERR_CODE");
                    } else if("InvPCMCIAController__IS_USER_CONFIG".equals(key)) {
                        newKey = I18N.getMsg("dc.config.common.CONFIG_MGR_USER_CONFIG");
                    } else if("InvMouse__NUMBER_OF_BUTTONS".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.No_ofButtons");
                    } else if("PointingDevHandedness__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Handeness");
                    } else if("PointingDevInterface__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_INTERFACE");
                    } else if("PointingDevType__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Pointing_Type");
                    } else if("InvPrinter__PORT_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.PORT_NAME");
                    } else if("InvPrinter__DEFAULT".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEFAULT_PRINTER");
                        // Only a case-insensitive "false" shows No. Any other value, including
                        // empty or "null" text, shows Yes.
                        if("false".equalsIgnoreCase(newValue))
                            newValue = I18N.getMsg("dc.common.NO");
                        else
                            newValue = I18N.getMsg("dc.common.YES");
                    } else if("InvPrinter__NETWORK".equals(key)) {
                        newKey = I18N.getMsg("dc.common.PRINTER_TYPE");
                        String printerType = ("" + hwHash.get("InvPrinter__LOCAL"));
                        // A row counts as a network printer only when both InvPrinter__LOCAL and
                        // InvPrinter__NETWORK are "true". A missing LOCAL value becomes the text
                        // "null", which gives the local label.
                        if(printerType.equalsIgnoreCase("true") && newValue.equalsIgnoreCase("true"))
                            newValue = I18N.getMsg("dc.common.NETWORK_PRINTER");
                        else
                            newValue = I18N.getMsg("dc.common.LOCAL_PRINTER");
                    } else if("InvProcessor__VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERSION");
                    } else if("InvProcessor__CLOCK_SPEED".equals(key)) {
                        // The unit label is appended to the raw value. For example, 2400 becomes
                        // "2400" followed by the MHz text, with no number formatting.
                        newValue = newValue + I18N.getMsg("dc.wc.inv.common._MHz");
                        newKey = I18N.getMsg("dc.wc.inv.common.Processor_Speed");
                    } else if("InvProcessor__STEPPING".equals(key)) {
                        newKey = I18N.getMsg("dc.common.STEPPING");
                    } else if("InvProcessor__FAMILY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.FAMILY");
                    } else if("InvProcessor__CHIP_SOCKET_TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SOCKET_DESIGNATION");
                    } else if("InvProcessor__VOLTAGE_CAPABILITY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VOLTAGE");
                    } else if("InvSerialPort__IS_BINARY_DATA_TRANSFERED".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Binary_DataTransfered");
                    } else if("InvSerialPort__MAX_BAUD_RATE".equals(key)) {
                        // The raw baud rate is kept and the unit text is appended.
                        newValue = newValue + I18N.getMsg("dc.wc.inv.common._Bitsseccond");
                        newKey = I18N.getMsg("dc.common.MAX_BAUD_RATE");
                    } else if("InvVideoController__COMPATIBILITY".equals(key)) {
                        newKey = I18N.getMsg("dc.inv.nw.ADAPTER_CAPABILITY");
                    } else if("InvVideoController__ADAPTER_RAM".equals(key)) {
                        // The raw adapter RAM value is shown in bytes with the unit text appended;
                        // it is not scaled to larger units.
                        newValue = newValue + I18N.getMsg("dc.inv.hw.BYTES");
                        newKey = I18N.getMsg("dc.inv.nw.ADAPTER_RAM");
                    } else if("InvVideoController__HORIZONTAL_RESOLUTION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.HORIZONTAL_RESOLUTION");
                    } else if("InvVideoController__VERTICAL_RESOLUTION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERTICAL_RESOLUTION");
                    } else if("InvVideoController__DRIVER_VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DRIVER_VERSION");
                    } else if("InvVideoController__INSTALL_DATE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.INSTALL_DATE");
                    } else if("InvParallelPort__DEVICE_ID".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Parallel_PortDeviceID");
                    }
                    else if("InvTPM__SPEC_VERSION".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.inv.common.SPEC_VERSION");
                    }
                    else if("InvTPM__IS_ACTIVATED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.mdm.android.knox.activated");
                    }
                    else if("InvTPM__MANUFACTURER_VERSION".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.inv.common.MANUFACTURER_VERSION");
                    }
                    else if("InvTPM__IS_ENABLED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.common.ENABLED");
                    }
                    else if("InvTPM__IS_OWNED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.common.OWNED");
                    }
                    else if ("InvSystemUsers__NAME".equals(key)){
                        newKey = I18N.getMsg("dc.common.CONNECTED_USER_NAME");
                        // The user name goes through the redaction helper with redactStr before it
                        // is stored.
                        newValue = maskValuesIfApplicableAndGetResult(newValue, redactStr);
                    }
                    // Different raw keys can map to the same label, for example both VERSION
                    // columns. Hashtable enumeration order is unspecified, so which value wins in
                    // a row is not fixed.
                    hwDetailHash.put(newKey,newValue);
                }
                // This check runs once per row, after all of that row's columns are translated, so
                // it sees the final labels.
                if (hwType.equalsIgnoreCase("printer")) {
                    // The lookup uses the literal key "Connected User". It finds an existing user
                    // entry only when the localized CONNECTED_USER_NAME label is exactly that
                    // text; otherwise both entries can appear.
                    if (hwDetailHash.get("Connected User") == null) {//For Printer added $System User$ as Default Value
                        // Printers with no connected user get a default user name, which is masked
                        // the same way as real user names.
                        hwDetailHash.put("Connected User", maskValuesIfApplicableAndGetResult("System User", redactStr));
                    }
                }
                // Each input row yields exactly one output map, in input order.
                hwDetailList.add(hwDetailHash);
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
        }
        return hwDetailList;
    }
}
