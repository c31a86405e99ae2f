/*
 * Customizes how cells of an event log table are rendered, starting from the default rendering.
 * The event type, module label and logon user name cells are handed to
 * ActionLogAPIDataProvider.renderEventCell. Remarks are built from a message key plus
 * "@@@"-separated arguments, are HTML-encoded argument by argument for on-screen views, and can be
 * trimmed to the column's TRIM_LENGTH. Timestamps are formatted as date-time strings.
 * checkIfColumnRendererable always hides the sub-module label, hides checkbox, icon and action
 * columns during export, and otherwise shows those columns only to users in the CA_Write role.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.siem.api.v1.eventlog.core.ActionLogAPIDataProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EventViewerTransformer extends DefaultTransformer {

    static String className = EventViewerTransformer.class.getName();
    static Logger logger = Logger.getLogger(className);

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        try {
            // The default rendering runs first, so the puts below overwrite the default VALUE,
            // TRIMMED_VALUE and ACTUAL_VALUE entries.
            super.renderCell(tableContext);
            HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            ViewContext viewContext = tableContext.getViewContext();
            String value = null;

            // The first two aliases must match exactly, while the user-name alias is matched
            // ignoring case.
            if (columnalais.equals("EventCode.EVENT_TYPE") || columnalais.equals("EventCode.EVENT_MODULE_LABEL") || columnalais.equalsIgnoreCase("EventLog.LOGON_USER_NAME")) {
                ActionLogAPIDataProvider.renderEventCell(columnalais, data, columnProperties, value, viewContext);
            }

            if (columnalais.equalsIgnoreCase("EventLog.EVENT_REMARKS")) {
                String eventModule = (String) tableContext.getAssociatedPropertyValue("EventCode.EVENT_MODULE");
                String remarks = (String) tableContext.getAssociatedPropertyValue("EventLog.EVENT_REMARKS");
                String remarksArgs = (String) tableContext.getAssociatedPropertyValue("EventLog.EVENT_REMARKS_ARGS");
                // This text uses the raw arguments and supplies ACTUAL_VALUE and the export
                // output; the on-screen value is rebuilt below from encoded arguments.
                String transformedRemarks = I18NUtil.transformRemarks(remarks, remarksArgs);
                // A null TRIM_LENGTH turns trimming off for this column.
                Object trimLengthValue = tableContext.getColumnConfigRow().getOriginalValue("TRIM_LENGTH");

                int transformedRemarksLength = transformedRemarks.length();
                boolean bothAreGreater = false;
                if (trimLengthValue != null) {
                    // Trimming needs both the built text and the raw remarks key to exceed the
                    // limit; with TRIM_LENGTH 40, a 30-character key and 90-character built text,
                    // nothing is trimmed.
                    bothAreGreater = (transformedRemarksLength > Integer.parseInt(trimLengthValue.toString())) && (remarks.length() > Integer.parseInt(trimLengthValue.toString()));
                }

                HttpServletRequest request = viewContext.getRequest();
                String isExport = request.getParameter("isExport");
                // An absent isExport parameter counts as on-screen rendering, just like "false".
                if (isExport == null || isExport.equalsIgnoreCase("false")) {

                    String eventRemarksArgs = (String) tableContext.getAssociatedPropertyValue("EventLog.EVENT_REMARKS_ARGS");
                    String encodedRemarksArgs = null;
                    if (eventRemarksArgs != null) {
                        // Each argument is encoded separately and the pieces are rejoined with
                        // "@@@", so transformRemarks can still split them into the same arguments.
                        String[] tempRemarksArgs = eventRemarksArgs.split("@@@");
                        encodedRemarksArgs = DMIAMEncoder.encodeHTML(tempRemarksArgs[0]);
                        for (int i = 1; i < tempRemarksArgs.length; i++) {
                            encodedRemarksArgs += "@@@" + DMIAMEncoder.encodeHTML(tempRemarksArgs[i]);
                        }
                    } else {
                        // Null arguments stay null, so the remarks key is transformed with no
                        // arguments.
                        encodedRemarksArgs = eventRemarksArgs;
                    }
                    String encodedTransformedRemarks = I18NUtil.transformRemarks(remarks, encodedRemarksArgs);

                    if (trimLengthValue != null && bothAreGreater) {
                        int trimLength = Integer.parseInt(trimLengthValue.toString());
                        // The trimmed text is cut from the encoded string, VALUE is emptied, and
                        // the unencoded full text goes into ACTUAL_VALUE.
                        String trimmedValue = encodedTransformedRemarks.substring(0, trimLength).concat("...");
                        columnProperties.put("TRIMMED_VALUE", trimmedValue);
                        columnProperties.put("VALUE", "");
                        columnProperties.put("ACTUAL_VALUE", transformedRemarks);
                    } else {
                        columnProperties.put("TRIMMED_VALUE", "");
                        columnProperties.put("VALUE", encodedTransformedRemarks);
                    }
                } else {
                    // Export output is not HTML-encoded, and both branches place the full
                    // unencoded text in ACTUAL_VALUE.
                    if (trimLengthValue != null && bothAreGreater) {
                        int trimLength = Integer.parseInt(trimLengthValue.toString());
                        String trimmedValue = transformedRemarks.substring(0, trimLength).concat("...");
                        columnProperties.put("TRIMMED_VALUE", trimmedValue);
                        columnProperties.put("VALUE", "");
                        columnProperties.put("ACTUAL_VALUE", transformedRemarks);
                    } else {
                        columnProperties.put("TRIMMED_VALUE", "");
                        columnProperties.put("ACTUAL_VALUE", transformedRemarks);
                    }
                }
            } else if (columnalais.equalsIgnoreCase("EventLog.EVENT_TIMESTAMP")) {
                // A null timestamp is shown as "--"; a non-null value is read as epoch
                // milliseconds.
                value = "--";
                if (data != null) {
                    Long time = (Long) data;
                    value = SyMUtil.getDateTimeString(new Date(time.longValue()));
                }
                columnProperties.put("VALUE", value);
            }
        } catch (Exception ex) {
            // A failure is logged and the cell keeps whatever attributes were already set.
            logger.log(Level.WARNING, "Exception occured while rendering cell value ", ex);
        }
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        logger.log(Level.FINE, "renderHeader called");
        super.renderHeader(tableContext);
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        logger.log(Level.FINE, "initCellRendering called");
        super.initCellRendering(context);
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String columnAlias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        // Alias comparison ignores case, so "action" also matches "Action".
        List<String> columnAliases = Arrays.asList(new String[]{"EventCode.SUB_MODULE_LABEL", "checkbox_column",
               "checkbox", "icons_column", "icons_column1", "Action", "action_column"});
        if (columnAliases.stream().anyMatch(columnAlias::equalsIgnoreCase)) {
            // The sub-module label is hidden only when its alias matches exactly; during export
            // every listed column is hidden.
            if (columnAlias.equals("EventCode.SUB_MODULE_LABEL") || (isExport != null && isExport.equalsIgnoreCase("true"))) {
                return false;
            }
            // Outside export, the listed columns are shown only to users in the CA_Write role.
            return request.isUserInRole("CA_Write");
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
