/*
 * Adjusts rendered cell values for the showShares, showRemoteSessions and showSharedOpenFiles
 * tables. renderCell lets the superclass render each cell first, then rewrites the VALUE attribute
 * for selected columns. Action cells are blanked on screen and share names are replaced with the
 * raw column value. Session active and idle times in seconds become zero-padded hours, minutes and
 * seconds. setColumnValue separately fills VALUE, TRIMMED_VALUE and ACTUAL_VALUE for a
 * remarks-style column, using getData to replace a trailing millisecond timestamp with a formatted
 * time. An exception inside renderCell's try block leaves "--" as the cell value.
 */
package com.adventnet.sym.webclient.tools.shares;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemSharesSessionsColTransformer  extends ToolsTransformer {

    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request =  viewContext.getRequest();
        // For the ACTION and share-name cells, null or "false" counts as on-screen rendering. Any
        // other value is treated as export, and the cell keeps what the superclass rendered.
        String isExport = request.getParameter("isExport");
        try {
            // Must run first: it fills the rendered attributes map that the branches below
            // overwrite.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            String viewName = viewContext.getUniqueId();
            String hourStr = null;
            String minutesStr=null;
            String secondsStr=null;
            // The three view checks are separate ifs, but the view name can match at most one of
            // them.
            if(viewName.equalsIgnoreCase("showShares")){
                if(columnalias.equalsIgnoreCase("ACTION")){
                    if(isExport == null || isExport.equals("false")){
                        columnProperties.put("VALUE", "");
                    }
                }else if(columnalias.equalsIgnoreCase("RemoteSharesList.SHARE_NAME")){
                    if(isExport == null || isExport.equals("false")){
                        // Replaces whatever the superclass rendered with the plain SHARE_NAME
                        // value of the row.
                        String shareName = (String)tableContext.getAssociatedPropertyValue("RemoteSharesList.SHARE_NAME");
                        columnProperties.put("VALUE", shareName);
                    }
                }
            }
            if(viewName.equalsIgnoreCase("showRemoteSessions")){
                if(columnalias.equalsIgnoreCase("ACTION")){
                    if(isExport == null || isExport.equals("false")){
                        Long resourceID = (Long)tableContext.getAssociatedPropertyValue("RemoteSessions.RESOURCE_ID");
                        Long uniqueID = (Long)tableContext.getAssociatedPropertyValue("RemoteSessions.UNIQUE_ID");
                        String compName = (String)tableContext.getAssociatedPropertyValue("RemoteSessions.COMPUTER_NAME");
                        String userName = (String)tableContext.getAssociatedPropertyValue("RemoteSessions.USER_NAME");
                        String modify = "Close Session";
                        String imgSrc = "/images/delete.png";
                        String modifyShares = "<span align=\"center\"><img valign='bottom' src='"+imgSrc+"' onclick=\"javascript:closeSessions('"+uniqueID+"','"+resourceID+"', '"+compName+"', '"+userName+"')\" title='"+modify+"' style=\"cursor: pointer;\"></span>";
                        columnProperties.put("VALUE", "");
                    }
                }else if(columnalias.equalsIgnoreCase("RemoteSessions.ACTIVE_TIME")){
                    // ACTIVE_TIME is in seconds. 3725 becomes 1 hour with 125 seconds left, then 2
                    // minutes with 5 seconds left, giving "01 : 02 : 05". A null value fails on
                    // unboxing and the cell shows "--".
                    Long uptime = (Long)tableContext.getAssociatedPropertyValue("RemoteSessions.ACTIVE_TIME");
                    Long hours = TimeUnit.SECONDS.toHours(uptime);
                    uptime = uptime - TimeUnit.HOURS.toSeconds(hours);
                    Long minutes = TimeUnit.SECONDS.toMinutes(uptime);
                    uptime = uptime - TimeUnit.MINUTES.toSeconds(minutes);
                    hourStr = hours.toString();
                    // Padding adds a single leading zero to one-digit parts only, so 100 hours or
                    // more prints every digit, as "100".
                    if(hourStr.length()==1){
                        hourStr = "0"+hourStr;
                    }
                    minutesStr = minutes.toString();
                    if(minutesStr.length()==1){
                        minutesStr = "0"+minutesStr;
                    }
                    secondsStr = uptime.toString();
                    if(secondsStr.length()==1){
                        secondsStr = "0"+secondsStr;
                    }
                    String activeTime = hourStr+" : "+minutesStr+" : "+secondsStr;
                    columnProperties.put("VALUE", activeTime);
                }
                else if(columnalias.equalsIgnoreCase("RemoteSessions.IDLE_TIME")){
                    // Same conversion as ACTIVE_TIME above, applied to the idle time.
                    Long uptime = (Long)tableContext.getAssociatedPropertyValue("RemoteSessions.IDLE_TIME");
                    Long hours = TimeUnit.SECONDS.toHours(uptime);
                    uptime = uptime - TimeUnit.HOURS.toSeconds(hours);
                    Long minutes = TimeUnit.SECONDS.toMinutes(uptime);
                    uptime = uptime - TimeUnit.MINUTES.toSeconds(minutes);
                    hourStr = hours.toString();
                    if(hourStr.length()==1){
                        hourStr = "0"+hourStr;
                    }
                    minutesStr = minutes.toString();
                    if(minutesStr.length()==1){
                        minutesStr = "0"+minutesStr;
                    }
                    secondsStr = uptime.toString();
                    if(secondsStr.length()==1){
                        secondsStr = "0"+secondsStr;
                    }
                    String idleTime = hourStr+" : "+minutesStr+" : "+secondsStr;
                    columnProperties.put("VALUE", idleTime);
                }
            }
            if(viewName.equalsIgnoreCase("showSharedOpenFiles")){
                if(columnalias.equalsIgnoreCase("ACTION")){
                    if(isExport == null || isExport.equals("false")){
                        columnProperties.put("VALUE", "");
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occured while rendering cell value Remote Shares and Sessions view.. . Exception:{0}", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE","--");
        }
    }
    
    /**
     * Fills the display attributes for a column whose text may carry a trailing timestamp. The
     * arguments for I18NUtil.transformRemarks come from the argsColumn property of the row. The
     * timestamp is formatted before the remarks are transformed.
     */
    public HashMap setColumnValue(TransformerContext tableContext, String argsColumn) {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Row configRow = tableContext.getColumnConfigRow();
        String data = (String)tableContext.getPropertyValue();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request =  viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        data = getData(data, isExport);
        String arguments = (String)tableContext.getAssociatedPropertyValue(argsColumn);
        String trimdata = "";
        // With a TRIM_LENGTH configured, the text goes to TRIMMED_VALUE and VALUE is emptied. With
        // length 5, "abcdefgh" becomes "abcde...", while text of 5 characters or fewer is kept
        // whole.
        if(configRow.get("TRIM_LENGTH")!=null){
            int colTrimlength = (Integer)(configRow.get("TRIM_LENGTH"));
            data = I18NUtil.transformRemarks(data, arguments);
            if(data.length() > colTrimlength){
            	trimdata = data.substring(0, colTrimlength)+"...";
            	columnProperties.put("TRIMMED_VALUE", trimdata);
            }else{
            	columnProperties.put("TRIMMED_VALUE", data);
            }
            columnProperties.put("VALUE", "");
         }else{
        	data = I18NUtil.transformRemarks(data, arguments);
            columnProperties.put("VALUE", data);
        }
        // ACTUAL_VALUE holds the full transformed text, whether or not it was trimmed.
        columnProperties.put("ACTUAL_VALUE", data);
        columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
        return columnProperties;
    }
    
    // Replaces a trailing 13-digit millisecond timestamp with a formatted time
    private String getData(String data, String isExport){
        Object time = null;
        String newData = data;
        try {
            if(data != null){
                // Takes the last 13 characters. Text shorter than 13 characters throws here and is
                // logged by the catch block, and the original text is returned.
                time = data.substring(data.length()-13);
                // Only an all-digit tail is treated as a timestamp; otherwise newData stays equal
                // to data.
                if(time.toString().matches("[0-9]+")){
                    // Export output uses Utils.getTime and on-screen output uses
                    // Utils.getEventTime.
                    if(isExport!=null && isExport.equalsIgnoreCase("true")) {
                        time = Utils.getTime(Long.parseLong(time.toString()));
                    }else {
                        time = Utils.getEventTime(Long.parseLong(time.toString()));
                    }
                    // Cuts the 13 digits off and appends the formatted time in their place, so
                    // "Done 1234567890123" keeps "Done " followed by the formatted time.
                    newData = newData.toString().substring(0,newData.toString().length()-13);
                    newData = newData + time;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing data for remarks column of system manager...",e);
        }
        return newData;
    }
    
}
