/*
 * Post-processes table cells for the live tools list, process and service views after the parent
 * transformer has rendered them, by rewriting entries such as VALUE and PAYLOAD in the cell's
 * rendered-attribute map. renderCell chooses a branch by the view's unique id and the column
 * alias. Remarks go through setColumnValue, which in turn uses getData to turn a trailing 13-digit
 * number into a formatted time, while CPU time, priority, process id and counter columns are
 * reformatted in place. Any exception during this work is logged and the cell shows "--".
 * checkIfColumnRendererable separately leaves the command-line column out of process exports.
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.factory.CommonServiceFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WindowsLiveToolsColumnTransformer extends ToolsTransformer {

    /**
     * Per-instance logger set in the constructor under the same name the list action uses; both
     * catch blocks write to it.
     */
    protected Logger logger;

    public WindowsLiveToolsColumnTransformer() {
        this.logger = Logger.getLogger("SystemManagerLogger");
    }

    /**
     * Runs once per cell. Computer.OS_PLATFORM and Resource.NAME are handled in every view, while
     * the remaining branches apply only to the view ids they check.
     */
    @Override
    public void renderCell(final TransformerContext tableContext) {
        final ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        // A null isExport means a normal page render; it gates the resource-action rendering on
        // Resource.NAME below.
        String isExport = request.getParameter("isExport");
        try {
            // The parent renders first and everything below only overwrites entries in the same
            // map, so a column no branch matches keeps the parent's output.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalias = tableContext.getPropertyName();
            String viewName = viewContext.getUniqueId();

            // Action and remarks columns are only touched in the two live-tools list views.
            if (viewName.equalsIgnoreCase("showLiveToolsList") || viewName.equalsIgnoreCase("SSShowLiveToolsList")) {
                if (columnalias.equals("LIVETOOLACTION")) {
                    columnProperties.put("VALUE", "");
                }
                if (columnalias.equals("WindowsLiveTools.REMARKS")) {
                    int status = 0;
                    boolean isErr = false;
                    boolean showErr = false;
                    String remarksArgs = null;
                    // A null STATUS leaves status at 0, which is treated the same as status 0: the
                    // remark is rendered as an error with no date argument.
                    if (tableContext.getAssociatedPropertyValue("WindowsLiveTools.STATUS") != null) {
                        status = (int) tableContext.getAssociatedPropertyValue("WindowsLiveTools.STATUS");
                    }
                    if (status == 0) {
                        isErr = true;
                        showErr = true;
                    } else {
                        // For a non-zero status the last access time must be present; a null there
                        // throws NullPointerException and the catch turns the cell into "--".
                        Long accessTime = ((Long) tableContext.getAssociatedPropertyValue("WindowsLiveTools.LAST_ACCESS_TIME")).longValue();
                        remarksArgs = SyMUtil.getDate(accessTime);
                    }
                    // Fills VALUE, TRIMMED_VALUE and ACTUAL_VALUE in the map that is then handed
                    // to emberRenderRemarksWithKB together with the date argument and the two
                    // error flags.
                    columnProperties = setColumnValue(tableContext, "WindowsLiveTools.REMARKS");
                    SYMClientUtil.emberRenderRemarksWithKB(tableContext, columnProperties, "", remarksArgs, isErr, showErr);
                }
            }

            if (columnalias.equalsIgnoreCase("Computer.OS_PLATFORM")) {
                int osPlatform = 0;
                // The "--" check skips placeholder text. Any other non-null value must be an
                // Integer or the cast throws and the cell becomes "--"; with null or "--" no
                // PAYLOAD is added.
                if (data != null && !data.equals("--")) {
                    osPlatform = (Integer) data;
                    JSONObject payload = new JSONObject();
                    payload.put("osType", osPlatform);
                    columnProperties.put("PAYLOAD", payload);
                }
            } 

            // Resource actions are added only on a normal render, with no isExport parameter at
            // all, and only when the server configuration service reports they are needed.
            if (columnalias.equals("Resource.NAME") && (isExport == null) && CommonServiceFactoryProvider.getServerConfigurationsService().isResourceActionsNeeded()) {
                // String.valueOf on a null Long yields the text "null" rather than throwing.
                String resourceId = String.valueOf(((Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID")));
                JSONObject payload = new JSONObject();
                com.adventnet.sym.webclient.common.SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resourceId, payload);
            }

            if (viewName.equalsIgnoreCase("showProcess") || viewName.equalsIgnoreCase("showService")) {
                if (columnalias.equalsIgnoreCase("CurrentProcessesList.CPU_TIME")) {
                    // CPU_TIME is a string treated as a count of seconds and split into h:mm:ss.
                    // For example, 3725 gives seconds 5, then 62 minutes, so minutes 2 and hour 1,
                    // shown as "1:02:05". Hours are neither padded nor capped, and a null or
                    // non-numeric string throws, which gives "--".
                    String cpuTime = (String) tableContext.getAssociatedPropertyValue("CurrentProcessesList.CPU_TIME");
                    Long cpuTimeInLong = Long.valueOf(cpuTime);
                    int seconds = (int) (cpuTimeInLong % 60);
                    cpuTimeInLong = (cpuTimeInLong / 60);
                    int minutes = (int) (cpuTimeInLong % 60);
                    int hour = (int) (cpuTimeInLong / 60);
                    String strCpuTime = hour + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                    columnProperties.put("VALUE", strCpuTime);
                }
                if (columnalias.equalsIgnoreCase("CurrentProcessesList.PRIORITY")) {
                    // Maps the number to a label: 0 not available, 4 low, 5 to 7 below normal, 8
                    // normal, 9 to 12 above normal, 2 or 13 high. Any other number, such as 1, 3,
                    // 14 and up or a negative, keeps the parent's VALUE, and a null fails on
                    // unboxing, which gives "--".
                    Integer priority = ((int) tableContext.getAssociatedPropertyValue("CurrentProcessesList.PRIORITY"));
                    if (priority == 0) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.windowslivetools.Process.NOT_AVAILABLE", new Object[0]));
                    } else if (priority == 4) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.LOW", new Object[0]));
                    } else if (priority >= 5 && priority < 8) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.windowslivetools.Process.BELOW_NORMAL", new Object[0]));
                    } else if (priority == 8) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.NORMAL", new Object[0]));
                    } else if (priority > 8 && priority < 13) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.windowslivetools.Process.ABOVE_NORMAL", new Object[0]));
                    } else if (priority == 13 || priority == 2) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.rc.rdsperfTran.high", new Object[0]));
                    }
                }
                if (columnalias.equalsIgnoreCase("CurrentServicesList.PROCESS_ID")) {
                    Integer processID = (Integer) tableContext.getAssociatedPropertyValue("CurrentServicesList.PROCESS_ID");
                    // Process id 0 is shown as an empty cell; a null id fails on unboxing and the
                    // cell becomes "--".
                    if (processID == 0) {
                        columnProperties.put("VALUE", "");
                    }
                }
                if (columnalias.equalsIgnoreCase("CurrentProcessesList.NP_POOL")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.PAGED_POOL")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.COMMIT_SIZE")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.WORKINGSET")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.WORKINGSET_DELTA")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.PEAK_WORKINGSET")) {
                    // Starts at 0, so a null column value prints as "0 K".
                    Long col_value = new Long("0");
                    // Each branch reads the associated value under the canonical name the alias
                    // matched case-insensitively. The value must be a Long or the cast fails.
                    if (columnalias.equalsIgnoreCase("CurrentProcessesList.NP_POOL")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.NP_POOL");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.PAGED_POOL")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.PAGED_POOL");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.COMMIT_SIZE")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.COMMIT_SIZE");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.WORKINGSET")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.WORKINGSET");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.WORKINGSET_DELTA")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.WORKINGSET_DELTA");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.PEAK_WORKINGSET")) {
                        Object objValue = tableContext.getAssociatedPropertyValue("CurrentProcessesList.PEAK_WORKINGSET");
                        if (objValue != null) {
                            col_value = (Long) objValue;
                        }
                    }

                    String col_str = col_value.toString();
                    int count = 0;
                    String value = "";
                    // Walks the digits right to left and puts a comma before every fourth digit,
                    // restarting the count at 1; a '-' is prepended without counting. For example,
                    // -1234567 gives 7, 6 and 5 counted, then 4 makes "4,567", then 3 and 2
                    // counted, then 1 makes "1,234,567", and '-' makes "-1,234,567".
                    for (int i = (col_str.length() - 1); i >= 0; i--) {
                        if (col_str.charAt(i) == '-') {
                            value = col_str.charAt(i) + value;
                        } else if (count < 3) {
                            count++;
                            value = col_str.charAt(i) + value;
                        } else {
                            value = col_str.charAt(i) + "," + value;
                            count = 1;
                        }
                    }
                    // The unit suffix is added only for these memory columns, after grouping.
                    columnProperties.put("VALUE", value + " K");
                }
                if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_OTHER")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.IO_WRITE_BYTES")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.IO_WRITES")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.IO_READ_BYTES")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.IO_READS")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.IO_OTHER_BYTES")
                        || columnalias.equalsIgnoreCase("CurrentProcessesList.PAGE_FAULTS")) {
                    // Starts empty, so a null value renders as an empty cell. Any type is accepted
                    // here through toString, unlike the Long cast used for the memory columns.
                    String col_str = "";
                    if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_OTHER")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_OTHER");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_WRITE_BYTES")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_WRITE_BYTES");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_WRITES")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_WRITES");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_READ_BYTES")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_READ_BYTES");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_READS")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_READS");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.IO_OTHER_BYTES")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.IO_OTHER_BYTES");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    } else if (columnalias.equalsIgnoreCase("CurrentProcessesList.PAGE_FAULTS")) {
                        Object objVal = tableContext.getAssociatedPropertyValue("CurrentProcessesList.PAGE_FAULTS");
                        if (objVal != null) {
                            col_str = objVal.toString();
                        }
                    }
                    int count = 0;
                    String value = "";
                    // Same right-to-left grouping as the memory columns, but the result carries no
                    // unit suffix.
                    for (int i = (col_str.length() - 1); i >= 0; i--) {
                        if (col_str.charAt(i) == '-') {
                            value = col_str.charAt(i) + value;
                        } else if (count < 3) {
                            count++;
                            value = col_str.charAt(i) + value;
                        } else {
                            value = col_str.charAt(i) + "," + value;
                            count = 1;
                        }
                    }
                    columnProperties.put("VALUE", value);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while rendering cell value Windows Live Tools view.. . Exception:{0}", ex);
            // Overwrites whatever VALUE the parent or earlier steps set, so a partly rendered cell
            // shows only "--".
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    /**
     * Builds the display attributes for a remarks-style cell. The cell text, with any trailing
     * numeric time reformatted by getData, is expanded by I18NUtil.transformRemarks using the
     * arguments read from argsColumn. ACTUAL_VALUE always gets the full text, and the map returned
     * is the context's own rendered-attribute map.
     */
    public HashMap setColumnValue(TransformerContext tableContext, String argsColumn) {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Row configRow = tableContext.getColumnConfigRow();
        // The property value must be a String here or the cast throws, which sends renderCell to
        // its catch.
        String data = (String) tableContext.getPropertyValue();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        data = getData(data, isExport);
        String arguments = (String) tableContext.getAssociatedPropertyValue(argsColumn);
        String trimdata = "";

        // With TRIM_LENGTH configured, VALUE is blanked and the text goes to TRIMMED_VALUE
        // instead; without it, the full text goes to VALUE.
        if (configRow.get("TRIM_LENGTH") != null) {
            int colTrimlength = (Integer) configRow.get("TRIM_LENGTH");
            data = I18NUtil.transformRemarks(data, arguments);
            // For example, TRIM_LENGTH 10 and a 15-character text give its first 10 characters
            // plus "...", 13 in all; a text of 10 characters or fewer is stored untouched.
            if (data.length() > colTrimlength) {
                trimdata = data.substring(0, colTrimlength) + "...";
                columnProperties.put("TRIMMED_VALUE", trimdata);
            } else {
                columnProperties.put("TRIMMED_VALUE", data);
            }
            columnProperties.put("VALUE", "");
        } else {
            data = I18NUtil.transformRemarks(data, arguments);
            columnProperties.put("VALUE", data);
        }
        columnProperties.put("ACTUAL_VALUE", data);
        columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
        return columnProperties;
    }

    /**
     * Replaces a trailing 13-character, all-digit suffix with a formatted time. Text shorter than
     * 13 characters makes substring throw, which is logged at SEVERE, and the input comes back
     * unchanged, just as it does for null or a tail that is not all digits.
     */
    private String getData(String data, String isExport) {
        String newData = data;
        try {
            if (data != null) {
                Object time = data.substring(data.length() - 13);
                if (time.toString().matches("[0-9]+")) {
                    // An isExport of "true" in any case uses Utils.getTime; any other value,
                    // including null, uses Utils.getEventTime.
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        time = Utils.getTime(Long.parseLong(time.toString()));
                    } else {
                        time = Utils.getEventTime(Long.parseLong(time.toString()));
                    }
                    // Drops the 13 digits and appends the formatted time, keeping the prefix text
                    // as it was.
                    newData = newData.toString().substring(0, newData.toString().length() - 13);
                    newData = newData + time;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing data for remarks column of system manager...", e);
        }
        return newData;
    }

    /**
     * Hides only one column: in an export of the showProcess view, the column whose display name
     * equals the localized command-line message is left out, and every other column renders. The
     * match is an exact comparison with the translated text.
     */
    @Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext) throws Exception
    {
        ViewContext vc=tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        String displayName = tableContext.getDisplayName();
        String viewName = vc.getUniqueId();
        String isExport = request.getParameter("isExport");
        if(viewName.equalsIgnoreCase("showProcess") && isExport!=null && isExport.equalsIgnoreCase("true") && displayName.equals(I18N.getMsg("dc.windowslivetools.processes.COMMAND_LINE", new Object[0])))
        {
                return false;
        }
        return true;
    }

}
